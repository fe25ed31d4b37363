/*
 * A progress bar that shows how far the current track has played, with its maximum set to the
 * track's audio duration in seconds. initialize reads the player's current play, or a demo play in
 * edit mode, once. While attached, the view is a nav listener: onTrackChanged resets the bar to
 * zero with a new maximum, and onProgressUpdate moves the progress.
 */
package fm.feed.android.playersdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import fm.feed.android.playersdk.NavListener;
import fm.feed.android.playersdk.Player;
import fm.feed.android.playersdk.model.Play;
import fm.feed.android.playersdk.model.Station;

/**
 * a ProgressBar widget that tracks and displays the progress of the current playing track
 */
public class PlayProgressBar extends ProgressBar implements NavListener {
    private static final String logTag = PlayProgressBar.class.getSimpleName();

    private Player player;

    public PlayProgressBar(Context context) {
        super(context);

        initialize();
    }

    public PlayProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public PlayProgressBar(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        initialize();
    }

    private void initialize() {
        Play play;
        if (isInEditMode()) {
            play = Play.createDemoPlay();
        } else {
            this.player = Player.getInstance();
            play = player.getPlay();
        }
        updateForPlay(play);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            this.player.registerNavListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            this.player.unregisterNavListener(this);
        }
    }

    private void updateForPlay(Play play) {
        // Progress is reset first so the previous track's position does not carry over.
        setProgress(0);
        if (play == null) {
            // With no current track, the bar is empty and disabled.
            setMax(0);
            setEnabled(false);
        } else {
            setEnabled(true);
            setMax(play.getAudioFile().getDurationInSeconds());
        }
    }

    @Override
    public void onStationChanged(Station newStation) {}

    @Override
    public void onTrackChanged(Play newPlay) {
        updateForPlay(newPlay);
    }

    @Override
    public void onEndOfPlaylist() {}

    @Override
    public void onSkipFailed() {}

    @Override
    public void onProgressUpdate(Play play, int progress, int duration) {
        // The duration argument is ignored and the maximum stays as set by updateForPlay.
        // ProgressBar clamps to that maximum, so with max 180 a progress of 200 shows as full.
        setProgress(progress);
    }

    @Override
    public void onBufferUpdate(Play play, int progress) {

    }
}
