package com.norlato.api.domain.session;

import com.norlato.api.domain.Color;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.session.assets.SessionAssetProgress;
import com.norlato.api.domain.session.shell.RecommendationReason;
import com.norlato.api.domain.session.timeline.SessionTimeline;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*****************************************
 * Session entity
 *****************************************/
public final class Session
    implements Serializable {
  /*****************************************
   * Constants
   *****************************************/

  /** Easy answer threshold */
  public static final int EASY_THRESHOLD = -200;

  /** Hard answer threshold */
  public static final int HARD_THRESHOLD = 200;

  /*****************************************
   * Fields
   *****************************************/

  /** Session unique ID */
  private String id;

  /** User unique ID */
  @SerializedName("user_id")
  private String userId;

  /** Application ID */
  @SerializedName("application_id")
  private String applicationId;

  /** Template ID (for Freestyle) */
  @SerializedName("template_id")
  private String templateId;

  /** Session shell ID */
  @SerializedName("session_shell_id")
  private String sessionShellId;

  /** Default playlist id */
  @SerializedName("default_playlist")
  public String defaultPlaylist;

  /** Coaching type */
  @SerializedName("coaching_type")
  public CoachingType coachingType;

  /** Token */
  private String token;

  /** Session name */
  private String name;

  /** Session stats */
  private List<String> stats;

  /** Session rating */
  private Integer rating;

  /** Session state */
  private SessionState state;

  /** List of session components */
  private final List<SessionComponent> components = new ArrayList<>();

  /** Total session duration */
  private double duration;

  /** List of supported languages for audio coaching */
  @SerializedName("supported_languages")
  private List<String> supportedLanguages;

  /** Total calories burned */
  @SerializedName("calories_burned")
  private int caloriesBurned;

  /** Session timeline */
  private SessionTimeline sessionTimeline;

  /** Recommendation reason */
  private RecommendationReason reason;

  /** Is true if session timeline and media are correct which can be used for performing session */
  private boolean mediaLoaded;

  /** Abandon date */
  @SerializedName("abandoned_at")
  private Date abandonDate;

  /** Complete date */
  @SerializedName("completed_at")
  private Date completeDate;

  /** Session start date */
  @SerializedName("start_date")
  private Date startDate;

  /** Fit test flag */
  @SerializedName("initial")
  private boolean isFitTest;

  /** Image URL */
  @SerializedName("image_url")
  private String imageUrl;

  /** Plain image URL */
  @SerializedName("plain_image_url")
  private String plainImageUrl;

  /** Background color */
  @SerializedName("background_color")
  private Color backgroundColor;

  /** Web URL */
  @SerializedName("web_url")
  private String webUrl;

  /** User ranks */
  private Ranks ranks;

  /** Category names */
  @SerializedName("category_names")
  private String categoryNames;

  /** Session assets progress */
  private SessionAssetProgress assetsState;

  /** Session share message */
  @SerializedName("share_message")
  private String shareMessage;

  /**
   * The initializer survives deserialization only when the key is absent. An explicit null or an
   * unrecognized value leaves null, which getTransitionType treats as MOVE.
   */
  @SerializedName("transition_type")
  private TransitionType transitionType = TransitionType.MOVE;

  /** Creation date, shown in the history when the session has no complete date */
  @SerializedName("created_at")
  private Date createdDate;

  /** Locked sessions need a premium purchase before they can be played */
  private boolean locked;

  /** Personalized sessions are built for the user from the assessment */
  private boolean personalized;

  /** Points earned with the session */
  private int points;

  private Description description;

  private Double difficulty;

  @SerializedName("background_image_url")
  private String backgroundImageUrl;

  /**
   * Gson calls this constructor, so field initializers such as components and transitionType run
   * before fields are filled.
   */
  public Session() {
    // Empty constructor for deserialization
  }

  public Session(final String id) {
    this.id = id;
  }

  /*****************************************
   * Getters
   *****************************************/

  /**
   * Get session id
   *
   * @return {@link String}
   */
  public String getId() {
    return id;
  }

  /**
   * Get session name
   *
   * @return {@link String}
   */
  public String getName() {
    return name;
  }

  /***
   * Get total session duration
   *
   * @return {@link Integer}
   */
  public int getDuration() {
    // Truncates toward zero, so 59.9 becomes 59.
    return (int) duration;
  }

  /**
   * Get session calories burned
   *
   * @return {@link Integer}
   */
  public int getCaloriesBurned() {
    return caloriesBurned;
  }

  /**
   * Get image url
   *
   * @return {@link String}
   */
  public String getImageUrl() {
    return imageUrl;
  }

  /**
   * Get background color
   *
   * @return {@link Color}
   */
  public Color getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Get plain image url
   *
   * @return {@link String}
   */
  public String getPlainImageUrl() {
    return plainImageUrl;
  }

  /**
   * Check is fit test
   *
   * @return {@link boolean}
   */
  public boolean isFitTest() {
    return isFitTest;
  }

  /**
   * Is fit test or not.
   *
   * @param isFitTest {@link boolean}
   */
  public void setFitTest(final boolean isFitTest) {
    this.isFitTest = isFitTest;
  }

  /**
   * Check if session has at least one performed move.
   *
   * @return {@link Boolean}
   */
  public boolean hasPerformedComponent() {
    // Stops at the first performed component. An empty list gives false.
    boolean result = false;

    for (SessionComponent component : components) {
      if (component.isPerformed()) {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * Get session abandon date or {@code null} if not yet abandoned.
   *
   * @return {@link Date}
   */
  public Date getAbandonDate() {
    return abandonDate;
  }

  /**
   * Set abandon date
   *
   * @param abandonDate {@link Date}
   */
  public void setAbandonDate(final Date abandonDate) {
    this.abandonDate = abandonDate;
  }

  /**
   * Get session complete date or {@code null} if not yet completed
   *
   * @return {@link Date}
   */
  public Date getCompleteDate() {
    return completeDate;
  }

  /**
   * Set complete date
   *
   * @param completeDate {@link Date}
   */
  public void setCompleteDate(final Date completeDate) {
    this.completeDate = completeDate;
  }

  /**
   * Get session components
   *
   * @return {@link List} of {@link SessionComponent}'s
   */
  public List<SessionComponent> getComponents() {
    // Returns a snapshot. Later setComponents calls do not change it, and callers cannot modify
    // it.
    return Collections.unmodifiableList(new ArrayList<>(this.components));
  }

  /**
   * Set session components. Replaces components
   *
   * @param components {@link List} of {@link SessionComponent}'s
   */
  public void setComponents(final List<SessionComponent> components) {
    // The list field is final, so it is refilled in place. The argument must not be null, or
    // addAll throws after the list has already been cleared.
    this.components.clear();
    this.components.addAll(components);
  }

  /**
   * Get session timeline
   *
   * @return {@link SessionTimeline}
   */
  public SessionTimeline getSessionTimeline() {
    return sessionTimeline;
  }

  /**
   * Set session timeline
   *
   * @param sessionTimeline {@link SessionTimeline}
   */
  public void setSessionTimeline(final SessionTimeline sessionTimeline) {
    this.sessionTimeline = sessionTimeline;
  }

  /**
   * Get session stats
   *
   * @return {@link List} of {@link String}
   */
  public List<String> getStats() {
    return stats;
  }

  /**
   * Set stats
   *
   * @param stats {@link List} of {@link String}
   */
  public void setStats(final List<String> stats) {
    this.stats = stats;
  }

  /**
   * Get rating
   *
   * @return {@link Integer}
   */
  public Integer getRating() {
    return rating;
  }

  /**
   * Set rating.
   *
   * @param rating {@link Integer}
   */
  public void setRating(final Integer rating) {
    this.rating = rating;
  }

  /*****************************************
   * Object overrides
   *****************************************/

  /** {@inheritDoc} */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final Session session = (Session) o;

    // Equality uses id alone. Two sessions with null ids are equal.
    return !(id != null ? !id.equals(session.id) : session.id != null);
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode() {
    // Consistent with equals: a null id hashes to 0.
    return id != null ? id.hashCode() : 0;
  }

  /**
   * Check if media state is correct for performing move
   *
   * @return {@code true} if media states are ok or {@code false} otherwise
   */
  public boolean isMediaLoaded() {
    // Both conditions are required. Setting the timeline to null turns this false without touching
    // the flag.
    return mediaLoaded && sessionTimeline != null;
  }

  /**
   * Set media loaded state
   *
   * @param mediaLoaded {@link boolean}
   */
  public void setMediaLoaded(final boolean mediaLoaded) {
    this.mediaLoaded = mediaLoaded;
  }

  /**
   * Set session assets state
   *
   * @param assetsState {@link SessionAssetProgress}
   */
  public void setAssetsState(final SessionAssetProgress assetsState) {
    this.assetsState = assetsState;
  }

  /**
   * Get session assets state
   *
   * @return {@link SessionAssetProgress}
   */
  public SessionAssetProgress getAssetsState() {
    return assetsState;
  }

  /**
   * Check if assets are ready
   *
   * @return {@link boolean}
   */
  public boolean isAssetsReady() {
    // No progress object means not ready.
    return assetsState != null && assetsState.isAllCached();
  }

  /**
   * Check if {@link Session} is FreeStyle
   *
   * @return {@link boolean}
   */
  public boolean hasTemplateId() {
    // Any non-null templateId counts, including an empty string.
    return templateId != null;
  }

  /**
   * Get template id
   *
   * @return {@link String}
   */
  public String getTemplateId() {
    return this.templateId;
  }

  /**
   * Check if {@link Session} has session shell id
   *
   * @return {@link boolean}
   */
  public boolean hasSessionShellId() {
    return sessionShellId != null;
  }

  /**
   * Is session completed
   *
   * @return {@link boolean}
   */
  public boolean isCompleted() {
    // Looks only at state. A completeDate alone does not make this true.
    return state == SessionState.COMPLETED;
  }

  public boolean isAbandoned() {
    // Either signal is enough. setAbandonDate marks the session abandoned even while state is
    // READY.
    return state == SessionState.ABANDONED || abandonDate != null;
  }

  /**
   * Build Analytics parameters
   *
   * @param userProgram current {@link UserProgram} or null
   *
   * @return {@link Map} of {@link String},{@link String}
   */
  public Map<String, String> buildAnalyticsParams(final UserProgram userProgram) {
    // Same as the component variant without component keys.
    return buildComponentAnalyticsParams(userProgram, null);
  }

  /**
   * Build Analytics parameters
   *
   * @param userProgram  current {@link UserProgram} or null
   * @param sesComponent {@link SessionComponent} or null
   *
   * @return {@link Map} of {@link String},{@link String}
   */
  public Map<String, String> buildComponentAnalyticsParams(
      final UserProgram userProgram,
      final SessionComponent sesComponent) {
    // Every value put here is non-null except program_id, which is copied as returned.
    Map<String, String> params = new HashMap<>();
    params.put("session_id", this.id == null ? "" : this.id);
    params.put("session_name", this.name == null ? "" : this.name);
    // Stored as "true" or "false".
    params.put("isFitTest", String.valueOf(this.isFitTest()));
    params.put("isFreestyle", String.valueOf(this.hasTemplateId()));
    if (userProgram != null) {
      // userProgram.getProgram() must be non-null here, or this throws.
      params.put("program_id", userProgram.getProgram().getId());
      params.put("program_name", userProgram.getProgram().getName() == null ? "" : userProgram.getProgram().getName());
    }

    // The key is omitted rather than set to "" when there is no template.
    if (this.templateId != null) {
      params.put("template_id", this.templateId);
    }

    if (sesComponent != null) {
      params.put("component_id", sesComponent.getId() == null ? "" : sesComponent.getId());
      // sesComponent.getMove() must be non-null here, or this throws.
      params.put("move_id", sesComponent.getMove().getId() == null ? "" : sesComponent.getMove().getId());
      params.put("move_name", sesComponent.getMove().getName() == null ? "" : sesComponent.getMove().getName());
    }

    return params;
  }

  /**
   * Get first component that is neither performed nor a rest
   *
   * @return {@link SessionComponent}
   */
  public SessionComponent getFirstPendingComponent() {
    // Returns null when every component is performed or a rest, and also for an empty list.
    for (final SessionComponent comp : this.components) {
      if (!comp.isPerformed() && !comp.isRest()) {
        return comp;
      }
    }
    return null;
  }

  /**
   * Get next component
   *
   * @return {@link SessionComponent}
   */
  public SessionComponent getNextComponent(final SessionComponent comp) {
    // SessionComponent does not override equals, so the lookup is by identity. A component not in
    // this list, or the last one, yields null.
    int index = this.components.indexOf(comp);
    if (index != -1 && index + 1 < this.components.size()) {
      return this.components.get(index + 1);
    }
    return null;
  }

  /**
   * Get relative rank
   *
   * @return {@link Double}
   */
  public Double getRelativeRank() {
    // A null ranks object or a missing relative value both give null.
    return ranks != null ? ranks.getRelative() : null;
  }

  /**
   * Check if has next component
   *
   * @return {@link boolean}
   */
  public boolean hasNextComponent(final SessionComponent component) {
    return getNextComponent(component) != null;
  }

  /**
   * Get share message
   *
   * @return {@link String}
   */
  public String getShareMessage() {
    return this.shareMessage;
  }

  /**
   * Get web URL
   */
  public String getWebUrl() {
    return webUrl;
  }

  /**
   * Clears assets state and media loaded flag
   */
  public void clearMedia() {
    // Keeps the timeline but makes isMediaLoaded and isAssetsReady false.
    this.assetsState = null;
    this.mediaLoaded = false;
  }

  /**
   * Get user id
   *
   * @return {@link String}
   */
  public String getUserId() {
    return this.userId;
  }

  /**
   * @return {@link Session.TransitionType}
   */
  public TransitionType getTransitionType() {
    // Collapses null to MOVE, so callers always receive a non-null value.
    return transitionType == TransitionType.FLOW ? TransitionType.FLOW : TransitionType.MOVE;
  }

  /**
   * Get coaching type (PT or Yoga)
   *
   * @return {@link CoachingType}
   */
  public CoachingType getDerivedCoachingType() {
    // Derived only from the transition type. It never returns AUDIO and ignores the coachingType
    // field.
    return getTransitionType() == TransitionType.MOVE ? CoachingType.PT : CoachingType.YOGA;
  }

  /**
   * Get session shell id
   *
   * @return {@link String}
   */
  public String getSessionShellId() {
    return sessionShellId;
  }

  /**
   * Get reason
   *
   * @return {@link RecommendationReason}
   */
  public RecommendationReason getReason() {
    return reason;
  }

  /**
   * Set reason
   *
   * @param reason {@link RecommendationReason}
   */
  public void setReason(final RecommendationReason reason) {
    this.reason = reason;
  }

  /**
   * Get coaching type
   *
   * @return {@link CoachingType}
   */
  public CoachingType getCoachingType() {
    return coachingType;
  }

  /**
   * Get list of supported languages for audio coaching
   *
   * @return {@link List} of {@link String}'s
   */
  public List<String> getSupportedLanguages() {
    return supportedLanguages;
  }

  /**
   * @return true if session has audio coaching or false otherwise
   */
  public boolean isAudioCoaching() {
    // A missing coaching type counts as not audio.
    return getCoachingType() != null && getCoachingType().isAudio();
  }

  /**
   * @return default playlist id or {@code null} if playlist wasn't set
   */
  public String getDefaultPlaylist() {
    return defaultPlaylist;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean isPersonalized() {
    return personalized;
  }

  public int getPoints() {
    return points;
  }

  public Description getDescription() {
    return description;
  }

  /**
   * @return difficulty of the session, or {@code null} if it has none
   */
  public Double getDifficulty() {
    return difficulty;
  }

  public String getBackgroundImageUrl() {
    return backgroundImageUrl;
  }

  /**
   * @return true once the session is completed or abandoned
   */
  public boolean isFinished() {
    return isCompleted() || isAbandoned();
  }

  /**
   * Session description text
   */
  public static final class Description
      implements Serializable {
    private String text;

    public String getText() {
      return text;
    }
  }

  /**
   * {@link Session} State
   */
  public enum SessionState {
    @SerializedName("ready")
    READY,

    @SerializedName("abandoned")
    ABANDONED,

    @SerializedName("completed")
    COMPLETED,

    /**
     * Unmatched state strings deserialize to null, not UNKNOWN. Both make isCompleted false.
     */
    UNKNOWN;
  }

  /**
   * {@link Session} Transition Type
   */
  public enum TransitionType {
    @SerializedName("move")
    MOVE,

    @SerializedName("flow")
    FLOW;
  }
}
