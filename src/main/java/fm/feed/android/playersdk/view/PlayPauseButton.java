/*
 * An image button that mirrors the shared Player's playback state through a custom "playing"
 * drawable state and, when clicked, starts, pauses or switches playback. Each constructor calls
 * initialize, which takes the Player singleton outside edit mode and runs refreshState once. After
 * that, refreshState runs again whenever the Player calls onPlaybackStateChanged or
 * onStationChanged; the view registers only as a player listener, and only between attach and
 * detach. refreshState sets the playing flag, the enabled state and the visibility, and setPlaying
 * feeds the flag into onCreateDrawableState. An optional bound station makes a click tune to that
 * station instead of toggling the current one.
 */
package fm.feed.android.playersdk.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import fm.feed.android.playersdk.NavListener;
import fm.feed.android.playersdk.Player;
import fm.feed.android.playersdk.PlayerError;
import fm.feed.android.playersdk.PlayerListener;
import fm.feed.android.playersdk.PlayerState;
import fm.feed.android.playersdk.R;
import fm.feed.android.playersdk.model.Play;
import fm.feed.android.playersdk.model.Station;
import fm.feed.android.playersdk.service.PlayInfo;

/**
 * implements a play/pause button that reflects and/or controls the state of the player
 */
public class PlayPauseButton extends AppCompatImageButton implements NavListener, PlayerListener {
    private static final String logTag = PlayPauseButton.class.getSimpleName();

    /**
     * Merged into the drawable state while playing, so a state-list drawable can match
     * state_playing to choose its image.
     */
    private static final int[] playingStateSet = {R.attr.state_playing};

    private Player player;
    private boolean playing = false;
    private boolean hideWhenStalled = false;
    private boolean hideWhenActive = false;
    /**
     * Optional; when set, the button controls this station rather than whatever the player is on,
     * and null means a plain play/pause toggle.
     */
    private Station station;

    public PlayPauseButton(Context context) {
        super(context);

        initialize();
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public PlayPauseButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        initialize();
    }

    private void initialize() {
        // The layout editor has no player, so player stays null there and every later use of it
        // sits behind an isInEditMode check.
        if (!isInEditMode()) {
            this.player = Player.getInstance();
        }
        refreshState();
    }

    public void setStation(Station station) {
        this.station = station;
    }

    public Station getStation() {
        return station;
    }

    /**
     * By default, a stalled player is shown in the playing state. If hideWhenStalled is enabled,
     * the button hides itself while the player is stalled.
     */
    public void setHideWhenStalled(boolean hideWhenStalled) {
        this.hideWhenStalled = hideWhenStalled;
    }

    /**
     * By default, the button shows whether the player is playing or not. If hideWhenActive is
     * enabled and a station is set, the button hides itself while that station is the active
     * one and past tuning, regardless of whether it is playing or paused.
     */
    public void setHideWhenActive(boolean hideWhenActive) {
        this.hideWhenActive = hideWhenActive;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            this.player.registerPlayerListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            this.player.unregisterPlayerListener(this);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState;
        // Asking for extraSpace + 1 reserves the slot that mergeDrawableStates fills with the
        // single attribute in playingStateSet.
        if (playing) {
            drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, playingStateSet);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }
        return drawableState;
    }

    private void refreshState() {
        PlayerState state;
        if (isInEditMode()) {
            // The editor preview is drawn as playing.
            state = PlayerState.PLAYING;
        } else {
            state = player.getState();
        }

        // no player exists in edit mode
        Station curStation = isInEditMode() ? null : player.getStation();
        // A bound station that is not current, or is current but only READY, TUNED or TUNING,
        // shows as not playing and enabled so a click starts it. For example, with station A bound
        // and the player PLAYING station B, the button shows the not-playing image. In edit mode
        // curStation is null, so a bound station always lands here.
        if (station != null && (!station.equals(curStation) ||
                state == PlayerState.TUNED || state == PlayerState.TUNING || state == PlayerState.READY)) {
            setPlaying(false);
            setEnabled(true);
            setVisibility(VISIBLE);
            return;
        } else {
            // Reaching here with a station means it is the current one and past tuning, so
            // hideWhenActive hides it whether it is playing, paused or stalled.
            if (station != null && hideWhenActive) {
                setVisibility(GONE);
                return;
            }
        }

        switch (state) {
            case PLAYING:
            case REQUESTING_SKIP:
                setEnabled(true);
                setPlaying(true);
                setVisibility(VISIBLE);
                break;
            // Stalled still counts as playing, so a click pauses rather than plays.
            case STALLED:
                setPlaying(true);
                setEnabled(true);
                setVisibility(hideWhenStalled ? GONE : VISIBLE);
                break;
            case PAUSED:
            case TUNED:
            case TUNING:
            case READY:
                setPlaying(false);
                setEnabled(true);
                setVisibility(VISIBLE);
                break;
            // With no usable player, the button stays visible but takes no clicks.
            case UNAVAILABLE:
            case UNINITIALIZED:
                setEnabled(false);
                setPlaying(false);
                setVisibility(VISIBLE);
                break;
        }
    }

    protected void setPlaying(boolean isPlaying) {
        // Drawable state is rebuilt only when the flag actually flips.
        if (isPlaying != playing) {
            playing = isPlaying;
            refreshDrawableState();
        }
    }

    protected boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean performClick() {
        boolean returnState;

        if (isInEditMode()) {
            returnState = super.performClick();
        } else if (station != null && !station.equals(player.getStation())) {
            player.setStationId(station.getId());
            player.play();
            returnState = super.performClick();
        } else {
            // The toggle follows the displayed flag, so a STALLED player, shown as playing, gets
            // paused.
            if (isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
            // super.performClick runs on every path, so click listeners and accessibility events
            // still fire.
            returnState = super.performClick();
        }

        return returnState;
    }

    @Override
    public void onPlayerInitialized(PlayInfo playInfo) {
    }

    @Override
    public void onPlaybackStateChanged(PlayerState state) {
        refreshState();
    }

    @Override
    public void onSkipStatusChange(boolean canSkip) {}

    @Override
    public void onError(PlayerError error) {}

    @Override
    public void onStationChanged(Station newStation) {
        refreshState();
    }

    @Override
    public void onTrackChanged(Play newPlay) {}

    @Override
    public void onEndOfPlaylist() {}

    @Override
    public void onSkipFailed() {}

    @Override
    public void onBufferUpdate(Play play, int progress) {}

    @Override
    public void onProgressUpdate(Play play, int progress, int duration) {}
}
