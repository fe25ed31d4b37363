// Stand-in for the Feed.fm player SDK (not served here): a small player with a built-in list of stations. It becomes
// available once setTokens is given non-empty tokens, tunes the chosen station's next song, "plays" songs on a
// one-second timer with buffer and progress updates, moves to the next song when one ends or is skipped, pauses, and
// reports errors (no network, unknown station). No audio is produced. All listener calls happen on the main thread.
package fm.feed.android.playersdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fm.feed.android.playersdk.model.Artist;
import fm.feed.android.playersdk.model.AudioFile;
import fm.feed.android.playersdk.model.Play;
import fm.feed.android.playersdk.model.Station;
import fm.feed.android.playersdk.model.Track;
import fm.feed.android.playersdk.service.PlayInfo;
import fm.feed.android.playersdk.service.constant.PlayerErrorEnum;

public class Player {

    /** How long tuning a song takes. */
    private static final long TUNE_DELAY_MS = 300;
    /** How long a skip takes before the next song starts. */
    private static final long SKIP_DELAY_MS = 200;
    private static final long TICK_MS = 1000;

    private static Player instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayerListener> playerListeners = new ArrayList<>();
    private final List<NavListener> navListeners = new ArrayList<>();
    private final List<PlayerAvailabilityListener> availabilityListeners = new ArrayList<>();

    private Context context;
    /** null until setTokens has been handled, then whether the player can be used. */
    private Boolean available;
    private PlayerState state = PlayerState.UNINITIALIZED;
    private List<Station> stations = Collections.emptyList();
    private Station station;
    /** Position of the next song in the current station's list. */
    private int nextSongIndex;
    private int playCounter;
    private Play tunedPlay;
    private Play currentPlay;
    private int elapsedSeconds;
    private boolean playWhenTuned;
    private boolean lastSkippable;
    private float volume = 1f;
    private float duckVolume = 0.5f;
    private boolean handleMediaKeys = true;
    private boolean notificationsEnabled = true;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    private final Runnable finishTuning = new Runnable() {
        @Override
        public void run() {
            onTuned();
        }
    };

    private final Runnable finishSkip = new Runnable() {
        @Override
        public void run() {
            startPlay(nextPlay());
        }
    };

    protected Player() {
    }

    public static synchronized Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    /**
     * Starts the player with the app's tokens. Availability is decided on the main thread soon after: non-empty
     * tokens make the player available (READY, first station chosen); empty ones make it unavailable.
     */
    public static void setTokens(Context context, final String token, final String secret) {
        final Player player = getInstance();
        player.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        player.handler.post(new Runnable() {
            @Override
            public void run() {
                player.initialize(token, secret);
            }
        });
    }

    private void initialize(String token, String secret) {
        if (available != null) {
            return;
        }
        // Tokens are only checked for being non-blank, so any non-blank pair makes this stub
        // available; the real Feed.fm SDK asks the Feed.fm service whether the tokens are valid
        // before it becomes available.
        if (isEmpty(token) || isEmpty(secret)) {
            available = false;
            setState(PlayerState.UNAVAILABLE);
            for (PlayerAvailabilityListener listener : new ArrayList<>(availabilityListeners)) {
                listener.onUnavailable();
            }
            availabilityListeners.clear();
            return;
        }
        stations = buildStations();
        available = true;
        station = stations.get(0);
        state = PlayerState.READY;
        for (PlayerAvailabilityListener listener : new ArrayList<>(availabilityListeners)) {
            listener.onAvailable();
        }
        availabilityListeners.clear();
        PlayInfo info = new PlayInfo(state, isSkippable());
        for (PlayerListener listener : new ArrayList<>(playerListeners)) {
            listener.onPlayerInitialized(info);
        }
        for (NavListener listener : new ArrayList<>(navListeners)) {
            listener.onStationChanged(station);
        }
    }

    /** Tells the listener whether the player is available, at once if that is known, otherwise once it is. */
    public void onPlayerAvailability(PlayerAvailabilityListener listener) {
        if (available == null) {
            availabilityListeners.add(listener);
        } else if (available) {
            listener.onAvailable();
        } else {
            listener.onUnavailable();
        }
    }

    public boolean isAvailable() {
        return available != null && available;
    }

