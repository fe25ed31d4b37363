/*
 * Shows timed subtitles over the session video in two stacked TextViews. When a Subtitle section
 * starts, its text is split into lines that fit the view's width and paired into back-to-back cues
 * that share the section's duration by character count. PositionUpdate boundaries store the
 * playhead and fade in the cue that covers it. Component boundaries, pauses and the user's
 * subtitle setting decide whether the whole view shows, and cues are rebuilt whenever the section,
 * component state or laid-out width changes.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.AppLocale;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.utils.DimensionUtils;
import com.norlato.core.utils.PunctuationUtils;
import com.norlato.pt.AppStyleables;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.state.UserSavedState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A view for displaying Session subtitles. The subtitle text is shown as timed cues of up to two lines each.
 *
 * Each session playhead position update refreshes the displayed subtitles.
 */
public class SubtitlesAnnotation extends LinearLayout implements SessionAnnotation {

    /**
     * Subtracted from the laid-out width in onLayout to give maxTextWidth; at 28 dp and a density
     * of 3 this is 84 px, so a 1080 px wide view leaves 996 px per line.
     */
    private static final int bottomMargin = (int) DimensionUtils.dpToPx(28.0F);

    private Section subtitleSection;
    private Section componentSection;
    private long positionMs;
    private TextView firstSubtitle;
    private TextView secondSubtitle;
    /**
     * Stays 0 until the first layout, and at 0 no prefix fits, so most text yields no cues until
     * onLayout sets a width and rebuilds them.
     */
    private int maxTextWidth = 0;
    private boolean paused;

    private List<SubtitleCue> cues = new ArrayList<>();

    public SubtitlesAnnotation(final Context context) {
        this(context, null);
    }

