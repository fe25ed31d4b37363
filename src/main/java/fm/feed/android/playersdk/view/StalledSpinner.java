/*
 * An indeterminate spinner that is visible only while the player is STALLED, optionally limited to
 * one station. initialize turns on indeterminate mode and works out the first visibility. While
 * attached, onPlaybackStateChanged recomputes it. setStation only stores the field, so a new
 * station takes effect at the next state change.
 */
package fm.feed.android.playersdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import fm.feed.android.playersdk.Player;
import fm.feed.android.playersdk.PlayerError;
import fm.feed.android.playersdk.PlayerListener;
import fm.feed.android.playersdk.PlayerState;
import fm.feed.android.playersdk.model.Station;
import fm.feed.android.playersdk.service.PlayInfo;

/**
 * spins if the player is stalled
 */
public class StalledSpinner extends ProgressBar implements PlayerListener {
    private static final String logTag = StalledSpinner.class.getSimpleName();

    private Player player;
    /**
     * Optional filter; null means any station's stall shows the spinner.
     */
    private Station station;

    public StalledSpinner(Context context) {
        super(context);

        initialize();
    }

    public StalledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public StalledSpinner(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        initialize();
    }

    private void initialize() {
        if (!isInEditMode()) {
            this.player = Player.getInstance();
        }

        setIndeterminate(true);
        updateVisibility();
    }

    public void setStation(Station station) {
        this.station = station;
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

    private void updateVisibility() {
        PlayerState state;
        if (isInEditMode()) {
            // With PLAYING as the preview state, the spinner is hidden in the layout editor.
            state = PlayerState.PLAYING;
        } else {
            state = player.getState();
        }

        // no player exists in edit mode
        Station curStation = isInEditMode() ? null : player.getStation();
        // A bound station shows the spinner only when it is the current station and stalled; with
        // A bound and the player stalled on B, it stays hidden.
        if (station != null && (!station.equals(curStation) || state != PlayerState.STALLED)) {
            setVisibility(GONE);
            return;
        }

        // With no bound station, visibility follows the STALLED state alone.
        if (state == PlayerState.STALLED) {
            setVisibility(VISIBLE);
        }
        else {
            setVisibility(GONE);
        }
    }

    @Override
    public void onPlayerInitialized(PlayInfo playInfo) {}

    @Override
    public void onPlaybackStateChanged(PlayerState state) {
        updateVisibility();
    }

    @Override
    public void onSkipStatusChange(boolean canSkip) {}

    @Override
    public void onError(PlayerError error) {}
}
