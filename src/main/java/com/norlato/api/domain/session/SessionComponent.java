package com.norlato.api.domain.session;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/*****************************************
 * Component of a session.
 *****************************************/
public final class SessionComponent {
	/**
	 * A negative sentinel, so any real duration, including 0, differs from "not computed".
	 */
	private static final int UNCALCULATED_VIDEO_DURATION = -1;

	/** Move of this component */
	private Move move;

	/**
	 * If component is resting or not.
	 */
	@SerializedName("rest")
	private boolean isRest;

	@SerializedName("feedback_type")
	private FeedbackType feedbackType;

	@SerializedName("feedback_default")
	private int feedbackDefault;

	@SerializedName("reverse_feedback")
	private boolean reverseFeedback;

	@SerializedName("prescribed_reps")
	private int prescribedReps;

	@SerializedName("prescribed_duration")
	private double prescribedDuration;

	/**
	 * Boxed so that "not tracked" (null) differs from 0.
	 */
	@SerializedName("duration")
	private Double resultDuration;

	@SerializedName("reps")
	private Integer resultReps;

	private Integer difficulty;

	/**
	 * Countdown timings.
	 */
	@SerializedName("countdown_timing")
	private List<Double> countdownTimings;

	/**
	 * Rep points.
	 */
	@SerializedName("rep_points")
	private List<Double> repPoints;

	/**
	 * Date when component was finished by user.
	 */
	@SerializedName("completed_at")
	private Date performDate;

	/** Date when component was abandoned by user */
	@SerializedName("abandoned_at")
	private Date abandonDate;

	/** Request feedback flag */
	@SerializedName("request_feedback")
	private boolean requestFeedback;

	/** Preview url */
	@SerializedName("preview_url")
	private String previewUrl;

	/** Unique component identifier */
	private String id;

	/** Side */
	private String side;

	/**
	 * Video duration, {@link #UNCALCULATED_VIDEO_DURATION} until calculated.
	 */
	private int videoDuration = UNCALCULATED_VIDEO_DURATION;
	/**
	 * Nullable. getType falls back to the rest flag when this is absent.
	 */
	private ComponentType type;

	/** Video timings */
	@SerializedName("video_timings")
	private List<VideoTiming> videoTimings;

	/** Audio timings */
	@SerializedName("audio_timing_info")
	private List<AudioTiming> audioTimings;

	/** Should force showing subtitles in workout screen */
	@SerializedName("force_subtitles")
	private boolean forceSubtitles;

	/** Count of calories burned */
	@SerializedName("calories_burned")
	private int caloriesBurned;

	@SerializedName("name")
	private String name;

	/** Should hide the component name in workout screen */
	@SerializedName("hidden")
	private boolean hidden;

	/**
	 * VIDEO and UNKNOWN components are excluded.
	 */
	public static final EnumSet<ComponentType> INTERACTIVE_TYPES = EnumSet.of(
					ComponentType.MOVE,
					ComponentType.REST
	);

	public enum MoveType {
		TIME,
		REPS
	}

	public enum FeedbackType {
		@SerializedName("reps")
		REPS,

		@SerializedName("duration")
		DURATION,

		UNKNOWN
	}

	public enum ComponentType {
		@SerializedName("move")
		MOVE,

		@SerializedName("rest")
		REST,

		@SerializedName("video")
		VIDEO,

		UNKNOWN
	}

	/**
	 * Higher numbers are easier: 10 is easy, 5 normal, 1 brutal.
	 */
	public static final int EASY_DIFFICULTY = 10;
	public static final int NORMAL_DIFFICULTY = 5;
	public static final int BRUTAL_DIFFICULTY = 1;

	/*****************************************
	 * Getters
	 *****************************************/

	/**
	 * Get component id
	 *
	 * @return {@link String}
	 */
	public String getId() {
		return id;
	}

	/**
	 * Get component name
	 *
	 * @return {@link String}
	 */
	public String getName() {
		// Never returns null. A missing name becomes "".
		return name == null ? "" : name;
	}

	/**
	 * Get move, in this component.
	 *
	 * @return {@link Move}
	 */
	public Move getMove() {
		return move;
	}

	/**
	 * Get type of component.
	 *
	 * @return {@link ComponentType}
	 */
	public ComponentType getType() {
		// An explicit type wins. Without one, the legacy rest flag picks REST or MOVE.
		return type != null ? type : isRest ? ComponentType.REST : ComponentType.MOVE;
	}

	/**
	 * True if this is rest.
	 */
	public boolean isRest() {
		// The rest flag counts even when the type is VIDEO or UNKNOWN.
		return getType() == ComponentType.REST || isRest;
	}

	/**
	 * True if this is move.
	 */
	public boolean isMove() {
		// False for VIDEO and UNKNOWN as well as REST.
		return getType() == ComponentType.MOVE;
	}

	/**
	 * Already performed.
	 */
	public boolean isPerformed() {
		return performDate != null;
	}

	/**
	 * True if this is not a rest.
	 */
	public boolean isExercise() {
		return !isRest();
	}