    public SubtitlesAnnotation(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubtitlesAnnotation(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
        applyStyle(context, attrs, defStyleAttr);
    }

    private void applyStyle(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        final TypedArray typedArray = context.obtainStyledAttributes(
            attrs, AppStyleables.NotificationSettingViewAttrs.SubtitlesAnnotation, defStyleAttr, 0);
        // Index 0 of the styleable supplies one text appearance for both lines, with a default
        // style when the attribute is unset.
        final int primaryTextStyle = typedArray.getResourceId(
            0, R.style.NorlaTo_TextAppearance_Title_Light2);
        TextViewCompat.setTextAppearance(firstSubtitle, primaryTextStyle);
        TextViewCompat.setTextAppearance(secondSubtitle, primaryTextStyle);

        typedArray.recycle();
    }

    private void initViews() {
        inflate(getContext(), R.layout.v_session_annotation_subtitles, this);

        firstSubtitle = findViewById(R.id.subtitle1);
        secondSubtitle = findViewById(R.id.subtitle2);
    }

    @Override
    public void setSessionPlayerController(final PlayerController controller) { }

    @Override
    public void setSession(final Session session) { }

    @Override
    public void onSessionComponentStarted(final SessionComponent component) {
        // Settings are saved first so updateVisibility's isSubtitlesOn check sees any state saved
        // from the component, and cues are rebuilt before the text is refreshed so the search uses
        // the new list.
        saveComponentSession(component);
        paused = false;
        updateVisibility();
        buildCues();
        updateSubtitleText();
    }

    private void saveComponentSession(final SessionComponent component) {
        // Only when the user has not chosen a subtitle setting is the component's force flag saved
        // as the subtitle state.
        if (component != null && !UserSavedState.isSubtitlesSetByUser()) {
            UserSavedState.setSubtitleState(component.isForceSubtitles(), false);
        }
    }

    @Override
    public void onSessionPaused(final SessionComponent component) {
        // Pausing hides the whole view, while the cues and text are still refreshed so they are
        // current when playback resumes.
        paused = true;
        updateVisibility();
        buildCues();
        updateSubtitleText();
    }

    @Override
    public void onSessionPlayerReleased() { }

    @Override
    public void onSessionEvent(final SectionBoundary boundary, final long positionUs) {
        if (boundary.isOfType(Section.SectionType.Component)) {
            // An end boundary clears the component, so its forced-subtitle flag stops keeping the
            // view visible.
            componentSection = boundary.isStart() ? boundary.getSection() : null;
            if (componentSection != null) {
                saveComponentSession(componentSection.getComponent());
            }
            updateVisibility();

        } else if (boundary.isOfType(Section.SectionType.Subtitle)) {
            // An end boundary leaves this null, so the following buildCues clears the cues and
            // hides both lines.
            subtitleSection = boundary.isStart() ? boundary.getSection() : null;
            buildCues();

        } else if (boundary.isOfType(Section.SectionType.PositionUpdate)) {
            positionMs = positionUs;
            updateVisibility();
            updateSubtitleText();
        }
    }

    private void updateSubtitleText() {
        if (subtitleSection != null) {
            final SubtitleCue currentCue = findCue(positionMs);
            if (currentCue != null) {
                // A null primary text marks a one-line cue, whose text sits in secondSubtitle, so
                // the first line fades out.
                if (currentCue.getPrimaryText() != null) {
                    firstSubtitle.setText(currentCue.getPrimaryText());
                    ViewAnimations.fadeInWithDuration(firstSubtitle, 0, 50);
                } else {
                    ViewAnimations.fadeOutWithDuration(firstSubtitle, 0, 50);
                }
                secondSubtitle.setText(currentCue.getSecondaryText());
                ViewAnimations.fadeInWithDuration(secondSubtitle, 0, 50);
            } else {

                // When no cue covers the position, for example past the end of the last cue or
                // with an empty list, both lines fade out.
                ViewAnimations.fadeOutWithDuration(firstSubtitle, 0, 50);
                ViewAnimations.fadeOutWithDuration(secondSubtitle, 0, 50);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Line breaks depend on the width, so cues are rebuilt only when the bounds changed and
        // the usable width actually differs.
        if (changed) {
            int newWidth = r - l - bottomMargin;
            if (maxTextWidth != newWidth) {
                maxTextWidth = newWidth;
                buildCues();
                updateSubtitleText();
            }
        }
    }

    @Override
    public void onSessionSeek(final List<Section> sections, final boolean replay, final long positionUs) {
        // Clearing first means sections the seek moved past leave no state; each section live at
        // the new position is then replayed as a start boundary.
        resetState();

        for (final Section section : sections) {
            onSessionEvent(new SectionBoundary(section, true), positionUs);
        }
    }

    private void resetState() {
        componentSection = null;
        subtitleSection = null;

        clearCues();
    }

    private void clearCues() {
        cues.clear();
        hideSubtitles();
    }

    private void hideSubtitles() {
        firstSubtitle.setAlpha(0);
        firstSubtitle.setVisibility(View.INVISIBLE);
        secondSubtitle.setAlpha(0);
        secondSubtitle.setVisibility(View.INVISIBLE);
    }

    private void updateVisibility() {
        // A component that forces subtitles shows them even when the user has turned them off, but
        // a pause hides the view in every case.
        final boolean subtitlesEnabled = UserSavedState.isSubtitlesOn() ||
            (componentSection != null && componentSection.getComponent().isForceSubtitles());
        final boolean show = !paused && subtitlesEnabled;

        setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Find the first available cue which includes the current time index
     */
    public SubtitleCue findCue(final long currentTime) {
        // Linear scan over half-open intervals: with cues [0, 300) and [300, 500), position 300
        // returns the second cue and 500 returns null.
        for (final SubtitleCue cue : cues) {
            if (currentTime >= cue.getStartMs() && currentTime < cue.getEndMs()) {
                return cue;
            }
        }

        return null;
    }

    /**
     * Build a set of timed cues from the subtitleSection
     *
     * Each cue lasts for the share of the section's duration that matches the number of characters it shows.
     */
    private void buildCues() {
        clearCues();

        if (subtitleSection == null) {
            return;
        }

        final String text = subtitleSection.getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Example: a section spanning 6000 time units with 60 characters gives 100 per character.
        // Integer division truncates, so the cues can end slightly before the section does, and a
        // section shorter than its character count gives 0, making every cue empty.
        final long millisPerCharacter = (subtitleSection.getEndTimeUs() - subtitleSection.getStartTimeUs()) / text.length();

        final List<String> lines = splitLines(text);
        if (lines == null) {
            return;
        }

        // Break the cue content into a number of two-line segments. Each cue will display for the time it reasonably
        // takes to speak the first and second line of text
        final int numCues = (int)Math.ceil(lines.size() / 2.0);

        // Example: five lines give ceil(2.5) = 3 cues, the last holding a single line; each cue
        // starts where the previous one ended.
        long nextCueStartTime = subtitleSection.getStartTimeUs();
        for (int cueIndex = 0; cueIndex < numCues; cueIndex++) {

            final int firstLineIndex = cueIndex * 2;
            final long cueDuration;
            final SubtitleCue subtitleCue;

            // Expand the subtitle text with the second line if there is one
            if (firstLineIndex + 1 < lines.size()) {
                // At 100 per character, lines of 20 and 25 characters make a cue lasting 4500.
                final int length1 = lines.get(firstLineIndex).length();
                final int length2 = lines.get(firstLineIndex + 1).length();
                cueDuration = millisPerCharacter * (length1 + length2);
                subtitleCue = new SubtitleCue(lines.get(firstLineIndex), lines.get(firstLineIndex + 1), nextCueStartTime, nextCueStartTime + cueDuration);
            } else {
                cueDuration = millisPerCharacter * lines.get(firstLineIndex).length();
                subtitleCue = new SubtitleCue(lines.get(firstLineIndex), nextCueStartTime, nextCueStartTime + cueDuration);
            }

            cues.add(subtitleCue);
            nextCueStartTime += cueDuration;
        }
    }

    /**
     * Finds an ending position in the input text that will allow a line's content to be displayed horizontally.
     */
    private int findLineEnd(String text) {
        final String language = AppLocale.getSavedLanguage().getCode();
        final Paint paint = secondSubtitle.getPaint();
        int index;

        // Leaves index at the length of the shortest prefix wider than maxTextWidth, or at
        // text.length() + 1 if the whole text fits.
        for (index = 1; index <= text.length(); index++) {
            if (paint.measureText(text, 0, index) > maxTextWidth) {
                break;
            }
        }

        // If (nearly) the whole text fits, use the whole text
        if (index >= text.length() - 1) {
            // An index equal to the length, or one less, means only the last one or two characters
            // overflow, and the full text is still taken as one line.
            return text.length();
        }

        // Find a punctuation break after the slice is cut
        int punctuationIndex = findBreakIndex(text.substring(0, index), language);

        // Swap on the breaking punctuation, if found
        if (punctuationIndex != 0) {
            // A result of 0 means no break was found, and the line is cut at the first overflowing
            // prefix length instead.
            index = punctuationIndex;
        }

        return index;
    }

    private int findBreakIndex(String text, String language) {
        // Scans adjacent character pairs from the end of the prefix leftwards and returns the
        // index of the left character of the first pair PunctuationUtils allows a break between,
        // or 0 at the start; a one-character prefix returns -1.
        int breakPos = text.length() - 2;

        char left = text.charAt(Math.max(breakPos, 0));
        char right = text.charAt(Math.max(breakPos + 1, 0));
        while (!PunctuationUtils.canBreakBetween(left, right, language) && breakPos > 0) {
            breakPos--;
            left = text.charAt(breakPos);
            right = text.charAt(breakPos + 1);
        }

        return breakPos;
    }

    /**
     * @return the text split into lines that fit within the subtitle's text box, or null if it cannot be split.
     * A cue displays up to two of these lines.
     */
    private List<String> splitLines(final String text) {
        if (text == null || text.length() == 0) return null;

        final List<String> lines = new ArrayList<>();
        int currentIndex = 0;
        String subText;

        for (subText = text; currentIndex < text.length(); subText = text.substring(currentIndex)) {

            final int endIndex = findLineEnd(subText);
            // A non-positive end would never advance currentIndex, so the split gives up instead
            // of looping.
            if (endIndex <= 0) {
                return null;
            }
            currentIndex += endIndex;

            // Spaces at a break are trimmed from the stored line, but currentIndex advances by the
            // untrimmed length, so no source character is read twice or skipped.
            lines.add(subText.substring(0, endIndex).trim());
        }

        return lines;
    }

    /**
     * Holds a subtitle timed cue, or display information for a duration of time
     */
    private static class SubtitleCue {

        private final String primaryText;
        private final String secondaryText;
        private final long startMs;
        private final long endMs;

        /**
         * One-line cue: the text goes in the secondary slot with a null primary, which
         * updateSubtitleText reads as a signal to fade the first view out.
         */
        public SubtitleCue(final String text, final long startMs, final long endMs) {
            this.primaryText = null;
            this.secondaryText = text;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        public SubtitleCue(final String primaryText, final String secondaryText, final long startMs, final long endMs) {
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
            this.startMs = startMs;
            this.endMs = endMs;
        }

        String getPrimaryText() {
            return primaryText;
        }

        String getSecondaryText() {
            return secondaryText;
        }

        long getStartMs() {
            return startMs;
        }

        long getEndMs() {
            return endMs;
        }
    }
}
