/*
 * Text view showing how long until the session starts, shown while a ShowPreviewTimer section is
 * open and playback is not paused. A PreviewTimer start boundary stores that section, and each
 * later PositionUpdate recomputes the remaining seconds from its end time. After a seek the state
 * is cleared and rebuilt from the sections passed in.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.utils.SpannableFormatter;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

/**
 * Annotation shows the countdown until the session starts.
 */
public final class CountdownAnnotation extends AppCompatTextView implements SessionAnnotation {
    private static final String TIME_FONT_FAMILY = "sans-serif-medium";

    /**
     * The open PreviewTimer section, or null outside one; PositionUpdate events refresh the text
     * only while it is set.
     */
    private Section previewTimer;
    private boolean needShow;
    /**
     * Starts true, so the countdown stays hidden until a component has started.
     */
    private boolean isPause = true;

    public CountdownAnnotation(Context context) {
        super(context);
    }

    public CountdownAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSessionPlayerController(PlayerController playerController) {
        // Nothing to do, this view doesn't require player controller.
    }

    @Override
    public void setSession(Session session) {
        // Nothing to do, this view doesn't require session to show data.
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {
        isPause = false;
        updateVisibility();
    }

    @Override
    public void onSessionPaused(SessionComponent component) {
        isPause = true;
        updateVisibility();
    }

    @Override
    public void onSessionEvent(SectionBoundary sectionBoundary, long sessionTimeUs) {
        if (sectionBoundary.isOfType(Section.SectionType.ShowPreviewTimer)) {
            needShow = sectionBoundary.isStart();
            if (sectionBoundary.isStart()) {
                // The section duration is passed straight to formatTimer, which prints it as
                // seconds, so text is shown before the first position update.
                formatTimer(sectionBoundary.getSection().getDuration().intValue());
            }
            updateVisibility();
        } else if (sectionBoundary.isOfType(Section.SectionType.PreviewTimer)) {
            // An end boundary clears the section and leaves the last text in place until a later
            // start.
            previewTimer = sectionBoundary.isStart() ? sectionBoundary.getSection() : null;
            if (previewTimer != null) {
                setTimer(previewTimer, sessionTimeUs);
            }
        } else if (sectionBoundary.isOfType(Section.SectionType.PositionUpdate)) {
            if (previewTimer != null) {
                setTimer(previewTimer, sessionTimeUs);
            }
        }
    }

    private void updateVisibility() {
        // Both conditions are required. For example, needShow true while paused keeps the view
        // INVISIBLE, which still reserves its space.
        setVisibility(needShow && !isPause ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean wasPlaying, long timeUs) {
        // Clearing first means a seek to a time outside any preview section hides the countdown,
        // since no start boundary sets needShow again.
        reset();
        for (Section section : sections) {
            onSessionEvent(new SectionBoundary(section, true), timeUs);
        }
    }

    private void reset() {
        previewTimer = null;
        needShow = false;
        updateVisibility();
    }

    private void setTimer(Section previewSection, long timeUs) {
        // Example: an end of 30,000,000 µs and a time of 12,500,000 µs leave 17,500,000 µs, which
        // integer division turns into 17 seconds, dropping the fraction.
        long timeToSessionStart = previewSection.getEndTimeUs() - timeUs;
        long seconds = timeToSessionStart / 1000000;
        formatTimer(seconds);
    }

    private void formatTimer(long timeSeconds) {
        TypefaceSpan typefaceSpan = new TypefaceSpan(TIME_FONT_FAMILY);
        AbsoluteSizeSpan fontSizeSpan = new AbsoluteSizeSpan(
                getContext().getResources().getDimensionPixelSize(R.dimen.text_size_display_4));
        // The seconds fill the countdown format string, and the result goes into the starts-in
        // text along with the size and typeface spans.
        String timeString = String.format(getContext().getString(R.string.session_format_countdown),
                timeSeconds);

        CharSequence timeCountdown = SpannableFormatter.format(getContext().getString(R.string.session_starts_in),
                timeString,
                fontSizeSpan, typefaceSpan);
        setText(timeCountdown);
    }

    @Override
    public void onSessionPlayerReleased() {
        // Nothing to do here, view have no sub-views.
    }
}
