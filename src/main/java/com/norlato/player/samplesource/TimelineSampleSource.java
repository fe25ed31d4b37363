/*
 * Plays a session timeline by reading cut by cut from per-track media files and feeding the
 * samples into one video queue and one audio queue. Track index 0 is video and 1 is audio in every
 * per-track array and branch. a(long) prepares one TrackSource of each kind and then seeks. A seek
 * either skips within the samples already queued or starts, or cancels and later restarts, a
 * VideoLoadable or AudioLoadable on its Loader. Each loadable walks the cuts and records a format
 * per run of samples in a shared map, and a(int, long, ...) hands those formats out before the
 * samples they precede.
 */
package com.norlato.player.samplesource;

import android.content.Context;
import android.net.Uri;

import com.norlato.api.domain.session.timeline.CutPosition;
import com.norlato.api.domain.session.timeline.Track;
import com.norlato.api.domain.session.timeline.TrackIdentifier;
import com.norlato.api.domain.session.timeline.cut.Cut;
import com.norlato.api.domain.session.timeline.cut.CutTrack;
import com.norlato.api.domain.session.timeline.cut.Timeline;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.logging.Logger;
import com.norlato.core.utils.FileNameUtils;
import com.norlato.player.media.extractor.CutExtractor;
import com.norlato.storage.assets.AssetStorage;
import com.google.android.exoplayer.extractor.d_2;
import com.google.android.exoplayer.n;
import com.google.android.exoplayer.o;
import com.google.android.exoplayer.p;
import com.google.android.exoplayer.q;
import com.google.android.exoplayer.upstream.AssetDataSource;
import com.google.android.exoplayer.upstream.ContentDataSource;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.upstream.f;
import com.google.android.exoplayer.upstream.g;
import com.google.android.exoplayer.util.s;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class TimelineSampleSource implements q, q.a_2, Loader.a_2 {

    private static String TAG = "TimelineSampleSource";
    private final Timeline timeline;
    private final com.google.android.exoplayer.upstream.b_2 videoAllocator;
    private final com.google.android.exoplayer.upstream.b_2 audioAllocator;
    private final Extractors videoExtractors;
    private final Extractors audioExtractors;
    /**
     * Each flag array has two slots, index 0 for video and 1 for audio, and is shared between the
     * seek code, the Loader callbacks and the read method.
     */
    private boolean[] formatPending;
    private boolean[] waitingForFormat;
    private boolean[] endOfStream;
    private boolean[] restartPending;
    private boolean[] loadCompleted;
    private boolean prepared;
    private long[] pendingPositionUs;
    private Loader videoLoader;
    private VideoLoadable videoLoadable;
    private Loader audioLoader;
    private AudioLoadable audioLoadable;
    private SampleQueue videoQueue;
    private SampleQueue audioQueue;
    /**
     * Stays -1 until b(int, long) first records a position; setSeekable reloads audio from this
     * value.
     */
    private long lastSeekPositionUs;
    /**
     * Keyed by the time that a loadable read from getFirstTimeUs when it recorded the entry.
     * Loadables put entries and the read method removes each one as it hands it out, so an entry
     * is delivered at most once.
     */
    private Map<Long, n> videoFormats;
    private Map<Long, n> audioFormats;
    /**
     * Set either by a failed prepare or by the load-error callback, and rethrown on every later
     * call to c() because nothing here clears it.
     */
    private IOException loadError;
    private boolean seekable;
    /**
     * Makes the first successful audio skip still restart the audio load instead of returning
     * early.
     */
    private boolean firstAudioLoad = true;
    /**
     * Blocks nested seeks until loadCompleted holds true for both tracks. The flag is cleared
     * either at the end of b(long) or by the cancel callback once a restarted load is submitted.
     */
    private boolean seekInProgress = false;

    private TimelineSampleSource(Timeline timeline){
        this.timeline = timeline;
        // Video and audio get separate allocators built with the same argument, and each
        // SampleQueue is bound to its own allocator.
        videoAllocator = new g(10240);
        audioAllocator = new g(10240);
        videoExtractors = new Extractors();
        audioExtractors = new Extractors();
        formatPending = new boolean[2];
        waitingForFormat = new boolean[2];
        endOfStream = new boolean[2];
        restartPending = new boolean[2];
        loadCompleted = new boolean[2];
        pendingPositionUs = new long[2];
        videoQueue = new SampleQueue(videoAllocator);
        audioQueue = new SampleQueue(audioAllocator);
        lastSeekPositionUs = -1;
        // Wrapped in synchronized maps because the loadables put entries while the read method
        // checks and removes them.
        videoFormats = Collections.synchronizedMap(new HashMap<Long, n>());
        audioFormats = Collections.synchronizedMap(new HashMap<Long, n>());
        seekable = true;
    }

    public TimelineSampleSource(Timeline timeline, Context applicationContext) throws ExternalStorageUnavailableException {
        this(timeline);
        buildTracks(applicationContext);
    }

    /**
     * Builds one TrackSource per timeline track, keyed by track name, because Extractors.getForCut
     * finds sources by a cut's track name. A later put with the same name replaces the earlier
     * entry, so a timeline track named "generic_video" is replaced by the asset source added after
     * the loop.
     */
    private void buildTracks(Context applicationContext) throws ExternalStorageUnavailableException {
        //create sources for all audio and video tracks
        for (Track track: timeline.getTracks()){
            String name = track.getName();
            // Video tracks write into videoQueue. Every other track except "generic" writes into
            // audioQueue.
            if (track.isVideo()){
                CutSampleSource cutSource = new CutSampleSource(name, new SampleQueueFeed(videoQueue), true);
                Uri fileUri = fileUri(track);
                FileDataSource source = new FileDataSource();
                videoExtractors.put(name, new TrackSource(fileUri, source, cutSource, timeline, new CutExtractor()));
            } else if (name.equals("generic")){
                //ignore until after loop
            }
            else {
                CutSampleSource cutSource = new CutSampleSource(name, new SampleQueueFeed(audioQueue), false);
                Uri fileUri = fileUri(track);
                FileDataSource source = new FileDataSource();
                audioExtractors.put(name, new TrackSource(fileUri, source, cutSource, timeline, new CutExtractor()));
            }
        }

        // The "generic" audio entry is always added, read through an AssetDataSource from a
        // bundled asset rather than from storage, so cuts on that track resolve even if the
        // timeline has no such track.
        CutSampleSource cutSource = new CutSampleSource("generic", new SampleQueueFeed(audioQueue), false);
        Uri fileUri = Uri.parse("file:///android_asset/generic_sounds_441.mp4");
        AssetDataSource source = new AssetDataSource(applicationContext);
        audioExtractors.put("generic", new TrackSource(fileUri, source, cutSource, timeline, new CutExtractor()));

        //generic
        CutSampleSource cutSourceG = new CutSampleSource("generic_video", new SampleQueueFeed(videoQueue), true);
        Uri fileUriG = Uri.parse("file:///android_asset/generic_video_5m.mp4");
        source = new AssetDataSource(applicationContext);
        videoExtractors.put("generic_video", new TrackSource(fileUriG, source, cutSourceG, timeline, new CutExtractor()));
    }

    /**
     * Picks the "audio/mp4" or "video/mp4" storage directory by track kind and names the file from
     * the track location. The checked exception propagates out of the public constructor.
     */
    private Uri fileUri(Track track) throws ExternalStorageUnavailableException {
        File assetDir = AssetStorage.getDirectory(track.isAudio()? "audio/mp4":"video/mp4");
        File trackFile = new File(assetDir, FileNameUtils.toFileName(track.getLocation()));
        return Uri.fromFile(trackFile);
    }

    @Override
    public q.a_2 a() {
        return this;
    }

    /**
     * Prepares once: later calls return true at once. A false return means try again, either after
     * an interrupt or with loadError set so that c() throws it.
     */
    @Override
    public boolean a(long positionUs) {
        if (prepared){
            return true;
        }

        // The timeline may move the requested start, and the moved position is what the closing
        // seek uses.
        long newPositionUs = timeline.getPreparePositionUs(positionUs);
        Logger.debug(TAG, "Prepare @ %d but really %d", positionUs, newPositionUs);

        if (videoLoader == null){
            videoLoader = new Loader("Loader:Video:TimelineSampleSource");
        }

        if (audioLoader == null){
            audioLoader = new Loader("Loader:Audio:TimelineSampleSource");
        }

        //prepare the first track source of each kind
        Iterator<Map.Entry<String,TrackSource>> videoIterator = videoExtractors.entrySet().iterator();
        // Only the first entry in each map's iteration order is prepared here, and HashMap defines
        // no order. The loadables prepare every other source on demand when they reach its cut.
        if (videoIterator.hasNext()){
            TrackSource trackSource = videoIterator.next().getValue();
            try {
                trackSource.prepare();
            } catch (IOException e) {
                loadError = e;
                return false;
            } catch (InterruptedException e) {
                Logger.debug(TAG, "Interrupted", e);
                return false;
            }
        }

        Iterator<Map.Entry<String,TrackSource>> audioIterator = audioExtractors.entrySet().iterator();
        if (audioIterator.hasNext()){
            TrackSource trackSource = audioIterator.next().getValue();
            try {
                trackSource.prepare();
            } catch (IOException e) {
                loadError = e;
                return false;
            } catch (InterruptedException e) {
                Logger.debug(TAG, "Interrupted", e);
                return false;
            }
        }

        // Only the audio queue is emptied before the first seek.
        audioQueue.clear();

        // Until a stored format is handed out, the read method returns -2 for both tracks, so no
        // sample reaches the caller ahead of its format.
        for (int i = 0; i < 2; i++)
            waitingForFormat[i] = true;

        prepared = true;
        // prepared must be true before this call because b(long) checks it, and this seek starts
        // both loaders at the moved position.
        b(newPositionUs);

        Logger.debug(TAG, "Prepare finished");
        return true;
    }

    @Override
    public int b() {
        return 2;
    }

    /**
     * Returns the first non-null format found among the cut sources of that track kind, in map
     * iteration order. If none has one yet, it logs an error and returns null.
     */
    @Override
    public n a(int i) {
        com.google.android.exoplayer.util.b_2.b(prepared);
        n format = null;
        Extractors extractors = getExtractors(i);
        for (Map.Entry<String,TrackSource> entry: extractors.entrySet()){
            format = entry.getValue().cutSource.getFormat();
            if (format != null){
                break;
            }
        }

        if (format == null) {
            Logger.error(TAG, "Didn't find format");
        }

        return format;
    }

    private Extractors getExtractors(int i) {
        return i == 0 ? videoExtractors : audioExtractors;
    }

    @Override
    public void a(int i, long positionUs) {
        com.google.android.exoplayer.util.b_2.b(prepared);
    }

    @Override
    public void b(int i) {
        com.google.android.exoplayer.util.b_2.b(prepared);
    }

    /**
     * Records the position for setSeekable and returns false while a cancelled load for this track
     * is still waiting to restart.
     */
    @Override
    public boolean b(int i, long positionUs) {
        com.google.android.exoplayer.util.b_2.b(prepared);
        lastSeekPositionUs = positionUs;
        return !isRestartPending(i);
    }

    private boolean isRestartPending(int i) {
        return restartPending[i];
    }

    /**
     * Checks run in a fixed order. A pending discontinuity returns -5 once per seek. A pending
     * restart or discontinuity-only read returns -2. A stored format matching the next sample
     * returns -4. Waiting for a format returns -2. A queued sample returns -3. After that it
     * returns -1 at end of stream and -2 otherwise.
     */
    @Override
    public int a(int track, long positionUs, o formatHolder, p sampleHolder, boolean onlyReadDiscontinuity) {

        if (formatPending[track]){
            formatPending[track] = false;
            Logger.debug(TAG, "%s Trigger Discontinuity", trackName(track));
            return -5;
        }

        if (onlyReadDiscontinuity || isRestartPending(track)){
            return -2;
        }
        SampleQueue queue = track == 0? videoQueue : audioQueue;
        // Peeks into a throwaway holder so that the sample stays queued for the later readSample
        // call after its format has been sent.
        p formatCheck = new p(0);
        if (queue.peekSample(formatCheck)){
            Map<Long,n> formats = track == 0? videoFormats : audioFormats;
            if (formatCheck.c()){
                // The entry is removed when handed over, so the same sample does not produce a
                // second format on the next call.
                if (formats.containsKey(formatCheck.e)){
                    formatHolder.a = formats.remove(formatCheck.e);
                    waitingForFormat[track] = false;
                    Logger.debug(TAG, "Sending format %s", formatHolder.a);
                    return -4;
                }
            }
        }

        if (waitingForFormat[track]) {
            return -2;
        }

        if (queue.readSample(sampleHolder)){
            return -3;
        }

        Logger.debug(TAG, "%s No samples!", trackName(track));
        if (endOfStream[track]) {
            Logger.debug(TAG, "%s Read End of Stream", trackName(track));
            return -1;
        }

        Logger.debug(TAG, "%s Read Fell off end", trackName(track));
        return -2;
    }

    @Override
    public void c() throws IOException {
        if (loadError != null){
            throw loadError;
        }
    }

    /**
     * Maps the requested position through the timeline and then seeks video and audio to the same
     * moved position. For example, a request of 12,000,000 µs that the timeline moves to
     * 11,500,000 µs is logged with both values. A second seek that arrives before the first
     * completes is dropped, not queued.
     */
    @Override
    public void b(long positionUs) {
        com.google.android.exoplayer.util.b_2.b(prepared);

        if (!seekInProgress) {
            seekInProgress = true;
            // Both flags are cleared first. Direct skips and direct loader starts set them again
            // within this call, while cancelled loads set them later in the cancel callback.
            loadCompleted[1] = false;
            loadCompleted[0] = false;
            long newPositionUs = timeline.getSeekPositionUs(positionUs);
            Logger.debug(TAG, "Seek requested %d but really %d", positionUs, newPositionUs);

            seekVideo(newPositionUs);

            seek(newPositionUs, false);

            // If either track had to cancel a running load, seekInProgress stays set until
            // b(Loader.c_2) restarts that load.
            if (loadCompleted[0] && loadCompleted[1]){
                seekInProgress = false;
            }
        }
        else {
            Logger.debug(TAG, "Seek ignored @ %d", positionUs);
        }

    }

    /**
     * Reports the lower of the two loadables' latest sample times, or 0 until both exist. For
     * example, video at 3,000,000 µs and audio at 2,500,000 µs gives 2,500,000.
     */
    @Override
    public long d() {
        return videoLoadable != null && audioLoadable != null ? Math.min(videoLoadable.getPositionUs(), audioLoadable.getPositionUs()) : 0;
    }

    /**
     * Calls c() on each loader, drops it and empties its queue, then calls the closing method of
     * every track's data source.
     */
    @Override
    public void e() {
        Logger.debug(TAG, "Release");
        if (videoLoader != null) {
            videoLoader.c();
            videoLoader = null;
            videoQueue.clear();
        }
        if (audioLoader != null) {
            audioLoader.c();
            audioLoader = null;
            audioQueue.clear();
        }
        closeSources(videoExtractors);
        closeSources(audioExtractors);
    }

    /**
     * A failed close is only logged, so the remaining sources still get their call.
     */
    private void closeSources(Extractors extractors) {
        for (TrackSource trackSource : extractors.values()) {
            try {
                trackSource.dataSource.a();
            } catch (IOException e) {
                Logger.warning(TAG, "Close failed %s", trackSource);
            }
        }
    }

    /**
     * Called when a loadable's d() finishes. It marks only that kind's stream as ended, which lets
     * the read method return -1 once its queue is empty.
     */
    @Override
    public void a(Loader.c_2 loadable) {
        if (loadable instanceof VideoLoadable) {
            endOfStream[0] = true;
        } else if (loadable instanceof AudioLoadable) {
            endOfStream[1] = true;
        }
    }

    /**
     * Runs after a cancelled load. If a seek requested a restart, it clears the stale queue,
     * builds a new loadable at the recorded position and submits it. Otherwise it gives up the
     * loader. Both branches hold the same loader lock that the seek code uses to set
     * restartPending.
     */
    @Override
    public void b(Loader.c_2 loadable) {
        if (loadable instanceof VideoLoadable) {
            if (videoLoader != null) {
                synchronized (videoLoader) {
                    Logger.debug(TAG, "onLoadCanceled video pending restart: %b pos %d", restartPending[0], pendingPositionUs[0]);
                    videoQueue.clear();
                    if (restartPending[0]) {
                        // The restart uses pendingPositionUs rather than the original seek target,
                        // so the latest requested position wins.
                        startVideoLoad(pendingPositionUs[0]);
                        videoLoader.a(videoLoadable, this);
                        restartPending[0] = false;
                        loadCompleted[0] = true;
                    } else if (videoLoader != null){
                        videoLoader.c();
                        videoLoader = null;
                    }//end rel
                }//end synch
            }//end null

        } else if (loadable instanceof AudioLoadable) {
            if (audioLoader != null){
                synchronized (audioLoader) {
                    Logger.debug(TAG, "onLoadCanceled audio pending restart: %b pos %d", restartPending[1], pendingPositionUs[1]);
                    audioQueue.clear();
                    if (restartPending[1]) {
                        seekAudio(pendingPositionUs[1]);
                        audioLoader.a(audioLoadable, this);
                        restartPending[1] = false;
                        loadCompleted[1] = true;
                    } else if (audioLoader != null){
                        audioLoader.c();
                        audioLoader = null;
                    }//end rel
                }//end synch
            }//end null
        }

        // This finishes a seek that b(long) left open because one of its loads had to be cancelled
        // first.
        if (loadCompleted[0] && loadCompleted[1]){
            seekInProgress = false;
        }
    }

    /**
     * Only records and logs the error. Playback sees it the next time c() is called.
     */
    @Override
    public void a(Loader.c_2 loadable, IOException e) {
        loadError = e;
        Logger.error(TAG, "Load Error", e);
    }

    /**
     * Changing this swaps the audio cut track that seekAudio uses, so once prepared it forces an
     * audio reload at the last recorded position instead of reusing queued samples.
     */
    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
        if (prepared) {
            seek(lastSeekPositionUs, true);
        }
    }
    private String trackName(int track){
        return track == 0?"Video":"Audio";
    }

    /**
     * Sets formatPending[0] so the next video read returns -5 first. It then tries to move within
     * videoQueue. If that fails, it starts a fresh load or, when videoLoader.a() reports true,
     * cancels the current one and leaves the restart to the cancel callback.
     */
    private void seekVideo(long positionUs) {
        formatPending[0] = true;
        //try to just skip to the right position within the samples already loaded

        boolean skipFailed = false;
        if (videoQueue.skipTo(positionUs)){//this is a successful skip
            Logger.debug(TAG, "Direct video skip succeeded to %d", positionUs);
            skipFailed = false;
            loadCompleted[0] = true;
        }
        else {
            skipFailed = true;
        }

        if (skipFailed) {
            if (videoLoader != null) {
                synchronized (videoLoader) {
                    // Cleared before reloading because the earlier load may already have marked
                    // the stream ended.
                    endOfStream[0] = false;
                    if (videoLoader.a()) {
                        Logger.debug(TAG, "Cancelling video load");
                        videoLoader.b();//this triggers load cancelled which will trigger restart
                        videoLoadable = null;
                        // restartPending and pendingPositionUs are set under the loader lock, so
                        // the cancel callback sees them together.
                        restartPending[0] = true;
                        pendingPositionUs[0] = positionUs;
                    } else {
                        Logger.debug(TAG, "Direct video loader start");
                        // The queue is emptied before a direct start so that samples from before
                        // the seek are not mixed with the new ones.
                        videoQueue.clear();
                        startVideoLoad(positionUs);
                        videoLoader.a(videoLoadable, this);
                        loadCompleted[0] = true;
                    }
                }
            }
        }
    }

    /**
     * Audio counterpart of seekVideo. With force set, it skips the queue lookup and reloads from
     * storage even when the position is already buffered.
     */
    private void seek(long positionUs, boolean force) {
        formatPending[1] = true;
        //try to just skip to the right position within the samples already loaded, unless a reload is forced
        if (!force && audioQueue.skipTo(positionUs)){//this is a successful skip
            Logger.debug(TAG, "Direct audio skip succeeded to %d", positionUs);
            if (!firstAudioLoad) {
                loadCompleted[1] = true;
                return;
            }
            else
                firstAudioLoad = false;
        }
        //the first successful skip still restarts the audio load
        if (audioLoader != null) {
            synchronized (audioLoader) {
                endOfStream[1] = false;
                // Same restart handshake as video: if audioLoader.a() reports true, cancel now and
                // let b(Loader.c_2) call seekAudio with the recorded position.
                if (audioLoader.a()) {
                    audioLoader.b();//this triggers load cancelled which will trigger restart
                    audioLoadable = null;
                    restartPending[1] = true;
                    pendingPositionUs[1] = positionUs ;
                } else {
                    audioQueue.clear();
                    seekAudio(positionUs);
                    audioLoader.a(audioLoadable, this);
                    loadCompleted[1] = true;
                }
            }
        }
    }

    /**
     * Uses the timeline's audio track when seekable, otherwise the track for
     * TrackIdentifier.Default.
     */
    private void seekAudio(long positionUs) {
        audioLoadable = new AudioLoadable(audioExtractors, seekable?timeline.getAudioTrack():timeline.getTrack(TrackIdentifier.Default), audioAllocator, 51200, positionUs, audioFormats);
    }
    private void startVideoLoad(long positionUs) {
        videoLoadable = new VideoLoadable(videoExtractors, timeline, videoAllocator, 655360, positionUs, videoFormats);
    }

    /**
     * Maps track name to TrackSource. getForCut returns null when a cut's track name has no entry,
     * so every track name used by a cut must be a key.
     */
    private static class Extractors extends HashMap<String, TrackSource> {
        public TrackSource getForCut(CutPosition cut){
            return get(cut.cut.getTrackName());
        }

    }

    /**
     * Holds one media file, its data source, extractor and CutSampleSource. It is synchronized per
     * instance because the two loadables can share the same source through a track name.
     */
    private static final class TrackSource {
        private Uri uri;
        private com.google.android.exoplayer.upstream.d dataSource;
        private final CutSampleSource cutSource;
        private com.google.android.exoplayer.extractor.e input;
        private d_2 extractor;
        private CutExtractor cutExtractor;
        private Timeline timeline;
        /**
         * End time of the last cut seeked to. Gap timing falls back to it while the cut source has
         * no last time.
         */
        private long lastCutEndUs;
        private boolean prepared;
        /**
         * Offset read from the file header and subtracted from extracted times, so that cut
         * positions and sample times share the timeline's origin.
         */
        private long offsetUs;
        /**
         * The gap flags let a run of unmapped samples keep the start time of the first sample in
         * the run.
         */
        private boolean videoGap;
        private long videoGapStartUs;
        private boolean audioGap;
        private long audioGapStartUs;

        public TrackSource(Uri uri, com.google.android.exoplayer.upstream.d dataSource, CutSampleSource cutSource,
                           Timeline timeline, d_2 extractor) {
            super();
            this.extractor = extractor;
            if (extractor instanceof CutExtractor){
                cutExtractor = (CutExtractor)extractor;
            }
            this.cutSource = cutSource;
            this.uri = uri;
            this.dataSource = dataSource;
            this.timeline = timeline;
            prepared = false;
            offsetUs = 0;
            videoGap = false;
            videoGapStartUs = 0;
        }

        /**
         * Idempotent through prepared. An interrupt during header reading resets the source before
         * rethrowing, so the next call starts over with a fresh extractor and offset 0.
         */
        public synchronized void prepare() throws IOException, InterruptedException {
            try {
                if (!prepared) {
                    openInput();
                    extractor.a(cutSource);
                    if (cutExtractor != null) {
                        try {
                            cutExtractor.readHeader(input);
                        } catch (InterruptedException e){
                            reset();
                            throw e;
                        }
                        // The header must be read first, because the offset for this source's name
                        // comes from it.
                        offsetUs = cutExtractor.getOffsetUs(cutSource.getName());
                    } else {
                        cutSource.setSampleFactory(new CutSampleSource.SampleFactory() {
                            @Override
                            public CutSampleSource.SampleHolder create(long timeUs, int flags, int offset, int length, byte[] encryptionKeyId) {
                                return new CutSampleSource.SampleHolder(timeUs, flags | 0x8000000, offset, length, encryptionKeyId);
                            }
                        });
                        try {
                            extractor.a(input, new com.google.android.exoplayer.extractor.g());
                        } catch (InterruptedException e){
                            reset();
                            throw e;
                        }
                    }
                    prepared = true;

                    Logger.debug(TimelineSampleSource.TAG, String.format(Locale.US, "%s Prepared vidOffset %d", this, offsetUs));
                }
            } catch (FileDataSource.FileDataSourceException e){
                Logger.warning(TimelineSampleSource.TAG, "Media File Not Found %s", uri.getPath());
                throw e;
            }
        }

        /**
         * input spans from byte 0 to the length that dataSource.a returns for this uri.
         */
        private void openInput() throws AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException,
                FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
            f dataSpec = new f(uri);
            long length = dataSource.a(dataSpec);
            input = new com.google.android.exoplayer.extractor.b_2(dataSource, 0, length);
        }

        /**
         * Replaces a CutExtractor with a new one so header state from the aborted read is
         * discarded, calls dataSource.a() as closeSources does, and clears prepared.
         */
        private void reset() throws AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException,
                FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException {
            if (extractor instanceof CutExtractor){
                extractor = cutExtractor = new CutExtractor();
            }
            dataSource.a();
            offsetUs = 0;
            prepared = false;
        }

        public synchronized void seekTo(final CutPosition cut) throws IOException, InterruptedException {
            // The cut's file position is shifted into file time before the seek map converts it to
            // bytes. For example, offsetUs 40,000 and filePosition 1,000,000 give 1,040,000.
            long bytePosition = cutSource.seekMap.a(addOffset(cut.filePosition));
            lastCutEndUs = cut.getEndUs();
            Logger.debug(TimelineSampleSource.TAG, "Seeking %s to %d at %d bytes", cutSource.seekMap.getClass(), addOffset(cut.filePosition), bytePosition);
            // The previous input is released before a new one is built, because openInput calls
            // dataSource.a again for the same uri.
            if (input != null) {
                dataSource.a();
            }
            openInput();
            try {
                // Skips from the new input's position up to the computed byte position.
                input.a((int)(bytePosition - input.b()));
            }catch (InterruptedException e){
                reset();
                throw e;
            }
            if (extractor instanceof com.google.android.exoplayer.extractor.a.c_2) {
                extractor.a();
            }
        }

        /**
         * Installs a sample factory bound to this cut and then runs the extractor once. The
         * factory maps each file time to timeline time and marks the last sample of the cut. The
         * return value is the extractor result, or 10 when the cut source reports the cut ended.
         */
        public synchronized int read(final CutPosition cut) throws IOException, InterruptedException {
            //do the read
            if (cutSource.isVideo()) {
                cutSource.setSampleFactory(new CutSampleSource.SampleFactory() {
                    @Override
                    public CutSampleSource.SampleHolder create(long timeUs, int flags, int offset, int length, byte[] encryptionKeyId) {
                        // Mapping starts from offset-free time so that it matches the cut's own
                        // positions.
                        timeUs = removeOffset(timeUs);
                        long newpts = timeline.getVideoTrack().mapTimeUs(cut.cut, timeUs);
                        // A negative mapped time means the sample lies outside the cut. It is
                        // flagged with 0x8000000 and given a gap time that continues from the last
                        // time emitted, or from lastCutEndUs if nothing has been emitted yet.
                        if (newpts < 0) {
                            flags = flags | 0x8000000;
                            if (!videoGap) {
                                videoGapStartUs = timeUs;
                            }
                            long lastUs = cutSource.getLastTimeUs();
                            lastUs = lastUs != Long.MIN_VALUE ? lastUs : lastCutEndUs;
                            newpts = timeline.getVideoTrack().mapGapTimeUs(lastUs, videoGapStartUs, timeUs);
                            videoGap = true;
                        } else {
                            videoGap = false;
                        }
                        CutSampleSource.SampleHolder sample = new CutSampleSource.SampleHolder(newpts, flags, offset, length, encryptionKeyId);
                        if (cut.cut.isAtEnd(timeUs)){
                            sample.cutEnd = true;
                        }
                        return sample;
                    }
                });
            } else {
                cutSource.setSampleFactory(new CutSampleSource.SampleFactory() {
                    @Override
                    public CutSampleSource.SampleHolder create(long timeUs, int flags, int offset, int length, byte[] encryptionKeyId) {
                        timeUs = removeOffset(timeUs);
                        long newpts = timeline.getAudioTrack().mapTimeUs(cut.cut, timeUs);
                        if (newpts < 0) {
                            flags = flags | 0x8000000;
                            if (!audioGap) {
                                audioGapStartUs = timeUs;
                            }
                            long lastUs = cutSource.getLastTimeUs();
                            lastUs = lastUs != Long.MIN_VALUE ? lastUs : lastCutEndUs;
                            // Audio gap samples are packed just after the last time. For example,
                            // with lastUs 1,000,000, a gap starting at 5,000,000 and timeUs
                            // 5,040,000, the result is 2 + 1,000,000 + 40,000 / 2000 = 1,000,022.
                            newpts = 2 + lastUs + ((timeUs - audioGapStartUs) / 2000);
                            audioGap = true;
                        } else {
                            audioGap = false;
                        }
                            // The holder carries the mapped time rather than the file time, and
                            // cutEnd is set when the unmapped time is at the cut's end.
                            CutSampleSource.SampleHolder sample = new CutSampleSource.SampleHolder(newpts, flags, offset, length, encryptionKeyId);
                            if (cut.cut.isAtEnd(timeUs)) {
                                sample.cutEnd = true;
                            }
                        return sample;
                    }
                });
            }
            com.google.android.exoplayer.extractor.g extractorInput = new com.google.android.exoplayer.extractor.g();
            int result = extractor.a(input, extractorInput);
            //10 tells the loadables that the cut is finished
            if (cutSource.isCutEnded()) {
                return 10;
            } else {
                return result;
            }
        }

        private long addOffset(long timeUs) {
            return offsetUs + timeUs;
        }

        private long removeOffset(long timeUs){
            return timeUs - offsetUs;
        }

        @Override
        public String toString(){
            return String.format("EH:%s", this.uri.getLastPathSegment());
        }
    }

    /**
     * Returns true when any compared field differs, when the list f differs in size or content, or
     * when last.d is larger than f.d. A larger f.d alone does not count as a difference. Both
     * arguments must be non-null.
     */
    private static boolean formatsDiffer(final n f, final n last){
        return !(f.g == last.g
                && f.c == last.c
                && f.h == last.h
                && f.i == last.i
                && f.l == last.l
                && f.m == last.m
                && f.j == last.j
                && f.k == last.k
                && f.n == last.n
                && f.o == last.o
                && s.a(f.a, last.a)
                && s.a(f.p, last.p)
                && s.a(f.b, last.b)
                && f.f.size() == last.f.size()
                && !(last.d > f.d)
                && !formatsContentDiffer(f, last));
    }

    /**
     * Indexes both lists by f's size, which is safe only because formatsDiffer checks that the
     * sizes match before calling this.
     */
    private static boolean formatsContentDiffer(n f, n last){
        for (int i=0;i<f.f.size(); i++){
            if (!Arrays.equals(f.f.get(i), last.f.get(i))){
                return true;
            }
        }
        return false;
    }


    /**
     * Loader task that walks the given audio cut track from positionUs, switching TrackSource at
     * each cut end and recording a format entry whenever the format changes. Cancellation is a
     * volatile flag set by b() and checked once per loop pass.
     */
    private static class AudioLoadable implements Loader.c_2 {

        private final Extractors extractors;
        private final com.google.android.exoplayer.upstream.b_2 allocator;
        private volatile boolean canceled;
        private final int bufferSize;
        private final CutTrack cutTrack;
        /**
         * Volatile because d() updates it on the load thread while the outer class reads it for
         * its buffered-position result.
         */
        private volatile long positionUs;
        private final Map<Long,n> formats;
        private n format = null;

        public AudioLoadable(Extractors extractors, CutTrack cutTrack, com.google.android.exoplayer.upstream.b_2 allocator,
                             int bufferSize, long positionUs, Map<Long, n> formats) {
            this.extractors = extractors;
            this.allocator = com.google.android.exoplayer.util.b_2.a(allocator);
            this.bufferSize = bufferSize;
            this.cutTrack = cutTrack;
            this.positionUs = positionUs;
            this.formats = formats;
        }

        public long getPositionUs() {
            return positionUs;
        }

        @Override
        public void b() {
            canceled = true;
        }

        @Override
        public boolean c() {
            return canceled;
        }

        @Override
        public void d() throws IOException, InterruptedException {
            Logger.debug(TimelineSampleSource.TAG, "Started Audio Load thread @ %d",positionUs );
            // With no cut at the start position, d() returns at once without setting endOfStream,
            // so nothing is queued.
            CutPosition cut = cutTrack.getCutAt(positionUs);
            if (cut == null){
                Logger.debug(TimelineSampleSource.TAG, "Audio initial cut null, exiting");
                return;
            }
            TrackSource source = extractors.getForCut(cut);
            source.prepare();
            source.seekTo(cut);
            format = source.cutSource.getFormat();

            int result = 0;
            boolean firstTime = true;
            try {
            // Result 0 or 1 means keep reading the current cut. Result 10 or -1 moves on to the
            // next cut. Any other value ends the loop.
            while (result == 0 && !canceled) {
                // allocator.b is called with the buffer size before every read.
                allocator.b(bufferSize);
                result = source.read(cut);
                positionUs = source.cutSource.getLastTimeUs();
                //add format
                if (firstTime){
                    long timeUs = source.cutSource.getFirstTimeUs();
                    formats.put(timeUs, format);
                    firstTime = false;
                    Logger.debug(TimelineSampleSource.TAG, "Adding format change @ %d of %s", timeUs, format);
                }
                // At the last cut the result stays -1, which ends the loop and lets the Loader
                // report completion.
                if (result == 10 || result == -1){//load new extractor
                    Cut nextCut = cutTrack.getNextCut(cut.cut);
                    if (nextCut != null) {
                        cut = CutPosition.from(nextCut);
                        source = extractors.getForCut(cut);
                        source.prepare();
                        source.seekTo(cut);
                        n newFormat = source.cutSource.getFormat();
                        // An unchanged format is not recorded again, so the read method sends no
                        // redundant format entry between cuts.
                        if (formatsDiffer(newFormat, format)){
                            format = newFormat;
                            firstTime = true;
                        }
                        result = 0;
                    }
                    else {
                        Logger.debug(TimelineSampleSource.TAG, "Audio END_OF_STREAM at cut %d", cut.cut.getIndex());
                        result = -1;
                    }
                }
                else if (result == 1){
                    result = 0;
                }
            }
            } catch (InterruptedException e) {
                source.reset();
                throw e;
            }

            Logger.debug(TimelineSampleSource.TAG, "Exiting Audio Load thread; canceled: %b", canceled);
        }
    }

    /**
     * Same cut walk as AudioLoadable, but it takes cuts from the timeline's video track on each
     * lookup rather than from a fixed cut track. Its interrupt handling sits inside the loop.
     */
    private static class VideoLoadable implements Loader.c_2 {

        private final Extractors extractors;
        private final com.google.android.exoplayer.upstream.b_2 allocator;
        private final Timeline timeline;

        private volatile boolean canceled;

        private final int bufferSize;
        private volatile long positionUs;
        private final Map<Long,n> formats;
        private n format = null;

        public VideoLoadable(Extractors extractors, Timeline timeline, com.google.android.exoplayer.upstream.b_2 allocator,
                             int bufferSize, long positionUs, Map<Long, n> formats) {
            this.extractors = extractors;
            this.allocator = com.google.android.exoplayer.util.b_2.a(allocator);
            this.bufferSize = bufferSize;
            this.timeline = timeline;
            this.positionUs = positionUs;
            this.formats = formats;
        }

        public long getPositionUs() {
            return positionUs;
        }

        @Override
        public void b() {
            canceled = true;
        }

        @Override
        public boolean c() {
            return canceled;
        }

        @Override
        public void d() throws IOException, InterruptedException {
            Logger.debug(TimelineSampleSource.TAG, "Started Video Load thread @ %d", positionUs);
            // Without a cut at this position the thread exits at once, and the video read method
            // keeps returning -2.
            CutPosition cut = timeline.getVideoTrack().getCutAt(positionUs);
            if (cut == null) {
                Logger.debug(TimelineSampleSource.TAG, "Video initial cut null, exiting");
                return;
            }
            TrackSource source = extractors.getForCut(cut);
            source.prepare();
            source.seekTo(cut);
            format = source.cutSource.getFormat();

            int result = 0;
            boolean firstTime = true;
            while (result == 0 && !canceled) {
                try {
                    allocator.b(bufferSize);
                    result = source.read(cut);
                    positionUs = source.cutSource.getLastTimeUs();
                    //add format
                    if (firstTime) {
                        long timeUs = source.cutSource.getFirstTimeUs();
                        formats.put(timeUs, format);
                        firstTime = false;
                        Logger.debug(TimelineSampleSource.TAG, "Adding format change @ %d of %s", timeUs, format);
                    }

                    // Result 10 or -1 moves to the next video cut. When no next cut exists, -1 is
                    // kept and the loop ends.
                    if (result == 10 || result == -1) {//load new extractor
                        Cut nextCut = timeline.getVideoTrack().getNextCut(cut.cut);
                        if (nextCut != null) {
                            cut = CutPosition.from(nextCut);
                            source = extractors.getForCut(cut);
                            source.prepare();
                            source.seekTo(cut);
                            n newFormat = source.cutSource.getFormat();
                            if (formatsDiffer(newFormat, format)) {
                                format = newFormat;
                                firstTime = true;
                            }
                            result = 0;
                        } else {
                            Logger.debug(TimelineSampleSource.TAG, "Video END_OF_STREAM at cut %d", cut.cut.getIndex());
                            result = -1;
                        }
                    } else if (result == 1) {
                        result = 0;
                    }
                } catch (InterruptedException e) {
                    source.reset();
                    throw e;
                }

            }

            Logger.debug(TimelineSampleSource.TAG, "Exiting Video Load thread; canceled: %b", canceled);
        }
    }
}
