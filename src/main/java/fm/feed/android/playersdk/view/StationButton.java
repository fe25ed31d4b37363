/*
 * An image button bound to one station by name, taken from the stationName XML attribute, that
 * switches the player to that station when clicked. loadAttributes fills the role of an initialize
 * method: it reads the attribute, takes the Player singleton and passes the name to
 * setStationName, which keeps it only if the player's station list has a station with that name.
 * updateEnabled turns the button off while its station is current and in active playback. It runs
 * again on station change, playback-state change and error callbacks, since the view registers as
 * both a nav and a player listener while attached.
 */
package fm.feed.android.playersdk.view;

import android.content.Context;
import android.content.res.TypedArray;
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
 * implements a button widget that enables its station upon click
 */
public class StationButton extends AppCompatImageButton implements NavListener, PlayerListener {
    private static final String logTag = StationButton.class.getSimpleName();

    private Player player;
    private String stationName;

    public StationButton(Context context) {
        super(context);

        loadAttributes(null);
    }

    public StationButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(attrs);
    }

    public StationButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        // With the one-argument constructor attrs is null, so only defaults are read and name
        // comes back null; recycle is safe right away because the string is already copied out.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FeedFmStationButton);
        String name = attributes.getString(R.styleable.FeedFmStationButton_stationName);
        attributes.recycle();

        if (isInEditMode()) {
            // The editor stores only a demo station name and never calls updateEnabled, since that
            // needs a player.
            this.stationName = Play.createDemoPlay().getStation().getName();
        } else {
            this.player = Player.getInstance();
            setStationName(name);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            this.player.registerNavListener(this);
            this.player.registerPlayerListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            this.player.unregisterNavListener(this);
            this.player.unregisterPlayerListener(this);
        }
    }

    private void updateEnabled() {
        // When this button's station is current, it stays enabled only in READY, TUNED, TUNING or
        // UNAVAILABLE, and PLAYING, PAUSED, STALLED and the rest disable it. For example, bound to
        // "Jazz" with Jazz current and PAUSED, it is disabled, while with "Rock" current it is
        // enabled.
        if (stationName != null && player.getStation().getName().equals(stationName)) {
            PlayerState currentState = player.getState();
            switch (currentState) {
                case READY:
                case TUNED:
                case TUNING:
                case UNAVAILABLE:
                    setEnabled(true);
                    break;
                default:
                    setEnabled(false);
            }
        } else {
            // An unset name or a different current station always leaves the button enabled.
            setEnabled(true);
        }
    }

    public void setStationName(String name) {
        // The match is an exact, case-sensitive equals against each station in the player's list.
        if (name != null) {
            for (Station station : player.getStationList()) {
                if (station.getName().equals(name)) {
                    this.stationName = name;
                    updateEnabled();
                    return;
                }
            }
        }
        // no name given, or no station with that name
        this.stationName = null;
        updateEnabled();
    }

    public String getStationName() {
        return stationName;
    }

    public boolean performClick() {
        if (!isInEditMode()) {
            // The station is looked up by name again on click. If the name is null or no longer
            // listed, nothing reaches the player, but super.performClick still runs.
            for (Station station : player.getStationList()) {
                if (station.getName().equals(stationName)) {
                    player.setStationId(station.getId());
                    player.play();
                    break;
                }
            }
        }
        return super.performClick();
    }

    @Override
    public void onStationChanged(Station newStation) {
        updateEnabled();
    }

    @Override
    public void onTrackChanged(Play newPlay) {

    }

    @Override
    public void onEndOfPlaylist() {

    }

    @Override
    public void onSkipFailed() {

    }

    @Override
    public void onBufferUpdate(Play play, int progress) {

    }

    @Override
    public void onProgressUpdate(Play play, int progress, int duration) {

    }

    @Override
    public void onPlayerInitialized(PlayInfo playInfo) {
    }

    @Override
    public void onPlaybackStateChanged(PlayerState state) {
        updateEnabled();
    }

    @Override
    public void onSkipStatusChange(boolean canSkip) {}

    @Override
    public void onError(PlayerError error) {
        // An error also rechecks the enabled state against whatever state the player reports
        // afterwards.
        updateEnabled();
    }
}