    public void registerPlayerListener(PlayerListener listener) {
        if (listener != null && !playerListeners.contains(listener)) {
            playerListeners.add(listener);
        }
    }

    public void unregisterPlayerListener(PlayerListener listener) {
        playerListeners.remove(listener);
    }

    public void registerNavListener(NavListener listener) {
        if (listener != null && !navListeners.contains(listener)) {
            navListeners.add(listener);
        }
    }

    public void unregisterNavListener(NavListener listener) {
        navListeners.remove(listener);
    }

    public void setHandleMediaKeys(boolean handleMediaKeys) {
        this.handleMediaKeys = handleMediaKeys;
    }

    public void setVolume(float volume) {
        this.volume = clamp(volume);
    }

    public void setDuckVolume(float duckVolume) {
        this.duckVolume = clamp(duckVolume);
    }

    public void disableNotifications() {
        notificationsEnabled = false;
    }

    public PlayerState getState() {
        return state;
    }

    public Station getStation() {
        return station;
    }

    /** The stations, or null while the player is not available. */
    public List<Station> getStationList() {
        return isAvailable() ? Collections.unmodifiableList(stations) : null;
    }

    /** The song playing or paused, or null. */
    public Play getPlay() {
        return currentPlay;
    }

    /** True while a song is playing or paused. */
    public boolean isSkippable() {
        return currentPlay != null && (state == PlayerState.PLAYING || state == PlayerState.PAUSED);
    }

    /**
     * Switches to the station with this id. Whatever was playing or tuned stops and the player goes back to READY.
     * An unknown id is reported through onError.
     */
    public void setStationId(Integer stationId) {
        if (!isAvailable()) {
            return;
        }
        Station found = null;
        for (Station candidate : stations) {
            if (candidate.getId().equals(stationId)) {
                found = candidate;
            }
        }
        if (found == null) {
            reportError(PlayerErrorEnum.UNKNOWN_STATION);
            return;
        }
        if (found.equals(station)) {
            return;
        }
        stopEverything();
        station = found;
        nextSongIndex = 0;
        setState(PlayerState.READY);
        for (NavListener listener : new ArrayList<>(navListeners)) {
            listener.onStationChanged(station);
        }
        updateSkippable();
    }

    /** Prepares the station's next song so that play starts at once. */
    public void tune() {
        if (!isAvailable() || state == PlayerState.TUNING || state == PlayerState.TUNED
                || state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.REQUESTING_SKIP) {
            return;
        }
        if (!hasNetwork()) {
            reportError(PlayerErrorEnum.NO_NETWORK);
            return;
        }
        setState(PlayerState.TUNING);
        handler.postDelayed(finishTuning, TUNE_DELAY_MS);
    }

    /** Resumes a paused song, starts the tuned one, or tunes and then starts. */
    public void play() {
        if (!isAvailable()) {
            return;
        }
        switch (state) {
            case PAUSED:
                setState(PlayerState.PLAYING);
                handler.postDelayed(tick, TICK_MS);
                updateSkippable();
                break;
            case TUNED:
                Play play = tunedPlay;
                tunedPlay = null;
                startPlay(play);
                break;
            case TUNING:
                playWhenTuned = true;
                break;
            case READY:
            case STALLED:
                playWhenTuned = true;
                tune();
                break;
            default:
                break;
        }
    }

    public void pause() {
        playWhenTuned = false;
        if (state == PlayerState.PLAYING) {
            handler.removeCallbacks(tick);
            setState(PlayerState.PAUSED);
            updateSkippable();
        }
    }

    /** Moves to the next song; onSkipFailed when nothing is playing or paused. */
    public void skip() {
        if (!isSkippable()) {
            for (NavListener listener : new ArrayList<>(navListeners)) {
                listener.onSkipFailed();
            }
            return;
        }
        handler.removeCallbacks(tick);
        setState(PlayerState.REQUESTING_SKIP);
        updateSkippable();
        handler.postDelayed(finishSkip, SKIP_DELAY_MS);
    }

    private void onTuned() {
        Play play = nextPlay();
        if (play == null) {
            return;
        }
        if (playWhenTuned) {
            playWhenTuned = false;
            startPlay(play);
        } else {
            tunedPlay = play;
            setState(PlayerState.TUNED);
        }
    }

