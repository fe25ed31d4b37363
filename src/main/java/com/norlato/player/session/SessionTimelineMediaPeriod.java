/*
 * Feeds a player with the clips of a session timeline by running one loader per track (the video
 * timeline when present, then exactly one audio track), each extracting its clips in turn into a
 * shared sample queue keyed by track id. Extractor callbacks go through per-clip proxy outputs to
 * track(), endTracks() and seekMap(). The last two, and every upstream format change, post
 * maybeFinishPrepare to the handler thread, which publishes one track group per queue plus a
 * default-format group once every queue has a format and every current proxy has ended its tracks.
 * Loading is throttled by one condition variable per track: loaders block on it before each read
 * and close it after each megabyte, and continueLoading() reopens it. A seek either advances
 * inside the buffered samples or resets every track to a pending position, which the next
 * startLoadingTrack hands to a fresh loadable.
 */
package com.norlato.player.session;

import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;

import com.norlato.api.domain.session.timeline.SessionMedia;
import com.norlato.api.domain.session.timeline.TimelinePosition;
import com.norlato.api.domain.session.timeline.TrackIdentifier;
import com.norlato.api.domain.session.timeline.api.AudioTrack;
import com.norlato.api.domain.session.timeline.api.Timeline;
import com.norlato.api.domain.session.timeline.api.Track2;
import com.norlato.api.domain.session.timeline.api.TimelineClip;
import com.norlato.core.CoreApplication;
import com.norlato.core.logging.Logger;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.utils.ResourceUtils;
import com.norlato.player.TimelineRenderer;
import com.norlato.player.extractor.mp4.Mp4Extractor;
import com.norlato.storage.assets.AssetsManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ConditionVariable;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Media period that loads the clips of a session {@link Timeline} into per-track sample queues.
 */