	/**
	 * Countdown start and end, in seconds into the component, or null if it has no countdown.
	 */
	public List<Double> getCountdown() {
		return countdownTimings;
	}

	/**
	 * Countdown start in milliseconds, or -1 if it is not set.
	 */
	public long getCountdownStart() {
		return countdownMillis(0);
	}

	/**
	 * Countdown end in milliseconds, or -1 if it is not set.
	 */
	public long getCountdownEnd() {
		return countdownMillis(1);
	}

	private long countdownMillis(int index) {
		if (countdownTimings == null || countdownTimings.size() <= index || countdownTimings.get(index) == null) {
			return -1;
		}
		return Math.round(countdownTimings.get(index) * 1000);
	}

	/*
	 * Whether feedback is reversed for this component.
	 */
	public boolean isReverseFeedback() {
		return reverseFeedback;
	}

	/**
	 * Get prescribed move type (time or reps based)
	 *
	 * @return {@link MoveType}
	 */
	public MoveType getMoveType() {
		// Only a positive rep count means REPS. 0 or a negative value means TIME.
		return prescribedReps > 0 ? MoveType.REPS : MoveType.TIME;
	}

	/**
	 * Get number of prescribed reps.
	 *
	 * @return {@link Integer}
	 */
	public int getPrescribedReps() {
		return prescribedReps;
	}

	/**
	 * Get result reps (number of performed reps). {@code null} if not tracked.
	 *
	 * @return {@link Integer}
	 */
	public Integer getResultReps() {
		return resultReps;
	}

	/**
	 * Get prescribed duration in seconds.
	 * @return {@link Integer}
	 */
	public int getPrescribedDuration() {
		return (int) prescribedDuration;
	}

	/**
	 * Get result duration in seconds.
	 *
	 * @return integer value or {@code null} if not tracked.
	 */

	public Integer getResultDuration() {
		// Truncates, so 12.7 seconds gives 12.
		return resultDuration == null ? null : resultDuration.intValue();
	}

	/**
	 * Get complexity of this component.
	 *
	 * @return {@link Integer}
	 */
	public Integer getDifficulty() {
		return difficulty;
	}

	/**
	 * Get default/prescribed feedback.
	 *
	 * @return {@link Integer}
	 */
	public int getFeedbackDefault() {
		return feedbackDefault;
	}

	/**
	 * Get feedback type. {@link FeedbackType} of the move
	 *
	 * @return {@link FeedbackType}
	 */
	public FeedbackType getFeedbackType() {
		return feedbackType == null ? FeedbackType.UNKNOWN : feedbackType;
	}

	/*****************************************
	 * Setters
	 *****************************************/

	/**
	 * Set result reps.
	 *
	 * @param resultReps {@link Integer}
	 */
	public void setResultReps(final Integer resultReps) {
		this.resultReps = resultReps;
	}

	/**
	 * Set result duration
	 *
	 * @param resultDuration {@link Integer}
	 */
	public void setResultDuration(final Integer resultDuration) {
		// Stored as a double to match the JSON field. Null clears it.
		this.resultDuration = resultDuration == null ? null : resultDuration.doubleValue();
	}

	/**
	 * Set difficulty
	 *
	 * @param difficulty {@link Integer}
	 */
	public void setDifficulty(final int difficulty) {
		this.difficulty = difficulty;
	}

	/**
	 * Set perform date.
	 *
	 * @param performDate {@link Date}
	 */
	public void setPerformDate(final Date performDate) {
		this.performDate = performDate;
	}

	/**
	 * Get abandon date or {@code null} if not abandoned.
	 *
	 * @return {@link Date}
	 */
	public Date getAbandonDate() {
		return abandonDate;
	}

	/**
	 * Get performed date or {@code null} if not yet performed.
	 *
	 * @return {@link Date}
	 */
	public Date getPerformDate() {
		return performDate;
	}

	/**
	 * Force show captions/subtitles/instructions for the current component
	 *
	 * @return
	 */
	public boolean isForceSubtitles() {
		return forceSubtitles;
	}

	/**
	 * Hide the name of the current component
	 *
	 * @return
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Get preview url
	 *
	 * @return {@link String}
	 */
	public String getPreviewUrl() {
		return previewUrl;
	}

	/**
	 * Check if feedback should be requested for this component
	 *
	 * @return
	 */
	public boolean isRequestFeedback() {
		return requestFeedback;
	}

	/**
	 * Get component progress in percent
	 *
	 * @return
	 */
	public int getProgressPercent() {
		// In the duration branch a missing result counts as the default, giving 100. The reps
		// branch unboxes getResultReps(), which must be set there. Example: reps 7 with a default
		// of 10 gives 0.7, then 70. A default of 0 yields Infinity or NaN, which the int cast
		// turns into Integer.MAX_VALUE or 0.
		final double curReps = ((!isReverseFeedback() && getFeedbackType() != FeedbackType.REPS) ?
				getResultDuration() == null ? getFeedbackDefault() : getResultDuration() :
				getResultReps()) / (double) getFeedbackDefault();

		return (int) (curReps * 100D);
	}
}