    private void startPlay(Play play) {
        if (play == null) {
            return;
        }
        currentPlay = play;
        elapsedSeconds = 0;
        for (NavListener listener : new ArrayList<>(navListeners)) {
            listener.onTrackChanged(play);
        }
        setState(PlayerState.PLAYING);
        updateSkippable();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    private void onTick() {
        if (state != PlayerState.PLAYING || currentPlay == null) {
            return;
        }
        elapsedSeconds++;
        int duration = currentPlay.getAudioFile().getDurationInSeconds();
        int buffered = duration > 0 ? Math.min(100, (elapsedSeconds + 30) * 100 / duration) : 100;
        for (NavListener listener : new ArrayList<>(navListeners)) {
            listener.onBufferUpdate(currentPlay, buffered);
        }
        for (NavListener listener : new ArrayList<>(navListeners)) {
            listener.onProgressUpdate(currentPlay, Math.min(elapsedSeconds, duration), duration);
        }
        if (elapsedSeconds >= duration) {
            startPlay(nextPlay());
        } else {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    /**
     * The station's next song; the list starts over after the last one. A station without songs ends the
     * playlist: listeners get onEndOfPlaylist and the player goes back to READY.
     */
    private Play nextPlay() {
        List<AudioFile> songs = station.getAudioFiles();
        if (songs.isEmpty()) {
            stopEverything();
            setState(PlayerState.READY);
            updateSkippable();
            for (NavListener listener : new ArrayList<>(navListeners)) {
                listener.onEndOfPlaylist();
            }
            return null;
        }
        AudioFile song = songs.get(nextSongIndex % songs.size());
        nextSongIndex = (nextSongIndex + 1) % songs.size();
        playCounter++;
        return new Play(station.getId() + "-" + playCounter, station, song);
    }

    private void stopEverything() {
        handler.removeCallbacks(tick);
        handler.removeCallbacks(finishTuning);
        handler.removeCallbacks(finishSkip);
        playWhenTuned = false;
        tunedPlay = null;
        currentPlay = null;
        elapsedSeconds = 0;
    }

    private void reportError(PlayerErrorEnum errorEnum) {
        PlayerError error = new PlayerError(errorEnum);
        for (PlayerListener listener : new ArrayList<>(playerListeners)) {
            listener.onError(error);
        }
    }

    private void setState(PlayerState newState) {
        if (state != newState) {
            state = newState;
            for (PlayerListener listener : new ArrayList<>(playerListeners)) {
                listener.onPlaybackStateChanged(newState);
            }
        }
    }

    private void updateSkippable() {
        boolean skippable = isSkippable();
        if (skippable != lastSkippable) {
            lastSkippable = skippable;
            for (PlayerListener listener : new ArrayList<>(playerListeners)) {
                listener.onSkipStatusChange(skippable);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean hasNetwork() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return true;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // Without permission to read the network state the player assumes it is online.
            return true;
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The built-in stations; each has a "norlato_id" option that the app's playlists refer to. */
    private static List<Station> buildStations() {
        return Arrays.asList(
                station(1001, "Energy", "feedfm_energy",
                        song("e1", "Stand-in Artist A", "Morning Run", 185),
                        song("e2", "Stand-in Artist B", "High Tempo", 203),
                        song("e3", "Stand-in Artist C", "Last Lap", 176)),
                station(1002, "Chill", "feedfm_chill",
                        song("c1", "Stand-in Artist D", "Slow Breath", 214),
                        song("c2", "Stand-in Artist E", "Cool Down", 198)),
                station(1003, "Focus", "feedfm_focus",
                        song("f1", "Stand-in Artist F", "Steady", 240),
                        song("f2", "Stand-in Artist G", "Core", 221),
                        song("f3", "Stand-in Artist H", "Hold", 207)));
    }

    private static Station station(int id, String name, String norlatoId, AudioFile... songs) {
        Map<String, Object> options = new HashMap<>();
        options.put("norlato_id", norlatoId);
        return new Station(id, name, options, Arrays.asList(songs));
    }

    private static AudioFile song(String id, String artist, String title, int seconds) {
        return new AudioFile(id, new Artist(artist), new Track(title), "feedfm-standin://audio/" + id, seconds);
    }
}