final class SessionTimelineMediaPeriod
        implements ExtractorOutput, MediaPeriod,
        SampleQueue.UpstreamFormatChangedListener, Loader.Callback<SessionTimelineMediaPeriod.ExtractingLoadable> {

    private final static String TAG = "SessionTimelineMediaPeriod";

    /**
     * Indexed by sample queue id from getTrackId, which is only ever 0 or 1, so each track's queue
     * gets its own allocator.
     */
    private final Allocator[] allocators;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this period; preparation checks and continue-loading requests run there.
     */
    private final Handler handler;
    private final PlayerMediaSource.ErrorListener errorListener;
    /**
     * Passed to each Loader.startLoading call as its retry count.
     */
    private final int minRetryCount;

    private boolean released;
    /**
     * Number of streams handed out and not yet unselected; zero stops loading and makes
     * getNextLoadPositionUs report Long.MIN_VALUE.
     */
    private int enabledTrackCount;
    /**
     * Null until maybeFinishPrepare runs; then holds one group per sample queue plus a trailing
     * group in TimelineRenderer.DEFAULT_FORMAT.
     */
    private TrackGroupArray trackGroups;
    /**
     * Has one slot more than there are sample queues; the last slot belongs to the default-format
     * group.
     */
    private boolean[] trackEnabled;
    /**
     * True at a queue index whose upstream format is audio or video; only those queues bound
     * getBufferedPositionUs when any exist.
     */
    private boolean[] mediaTrackFlags;
    // C.TIME_UNSET marks a track without a pending reset.
    private long[] pendingResetPositionsUs;
    private boolean discontinuityPending;
    /**
     * Per track index; filled from the queues at preparation and estimated in onLoadCompleted when
     * still unset. Its minimum, capped by the timeline duration, becomes the published duration.
     */
    private long[] largestQueuedTimestampsUs;
    /**
     * Per track index; set by onLoadCompleted and cleared by resetTrack. All true means the whole
     * timeline has been extracted.
     */
    private boolean[] loadingFinished;
    /**
     * Last position sought to, after snapping; samples before it are read as decode-only, and it
     * stands in for the buffered position when no queue holds samples.
     */
    private long lastPositionUs;
    private boolean hasMediaTracks;

    /**
     * Keyed by getTrackId: with a video timeline the keys are 0 (video) and 1 (audio), without one
     * only 0. Keys are therefore contiguous from 0, so valueAt(i), get(i) and track index i all
     * address the same queue.
     */
    private final SparseArray<SampleQueue> sampleQueues;

    private final Timeline timeline;
    /**
     * One per track index; opened by pollLoadControls, closed by the loader after each megabyte
     * and by maybeFinishPrepare. The loading thread blocks on it before every extractor read.
     */
    private final ConditionVariable[] loadControls;
    private int lastSampleCount;
    /**
     * Timestamp of the last buffer read or the last seek; setUseStandardTrack restarts the swapped
     * audio track from here.
     */
    private long lastReadTimeUs = C.TIME_UNSET;
    /**
     * When true, or when the timeline has no default audio track, the combined audio is loaded;
     * otherwise the default audio track is.
     */
    private boolean useStandardTrack = true;
    /**
     * Load order: the video timeline first when present, then exactly one audio track, so the
     * audio track is always last.
     */
    private List<Track2> tracks;
    /**
     * Holds a proxy per clip for the video timeline, the combined audio and the default audio
     * track, so either audio choice already has outputs when setUseStandardTrack swaps them.
     */
    private final Map<Track2, Map<TimelineClip, ProxyExtractorOutput>> trackOutputs;
    private final Handler eventHandler;

    /**
     * Indexed by track index, so without a video timeline the audio track runs on the first
     * loader.
     */
    private final Loader[] loaders;

    private final MediaSource.Listener eventDispatcher;

    private MediaPeriod.Callback callback;
    /**
     * Set by maybeFinishPrepare on the handler thread; selectTracks requires it and
     * startLoadingTrack only applies reset positions once it is true.
     */
    private volatile boolean prepared;

    /** Set when every proxy output of the current tracks has ended its tracks. */
    private volatile boolean tracksEnded;
    /**
     * False until the first selectTracks call; that first call discards the queues of unselected
     * tracks and seeks only for a non-zero start.
     */
    private boolean selectedOnce;

    SessionTimelineMediaPeriod(Timeline timeline, int minRetryCount,
                               Handler eventHandler, PlayerMediaSource.ErrorListener errorListener,
                               MediaSource.Listener eventDispatcher) {
        this.timeline = timeline;
        this.minRetryCount = minRetryCount;
        this.eventHandler = eventHandler;
        this.errorListener = errorListener;
        this.eventDispatcher = eventDispatcher;

        // Must run before the arrays below, which are sized from tracks.size(); that size stays at
        // one or two for the life of the period because rebuilding never changes whether the video
        // track is present.
        rebuildTrackList();

        this.allocators = new Allocator[]{
                new DefaultAllocator(true, 10240),
                new DefaultAllocator(true, 10240)
        };
        this.loaders = new Loader[]{
                new Loader("Loader:Video:ExtractorMediaPeriod"),
                new Loader("Loader:Audio:ExtractorMediaPeriod")
        };
        this.loadControls = new ConditionVariable[]{
                new ConditionVariable(),
                new ConditionVariable()
        };

        // Both runnables are posted to handler so preparation and continue-loading requests run on
        // its thread rather than on a loader thread.
        maybeFinishPrepareRunnable = new Runnable() {
            @Override
            public void run() {
                maybeFinishPrepare();
            }
        };
        continueLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    callback.onContinueLoadingRequested(SessionTimelineMediaPeriod.this);
                }
            }
        };
        handler = new Handler();
        // Every track starts with no pending reset, no known largest timestamp and loading
        // unfinished.
        pendingResetPositionsUs = new long[tracks.size()];
        Arrays.fill(pendingResetPositionsUs, C.TIME_UNSET);
        sampleQueues = new SparseArray<>();
        largestQueuedTimestampsUs = new long[tracks.size()];
        Arrays.fill(largestQueuedTimestampsUs, C.TIME_UNSET);
        loadingFinished = new boolean[tracks.size()];
        Arrays.fill(loadingFinished, false);
        trackOutputs = createTrackOutputs();
    }

    /**
     * Each clip gets its own proxy so endTracks can be tracked per clip, while every proxy of one
     * track writes into the same queue through getTrackId.
     */
    private Map<Track2, Map<TimelineClip, ProxyExtractorOutput>> createTrackOutputs() {
        List<Track2> allTracks = new ArrayList<>();
        if (timeline.getVideoTimeline() != null) {
            allTracks.add(timeline.getVideoTimeline());
        }
        allTracks.add(timeline.getCombinedAudio());
        AudioTrack defaultTrack = timeline.getAudioTrack(TrackIdentifier.Default);
        if (defaultTrack != null) {
            allTracks.add(defaultTrack);
        }

        Map<Track2, Map<TimelineClip, ProxyExtractorOutput>> outputs = new HashMap<>();
        for (Track2 track2 : allTracks) {
            Map<TimelineClip, ProxyExtractorOutput> clipOutputs = new HashMap<>();
            for (TimelineClip clip : track2) {
                clipOutputs.put(clip, new ProxyExtractorOutput(getTrackId(track2), this));
            }
            outputs.put(track2, clipOutputs);
        }
        return outputs;
    }

    /**
     * Gives 1 for an audio track when a video timeline exists and 0 otherwise, matching the
     * track's index in tracks; with video, the video timeline maps to 0 and the combined audio to
     * 1.
     */
    private int getTrackId(Track2 track2) {
        return (timeline.getVideoTimeline() != null && !isOverlayTrack(track2) ? 1 : 0);
    }

    /**
     * True only for the video timeline itself; a null video timeline never matches a real track.
     */
    private boolean isOverlayTrack(Track2 track2) {
        return Objects.equals(timeline.getVideoTimeline(), track2);
    }

    /**
     * Each loader is released with a callback that resets its queue once the loader's thread is
     * done. If the period was prepared and no load was canceled, the queue's samples are discarded
     * at once. Clearing the handler and setting released keeps posted runnables from reaching the
     * callback.
     */
    public void release() {
        for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
            final int index = trackIndex;
            boolean canceled = loaders[trackIndex].release(new Loader.ReleaseCallback() {
                @Override
                public void onLoaderReleased() {
                    SampleQueue sampleQueue = sampleQueues.get(index);
                    if (sampleQueue != null) {
                        sampleQueue.reset();
                    }
                }
            });
            if (prepared && !canceled) {
                sampleQueues.get(trackIndex).discardToEnd();
            }
        }
        handler.removeCallbacksAndMessages(null);
        released = true;
    }

    @Override
    public void prepare(MediaPeriod.Callback callback, long positionUs) {
        // Stored before loading starts, because load completion and progress both call it.
        this.callback = callback;
        // Opening every control lets the new loads run until maybeFinishPrepare closes them again.
        pollLoadControls();
        for(int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
            startLoadingTrack(trackIndex);
        }
        // On a repeated prepare, any reset positions startLoadingTrack did not consume are dropped
        // so reads are not held back.
        if (prepared) {
            Arrays.fill(pendingResetPositionsUs, C.TIME_UNSET);
        }
    }

    /**
     * Returns true when at least one control changed from closed to open, so a blocked loader can
     * resume; continueLoading uses this as part of its answer.
     */
    private boolean pollLoadControls() {
        boolean polled = false;
        for (ConditionVariable loadControl : loadControls) {
            polled |= loadControl.open();
        }
        return polled;
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
            maybeThrowTrackError(trackIndex);
        }
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public long selectTracks(TrackSelection[] selections,
                  boolean[] mayRetainStreamFlags, SampleStream[] streams,
                  boolean[] streamResetFlags, long positionUs) {
        // Track groups and trackEnabled exist only after preparation.
        Assertions.checkState(prepared);

        // Unselect old tracks.
        for (int i = 0; i < selections.length; i++) {
            if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                int track = ((TrackSampleStream) streams[i]).track;
                Assertions.checkState(trackEnabled[track]);
                enabledTrackCount--;
                trackEnabled[track] = false;
                // Only real queues are discarded; the default-format group's index lies past the
                // last queue.
                if (track < sampleQueues.size()) {
                    sampleQueues.valueAt(track).discardToEnd();
                }
                streams[i] = null;
            }
        }

        // Select new tracks.
        boolean selectionsChanged = false;
        for (int i = 0; i < selections.length; i++) {
            if (streams[i] == null && selections[i] != null) {
                TrackSelection trackSelection = selections[i];
                // Each group has a single format, so only one-track selections of format 0 are
                // accepted.
                Assertions.checkState(trackSelection.length() == 1);
                Assertions.checkState(trackSelection.getIndexInTrackGroup(0) == 0);
                // Group index equals queue index, and the extra last group maps to no queue.
                int track = trackGroups.indexOf(trackSelection.getTrackGroup());
                Assertions.checkState(!trackEnabled[track]);
                enabledTrackCount++;
                trackEnabled[track] = true;
                streams[i] = new TrackSampleStream(track);
                streamResetFlags[i] = true;
                selectionsChanged = true;
            }
        }

        if (!selectedOnce) {
            // Disable remaining tracks.
            int trackCount = sampleQueues.size();
            for (int i = 0; i < trackCount; i++) {
                if (!trackEnabled[i]) {
                    sampleQueues.valueAt(i).discardToEnd();
                }
            }
        }

        // With nothing selected, the pending discontinuity is dropped and both loaders stop.
        if (enabledTrackCount == 0) {
            discontinuityPending = false;
            for (Loader loader : loaders) {
                if (loader.isLoading()) {
                    loader.cancelLoading();
                }
            }
        }
        else if (selectedOnce ? selectionsChanged : positionUs != 0) {
            // Reached when a later call changed a stream, or when the first call starts away from
            // zero; for example a first selection at position 0 keeps the samples loaded during
            // preparation. After the seek, every live stream is flagged for reset.
            seekToUs(positionUs);
            for (int i = 0; i < streams.length; i++) {
                if (streams[i] != null) {
                    streamResetFlags[i] = true;
                }
            }
        }

        selectedOnce = true;
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs) {
        int trackCount = sampleQueues.size();
        for (int i = 0; i < trackCount; i++) {
            // Drops samples before positionUs without snapping to a keyframe; for enabled tracks
            // the discard stops at the read position so unread samples stay.
            sampleQueues.get(i).discardTo(positionUs, false, trackEnabled[i]);
        }
    }

    @Override
    public boolean continueLoading(long positionUs) {
        // Nothing to do once every track has finished, or once prepared with no enabled stream.
        if (allLoadingFinished() || (prepared && enabledTrackCount == 0)) {
            return false;
        }
        // Reopening a control counts as progress on its own, since a loader blocked on it resumes.
        boolean continueLoading = pollLoadControls();
        for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
            // A track whose loader stopped, for example after resetTrack canceled it, is restarted
            // here and picks up its pending reset position.
            if (!loadingFinished[trackIndex] && !loaders[trackIndex].isLoading()) {
                startLoadingTrack(trackIndex);
            }
            continueLoading |= loaders[trackIndex].isLoading();
        }
        return continueLoading;
    }

    @Override
    public long getNextLoadPositionUs() {
        return enabledTrackCount == 0 ? Long.MIN_VALUE : getBufferedPositionUs();
    }

    @Override
    public long readDiscontinuity() {
        // Reports the largest pending reset position once after a discontinuity was flagged, and
        // C.TIME_UNSET otherwise.
        long positionUs = C.TIME_UNSET;
        if (discontinuityPending) {
            discontinuityPending = false;
            positionUs = getLargestPendingPositionUs();
        }
        return positionUs;
    }

    @Override
    public long getBufferedPositionUs() {
        long bufferedPositionUs;
        // Long.MIN_VALUE signals the end once every track has finished, and during a reset the
        // target is reported. Otherwise the result is the smallest largest-queued timestamp over
        // the audio and video queues, or over all queues when neither kind exists; video queued to
        // 4,000,000 us and audio to 3,500,000 us gives 3,500,000. An empty result falls back to
        // lastPositionUs.
        if (allLoadingFinished()) {
            bufferedPositionUs = Long.MIN_VALUE;
        }
        else if (hasPendingReset()) {
            bufferedPositionUs = getLargestPendingPositionUs();
        }
        else {
            bufferedPositionUs = Long.MAX_VALUE;
            if (hasMediaTracks) {
                int trackCount = sampleQueues.size();
                for (int i = 0; i < trackCount; i++) {
                    bufferedPositionUs = mediaTrackFlags[i] ? Math.min(bufferedPositionUs, sampleQueues.valueAt(i).getLargestQueuedTimestampUs()) : bufferedPositionUs;
                }
            }
            else {
                bufferedPositionUs = getMinBufferedPositionUs();
            }
            if (bufferedPositionUs == Long.MIN_VALUE) {
                bufferedPositionUs = lastPositionUs;
            }
        }
        return bufferedPositionUs;
    }

    /**
     * C.TIME_UNSET lies far below any real position, so any set entry wins; {TIME_UNSET,
     * 5,000,000} gives 5,000,000, and all unset gives TIME_UNSET.
     */
    private long getLargestPendingPositionUs() {
        long largestPositionUs = C.TIME_UNSET;
        for (long pendingResetPositionUs : pendingResetPositionsUs) {
            largestPositionUs = pendingResetPositionUs > largestPositionUs ? pendingResetPositionUs : largestPositionUs;
        }
        return largestPositionUs;
    }

    /**
     * True only when every entry is true; the array always has at least the audio track's entry.
     */
    private boolean allLoadingFinished() {
        boolean supported = true;
        for (boolean loadFinished : loadingFinished) {
            supported &= loadFinished;
        }
        return supported;
    }

    @Override
    public long seekToUs(long positionUs) {
        // The position is snapped to the timeline's fast-forward mark first, so the returned
        // position can differ from the request and callers must use the return value.
        lastPositionUs = positionUs = timeline.snapToFfwdMark(positionUs);
        lastReadTimeUs = positionUs;

        int trackCount = sampleQueues.size();
        // A pending reset forbids an in-buffer seek. Otherwise each enabled queue must advance to
        // the position, and the first failure ends the loop and resets every track.
        boolean seekInsideBuffer = !hasPendingReset();
        for (int i = 0; seekInsideBuffer && i < trackCount; i++) {
            if (trackEnabled[i]) {
                seekInsideBuffer = sampleQueues.valueAt(i).advanceTo(positionUs, false, false);
            }
        }
        // If we failed to seek within the buffer, reset the queues.
        if (!seekInsideBuffer) {
            for(int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
                resetTrack(trackIndex, positionUs);
            }
        }
        // The seek itself is the discontinuity the player already knows about, so no further one
        // is reported.
        discontinuityPending = false;
        return positionUs;
    }

    /**
     * Marks the track to restart at positionUs and empties its queue. Canceling a running load
     * leads to onLoadCanceled, and the next continueLoading restarts the loader from the pending
     * position.
     */
    private void resetTrack(int track, long positionUs) {
        pendingResetPositionsUs[track] = positionUs;
        loadingFinished[track] = false;
        SampleQueue sampleQueue = sampleQueues.get(track);
        if (sampleQueue != null) {
            sampleQueue.reset(trackEnabled[track]);
        }
        Loader loader = loaders[track];
        if (loader.isLoading()) {
            loader.cancelLoading();
        }
        discontinuityPending = false;
    }

    /**
     * Indices past the last track, meaning the default-format group, are always ready. Otherwise a
     * track is ready when it has finished, or when it has no pending reset and a sample waiting.
     */
    private boolean isTrackReady(int track) {
        return track >= loadingFinished.length || loadingFinished[track] || (pendingResetPositionsUs[track] == C.TIME_UNSET
                && sampleQueues.valueAt(track).hasNextSample());
    }

    /**
     * Only loader-backed tracks report errors; the default-format group never does.
     */
    private void maybeThrowTrackError(int track) throws IOException {
        if (track < loaders.length) {
            loaders[track].maybeThrowError();
        }
    }

    private int readTrack(int track, FormatHolder formatHolder,
                          DecoderInputBuffer buffer, boolean requireFormat) {
        // Returns C.RESULT_NOTHING_READ for the default-format group, or while a discontinuity or
        // a reset is pending for this track, without touching the queue.
        if (track >= loadingFinished.length || discontinuityPending || pendingResetPositionsUs[track] != C.TIME_UNSET) {
            Logger.debug(TAG, "Nothing read");
            return C.RESULT_NOTHING_READ;
        }

        // Samples before lastPositionUs come out marked decode-only, and loadingFinished lets the
        // queue report end of stream once drained.
        int result = sampleQueues.valueAt(track).read(formatHolder, buffer, requireFormat, loadingFinished[track], lastPositionUs);
        // Remembered so setUseStandardTrack can restart audio from the last read time.
        lastReadTimeUs = buffer.timeUs;
        return result;
    }

    /**
     * Skipping past the end of a finished track jumps to its end; otherwise the queue advances to
     * the keyframe at or before positionUs and never beyond buffered data.
     */
    private void skipTrackData(int track, long positionUs) {
        if (track >= loadingFinished.length) {
            return;
        }
        SampleQueue sampleQueue = sampleQueues.valueAt(track);
        if (loadingFinished[track] && positionUs > sampleQueue.getLargestQueuedTimestampUs()) {
            sampleQueue.advanceToEnd();
        }
        else {
            sampleQueue.advanceTo(positionUs, true, false);
        }
    }


    @Override
    public void onLoadCompleted(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
        int trackIndex = loadable.getTrackIndex();
        Logger.debug(TAG, "onLoadCompleted for track %s loadingFinished%s", trackIndex, Arrays.toString(loadingFinished));
        loadingFinished[trackIndex] = true;
        // A track that completed without a timestamp from preparation gets an estimate: the
        // smallest queued timestamp plus 10,000 us, or 0 when no queue has samples. Queues ending
        // at 2,000,000 and 2,500,000 us give 2,010,000.
        if (largestQueuedTimestampsUs[trackIndex] == C.TIME_UNSET) {
            long bufferedPositionUs = getMinBufferedPositionUs();
            largestQueuedTimestampsUs[trackIndex] = bufferedPositionUs == Long.MIN_VALUE ? 0 : bufferedPositionUs + 10000;
        }

        boolean allTimestampsKnown = true;
        for (int trackIndex2 = 0; trackIndex2 < tracks.size() && allTimestampsKnown; trackIndex2++) {
            allTimestampsKnown &= largestQueuedTimestampsUs[trackIndex2] != C.TIME_UNSET;
        }
        // The duration is republished only when every track has finished and every timestamp is
        // known.
        boolean canForwardSeek = allLoadingFinished();
        if (allTimestampsKnown && canForwardSeek) {
            eventDispatcher.onSourceInfoRefreshed(new SinglePeriodTimeline(getEarliestQueuedTimeUs(), alwaysTrue()), null);
        }

        // Lets the player call continueLoading, which restarts any track that is not finished.
        callback.onContinueLoadingRequested((MediaPeriod) this);
    }

    @Override
    public void onLoadCanceled(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        Logger.debug(TAG, "onLoadCanceled(%s, %s, %s, %s)", loadable, elapsedRealtimeMs, loadDurationMs, released);
        // Cancels caused by release, or made with nothing enabled, need no cleanup. Otherwise the
        // track's queue is emptied and loading is requested again, so the track restarts at its
        // pending position.
        if (!released && enabledTrackCount > 0) {
            int trackIndex = loadable.getTrackIndex();
            SampleQueue sampleQueue = sampleQueues.get(trackIndex);
            if (sampleQueue != null) {
                sampleQueue.reset(trackEnabled[trackIndex]);
            }
            callback.onContinueLoadingRequested((MediaPeriod) this);
        }
    }

    @Override
    public int onLoadError(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error) {
        Logger.warning(TAG, "onLoadError(%s, %s, %s)", error, loadable, elapsedRealtimeMs, loadDurationMs);
        notifyLoadError(error);

        // An unrecognized stream gets code 3 and no retry.
        if (isUnrecognizedFormatError(error)) {
            return 3;
        }

        // Otherwise the code tells whether samples were written since the last error or load
        // start: 1 when the total write index grew, 0 when it did not. A total of 1,200 samples
        // now against 1,150 before gives 1.
        boolean madeProgressSinceLastError = getTotalSampleCount() > lastSampleCount;
        lastSampleCount = getTotalSampleCount();
        return madeProgressSinceLastError ? 1 : 0;
    }

    @Override
    public TrackOutput track(int id, int type) {
        // Queues are created on demand, one per id, each with that id's allocator. Later clips of
        // the same track reuse the queue, so their samples append. The period listens for format
        // changes in order to finish preparing.
        SampleQueue trackOutput = sampleQueues.get(id);
        if (trackOutput == null) {
            trackOutput = new SampleQueue(allocators[id]);
            trackOutput.setUpstreamFormatChangeListener(this);
            sampleQueues.put(id, trackOutput);
        }
        return trackOutput;
    }

    /**
     * Extractor threads of both loaders can call this. tracksEnded becomes true only after every
     * proxy output of the current tracks has called endTracks().
     */
    @Override
    public void endTracks() {
        synchronized (this) {
            this.tracksEnded = true;
            for (ProxyExtractorOutput trackOutput : getAllTrackOutputs()) {
                this.tracksEnded &= trackOutput.endTracksCalled;
            }
        }
        // Read outside the lock; maybeFinishPrepare rechecks every condition on the handler
        // thread.
        if (tracksEnded) {
            handler.post(maybeFinishPrepareRunnable);
        }
    }

    /**
     * Only proxies of the tracks currently in tracks are collected, so outputs of the unused audio
     * choice do not hold back tracksEnded.
     */
    private List<ProxyExtractorOutput> getAllTrackOutputs() {
        List<ProxyExtractorOutput> allTrackOutputs = new ArrayList<>();
        for (Track2 track2 : tracks) {
            allTrackOutputs.addAll(trackOutputs.get(track2).values());
        }
        return allTrackOutputs;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        // The seek map itself is not kept; it only triggers another preparation check.
        handler.post(maybeFinishPrepareRunnable);
    }

    @Override
    public void onUpstreamFormatChanged(Format format) {
        // A format change may supply the last missing upstream format, so preparation is checked
        // again.
        handler.post(maybeFinishPrepareRunnable);
    }

    // Internal logic.

    private final Runnable maybeFinishPrepareRunnable;
    private final Runnable continueLoadingRunnable;

    /**
     * Runs on the handler thread. It needs one queue per track, each with an upstream format, and
     * every current proxy to have ended its tracks; if anything is missing it returns, and a later
     * post retries.
     */
    private void maybeFinishPrepare() {
        if (released || prepared || !tracksEnded || tracks.size() != sampleQueues.size()) {
            return;
        }
        int trackCount = sampleQueues.size();
        for (int i = 0; i < trackCount; i++) {
            SampleQueue sampleQueue = sampleQueues.valueAt(i);
            if (sampleQueue == null || sampleQueue.getUpstreamFormat() == null) {
                return;
            }
        }
        // Closing the controls makes each loader block before its next read until the player asks
        // for more through continueLoading.
        for (ConditionVariable loadControl : loadControls) {
            loadControl.close();
        }
        // The extra last group stands for TimelineRenderer.DEFAULT_FORMAT and has no queue or
        // loader behind it.
        TrackGroup[] trackArray = new TrackGroup[trackCount + 1];
        mediaTrackFlags = new boolean[trackCount];
        trackEnabled = new boolean[trackCount+1];
        for(int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
            SampleQueue sampleQueue = sampleQueues.get(trackIndex);
            if (sampleQueue != null) {
                largestQueuedTimestampsUs[trackIndex] = sampleQueue.getLargestQueuedTimestampUs();
            }
        }
        for (int i = 0; i < trackCount; i++) {
            Format trackFormat = sampleQueues.valueAt(i).getUpstreamFormat();
            trackArray[i] = new TrackGroup(trackFormat);
            String sampleMimeType = trackFormat.sampleMimeType;
            boolean isAudio = MimeTypes.isAudio(sampleMimeType);
            boolean isVideo = MimeTypes.isVideo(sampleMimeType);
            mediaTrackFlags[i] = isAudio || isVideo;
            hasMediaTracks |= mediaTrackFlags[i];
        }
        trackArray[trackArray.length-1] = new TrackGroup(TimelineRenderer.DEFAULT_FORMAT);
        trackGroups = new TrackGroupArray(trackArray);
        prepared = true;

        // The published duration is the earliest largest-queued timestamp capped by the timeline
        // duration, and the timeline is marked seekable.
        eventDispatcher.onSourceInfoRefreshed(new SinglePeriodTimeline(getEarliestQueuedTimeUs(), alwaysTrue()), null);
        callback.onPrepared(this);
    }

    /**
     * Starts from the timeline duration and keeps the smallest per-track largest timestamp; a
     * duration of 60,000,000 us with tracks at 12,000,000 and 9,000,000 gives 9,000,000.
     */
    private long getEarliestQueuedTimeUs() {
        long earliestQueueTimeUs = timeline.getDuration();
        for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++ ) {
            if (largestQueuedTimestampsUs[trackIndex] < earliestQueueTimeUs) {
                earliestQueueTimeUs = largestQueuedTimestampsUs[trackIndex];
            }
        }
        return earliestQueueTimeUs;
    }

    private void startLoadingTrack(int trackIndex) {
        Track2 track = tracks.get(trackIndex);
        // Each start builds a fresh loadable over the track's clips and control, passing 2 for the
        // video timeline and 1 for audio as its minRetryCount, which it hands to every
        // Mp4Extractor.
        ExtractingLoadable loadable = new ExtractingLoadable(
                trackIndex,
                track,
                timeline.getMedia(),
                trackOutputs.get(track),
                isOverlayTrack(track) ? 2 : 1,
                loadControls[trackIndex],
                continueLoadingListener);
        // Before preparation every load starts at time 0. Afterwards a pending reset position
        // becomes the loadable's start time and byte offset, and it is consumed so it applies only
        // once.
        if (prepared) {
            if (pendingResetPositionsUs[trackIndex] >= 0) {
                loadable.setLoadPosition(
                        resolveFilePositionUs(track, pendingResetPositionsUs[trackIndex]),
                        pendingResetPositionsUs[trackIndex]);
                pendingResetPositionsUs[trackIndex] = C.TIME_UNSET;
            }
        }

        Logger.debug(TAG, "startLoadingTrack[%s] prepared=%s pendingResetPositionUs=%s", trackIndex, prepared, pendingResetPositionsUs[trackIndex]);
        // The sample total recorded here lets onLoadError tell whether this load made progress.
        lastSampleCount = getTotalSampleCount();
        loaders[trackIndex].startLoading(loadable, this, minRetryCount);
    }

    /**
     * Maps a timeline time to a byte offset in the clip's file through the clip output's seek map;
     * with no output or no seek map it returns 0, the start of the file.
     */
    private long resolveFilePositionUs(Track2 track2, long timestampUs) {
        TimelinePosition position = track2.getClipAt(timestampUs);
        ProxyExtractorOutput output = trackOutputs.get(track2).get(position.cut);
        long filePosition = 0;
        if (output != null) {
            SeekMap seekMap = output.getSeekMap();
            filePosition = seekMap != null ? seekMap.getPosition(position.filePosition) : 0;
        }
        return filePosition;
    }

    /**
     * Called on the loading thread, so the continue request is posted to the handler thread.
     */
    private final ExtractingLoadable.ProgressListener continueLoadingListener = new ExtractingLoadable.ProgressListener() {
        @Override
        public void onProgress() {
            handler.post(continueLoadingRunnable);
        }
    };

    /**
     * Sums each queue's write index, which onLoadError compares across errors to detect progress.
     */
    private int getTotalSampleCount() {
        int totalSampleCount = 0;
        int trackCount = sampleQueues.size();
        for (int i = 0; i < trackCount; i++) {
            totalSampleCount += sampleQueues.valueAt(i).getWriteIndex();
        }
        return totalSampleCount;
    }


    /**
     * Long.MIN_VALUE when no queue exists; an empty queue also reports Long.MIN_VALUE, which then
     * wins the minimum.
     */
    private long getMinBufferedPositionUs() {
        long minBufferedPositionUs = Long.MIN_VALUE;
        int trackCount = sampleQueues.size();
        if (trackCount > 0) {
            minBufferedPositionUs = sampleQueues.valueAt(0).getLargestQueuedTimestampUs();
            for (int i = 1; i < trackCount; i++) {
                SampleQueue sampleQueue = sampleQueues.valueAt(i);
                minBufferedPositionUs = sampleQueue != null ? Math.min(minBufferedPositionUs, sampleQueue.getLargestQueuedTimestampUs()) : minBufferedPositionUs;
            }
        }
        return minBufferedPositionUs;
    }

    /**
     * True when any track has a set reset position.
     */
    private boolean hasPendingReset() {
        boolean hasPendingReset = false;
        for (long pendingResetPositionUs : pendingResetPositionsUs) {
            hasPendingReset |= pendingResetPositionUs != C.TIME_UNSET;
        }
        return hasPendingReset;
    }

    private boolean isUnrecognizedFormatError(IOException e) {
        return e instanceof UnrecognizedInputFormatException;
    }

    /**
     * Errors reach the listener on eventHandler's thread; if the handler or the listener is
     * missing, they are only logged.
     */
    private void notifyLoadError(IOException e) {
        if (eventHandler != null && errorListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    errorListener.onError(e);
                }
            });
        }
    }

    /**
     * Tags every extractor call with this output's fixed track id, so each clip's extractor writes
     * into the shared sample queue for its track. It remembers whether endTracks() was called, which
     * drives tracksEnded.
     */
    private static final class ProxyExtractorOutput implements ExtractorOutput {
        /**
         * The owning track's id, which replaces the id the extractor asks for.
         */
        private final int trackId;
        private final ExtractorOutput extractorOutput;
        /**
         * Written on the extractor thread and read inside the period's synchronized block in
         * endTracks.
         */
        private boolean endTracksCalled;

        ProxyExtractorOutput(int trackId, ExtractorOutput extractorOutput) {
            this.trackId = trackId;
            this.extractorOutput = extractorOutput;
            endTracksCalled = false;
        }

        SeekMap getSeekMap() {
            return null;
        }

        @Override
        public TrackOutput track(int id, int type) {
            // Every stream the extractor opens maps to this output's trackId.
            return extractorOutput.track(trackId, type);
        }

        @Override
        public void endTracks() {
            // Set before forwarding, so the period's check already counts this output as ended.
            endTracksCalled = true;
            extractorOutput.endTracks();
        }

        @Override
        public void seekMap(SeekMap seekMap) {
            extractorOutput.seekMap(seekMap);
        }
    }

    /**
     * Carries the group index chosen in selectTracks. The default-format group's index lies past
     * every queue, so the period's helpers treat that stream as always ready and never readable.
     */
    private final class TrackSampleStream implements SampleStream {

        private final int track;

        TrackSampleStream(int track) {
            this.track = track;
        }

        @Override
        public boolean isReady() {
            return SessionTimelineMediaPeriod.this.isTrackReady(track);
        }

        @Override
        public void maybeThrowError() throws IOException {
            SessionTimelineMediaPeriod.this.maybeThrowTrackError(track);
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
            return SessionTimelineMediaPeriod.this.readTrack(track, formatHolder, buffer, formatRequired);
        }

        @Override
        public void skipData(long positionUs) {
            SessionTimelineMediaPeriod.this.skipTrackData(track, positionUs);
        }
    }

    private boolean alwaysTrue() {
        return true;
    }

    /**
     * Rebuilds the track list and resets only the last track, which is always the audio one, to
     * lastReadTimeUs. The reset cancels its loader, so the next continueLoading starts loading the
     * newly chosen audio track from there.
     */
    void setUseStandardTrack(boolean useStandardTrack) {
        this.useStandardTrack = useStandardTrack;
        rebuildTrackList();
        resetTrack(tracks.size() - 1, lastReadTimeUs);
    }

    /**
     * The list's length stays the same for a given timeline, so arrays sized from it remain valid
     * after a rebuild.
     */
    private void rebuildTrackList() {
        tracks = new ArrayList<>();
        if (timeline.getVideoTimeline() != null) {
            tracks.add(timeline.getVideoTimeline());
        }
        AudioTrack defaultTrack = timeline.getAudioTrack(TrackIdentifier.Default);
        tracks.add(useStandardTrack || defaultTrack == null ? timeline.getCombinedAudio() : defaultTrack);
    }

    /**
     * One load over a track's clips: it starts at the clip found for timeUs and moves on to each
     * following clip until none remain or the load is canceled. It runs on a loader thread, and
     * positionHolder carries the byte position between the inner and outer loops.
     */
    static final class ExtractingLoadable implements Loader.Loadable {

        private final int trackIndex;
        private final Track2 track;
        private final Map<TimelineClip, ProxyExtractorOutput> trackOutputs;
        /**
         * Maps media id to session media; a later entry with the same id replaces an earlier one.
         */
        private final Map<String, SessionMedia> clipsById;
        private final int minRetryCount;
        /**
         * Shared with the period and blocked on before every read.
         */
        private final ConditionVariable loadControl;

        private PositionHolder positionHolder;
        /**
         * True for a new loadable, after setLoadPosition and for each next clip, so the extractor
         * seeks once per opened clip.
         */
        private boolean pendingSeek;

        /**
         * Volatile because cancelLoad is called from a different thread than load.
         */
        private volatile boolean loadCanceled;

        private long timeUs;
        private long dataLength;
        /**
         * Set by the first successful sniff and reused for later clips.
         */
        private Mp4Extractor extractor;
        private ProgressListener listener;

        ExtractingLoadable(int trackIndex, Track2 track,
                           List<SessionMedia> medias,
                           Map<TimelineClip, ProxyExtractorOutput> trackOutputs,
                           int minRetryCount, ConditionVariable loadControl,
                           ProgressListener listener) {
            this.trackIndex = trackIndex;
            this.track = Assertions.checkNotNull(track);
            this.trackOutputs = Assertions.checkNotNull(trackOutputs);
            this.minRetryCount = minRetryCount;
            this.loadControl = loadControl;
            positionHolder = new PositionHolder();
            pendingSeek = true;
            dataLength = -1;
            this.listener = listener;
            clipsById = indexClipsById(medias);
            Logger.debug(TAG, "ExtractingLoadable created for track %s", trackIndex);
        }

        /**
         * Sets the byte position the file is opened at and the timeline time used to pick the
         * first clip, and forces a seek.
         */
        void setLoadPosition(long position, long timeUs) {
            positionHolder.position = position;
            this.timeUs = timeUs;
            pendingSeek = true;
            Logger.debug(TAG, "setLoadPosition: %s, %s", position, timeUs);
        }

        public int getTrackIndex() {
            return trackIndex;
        }

        @Override
        public void cancelLoad() {
            loadCanceled = true;
        }

        @Override
        public boolean isLoadCanceled() {
            return loadCanceled;
        }

        @Override
        public void load() throws IOException, InterruptedException {
            // The starting clip and its in-file offset come from timeUs, which stays 0 unless
            // setLoadPosition set it; when no clip is found there, nothing is loaded.
            TimelinePosition position = track.getClipAt(timeUs);
            if (position == null) {
                return;
            }
            TimelineClip timelineClip = position.cut;
            long offset = position.filePosition;
            while (timelineClip != null && !loadCanceled) {
                String mediaId = timelineClip.getMediaId();
                // The media id "generic" is read from app assets; any other id is read from a
                // file.
                DataSource dataSource = "generic".equals(mediaId)
                        ? new AssetDataSource(CoreApplication.getInstance())
                        : new FileDataSource();
                int result = 0;
                while (result == 0 && !loadCanceled) {
                    // Byte offset for this attempt; after a read result of 1 it is whatever
                    // position the extractor put in the holder.
                    long position2 = positionHolder.position;
                    ExtractorInput extractorInput = null;
                    try {
                        // A missing media entry maps to the fixed asset URI and the cache key
                        // "generic".
                        SessionMedia media = clipsById.get(mediaId);
                        Uri clipUri = getClipUri(media);
                        String cacheKey = media != null ? media.getId() : "generic";
                        // Opens the file from position2 to its end; the returned length bounds the
                        // inner read loop.
                        dataLength = dataSource.open(new DataSpec(clipUri, position2, -1L, cacheKey));
                        extractorInput = new DefaultExtractorInput(dataSource, position2, dataLength);
                        Mp4Extractor extractor = sniffExtractor(extractorInput, dataSource.getUri());
                        extractor.init(trackOutputs.get(timelineClip));
                        // Shifts file timestamps onto the timeline: a clip at timeline start
                        // 10,000,000 us whose part of the file begins at 2,000,000 us gets an
                        // offset of 8,000,000 us.
                        extractor.setTimestampOffsetUs(timelineClip.getStart() - timelineClip.getTimestamp());
                        // Limits samples to the clip's window, from the later of its in-file start
                        // and the resume offset up to its in-file end, with each bound lowered by
                        // 2 us.
                        extractor.setStartTimeUs(Math.max(timelineClip.getTimestamp() - 2, offset - 2));
                        extractor.setEndTimeUs(timelineClip.getTimestamp() + timelineClip.getLength() - 2);

                        // Seeks only once per clip or per setLoadPosition, to the opening byte and
                        // the resume offset.
                        if (pendingSeek) {
                            extractor.seek(position2, offset);
                            pendingSeek = false;
                        }
                        // Reads until the extractor returns non-zero, the load is canceled, or the
                        // holder's position passes the opened range.
                        while (result == 0 && !loadCanceled && positionHolder.position < dataLength + position2) {
                            loadControl.block();
                            result = extractor.read(extractorInput, positionHolder);
                            // Let the player catch up after every megabyte read.
                            if (extractorInput.getPosition() > 1024 * 1024 + position2) {
                                // For example, with the file opened at byte 0, a read ending at
                                // byte 1,050,000 moves the mark there, so the next pause comes
                                // after byte 2,098,576.
                                position2 = extractorInput.getPosition();
                                loadControl.close();
                                if (listener != null) {
                                    listener.onProgress();
                                }
                            }
                        }
                        extractorInput.resetPeekPosition();
                        extractor.release();
                    } finally {
                        // A result of 1 means the extractor put a new offset in positionHolder;
                        // setting the result back to 0 makes the loop reopen the source there. Any
                        // other outcome, including an exception, records how far the input got, so
                        // a later attempt resumes from that byte.
                        if (result == 1) {
                            result = 0;
                        }
                        else if (extractorInput != null) {
                            positionHolder.position = extractorInput.getPosition();
                        }
                        Util.closeQuietly(dataSource);
                    }
                }
                // Moves to the next clip: the byte position returns to the file start, the clip
                // returned by track.insertClip for the finished one becomes current, its in-file
                // timestamp becomes the offset, and a seek is forced again.
                positionHolder = new PositionHolder();
                timelineClip = track.insertClip(timelineClip);
                offset = (timelineClip != null ? timelineClip.getTimestamp() : offset);
                pendingSeek = true;
            }
            Logger.debug(TAG, "Loader[%s] finish loading", Thread.currentThread().getName());
        }

        /**
         * Once one stream has been recognised, the extractor is kept in the field and reused for
         * later clips, so a later failed sniff still returns it. An EOF during sniffing counts as
         * not recognised. The input is handed to input.resetPeekPosition() whether or not sniffing succeeds.
         */
        private Mp4Extractor sniffExtractor(ExtractorInput input, Uri mediaUri) throws IOException, InterruptedException {
            try {
                Mp4Extractor extractor = new Mp4Extractor(minRetryCount);
                if (extractor.sniff(input)) {
                    this.extractor = extractor;
                }
            } catch (EOFException e) {
                Logger.warning(TAG, e);
            } finally {
                input.resetPeekPosition();
            }
            if (this.extractor != null) {
                return this.extractor;
            }
            throw new UnrecognizedInputFormatException("Mp4Extractor could not read the stream.", mediaUri);
        }

        private Map<String, SessionMedia> indexClipsById(List<SessionMedia> medias) {
            Map<String, SessionMedia> index = new HashMap<>();
            for(SessionMedia sessionMedia : medias) {
                index.put(sessionMedia.getId(), sessionMedia);
            }
            return index;
        }

        /**
         * Cached media live in the audio or video asset directory, under a file name produced by
         * ResourceUtils.encodeBase64 from the media URL; null media maps to a fixed asset URI.
         */
        private Uri getClipUri(SessionMedia sessionMedia) throws ExternalStorageUnavailableException {
            Uri clipUri;
            if (sessionMedia == null) {
                clipUri = Uri.parse(
                        "file:///android_asset/generic_sounds_441.mp4");
            } else {
                File cacheDir = sessionMedia.hasAudio()
                        ? AssetsManager.getAssetFile("audio/mp4")
                        : AssetsManager.getAssetFile("video/mp4");
                File destination = new File(cacheDir, ResourceUtils.encodeBase64(sessionMedia.getUrl()));
                clipUri = Uri.fromFile(destination);
            }
            return clipUri;
        }

        interface ProgressListener {
            void onProgress();
        }
    }
}
