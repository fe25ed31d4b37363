// Stand-in for ExoPlayer 2.5 (not served here): a single-file source. It extracts no samples: on a
// thread of its own it checks that an extractor recognises the stream, reads the MP4 header
// (moov: mvhd for the duration, each trak's tkhd/hdlr/stsd for the tracks) and publishes a
// SinglePeriodTimeline with that duration. Load errors are told to the EventListener and thrown
// from maybeThrowSourceInfoRefreshError.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ExoPlayer's class, which publishes an unseekable timeline of unknown duration as soon as
 * prepareSource is called and leaves errors to the period it creates, this one publishes nothing
 * until its probe thread finishes, throws load errors from maybeThrowSourceInfoRefreshError, and
 * throws from createPeriod, so no samples ever flow. The probe sniffs with each extractor in turn,
 * then reopens the source once per top-level box to find moov. releaseSource interrupts the thread
 * and clears the listener, so a result or error arriving after release is dropped.
 * getStandInFormats has no counterpart in the library.
 */
public final class ExtractorMediaSource implements MediaSource {

  public interface EventListener {
    void onLoadError(IOException error);
  }

  private static final int MAX_TOP_LEVEL_BOXES = 64;
  private static final int MAX_MOOV_SIZE = 32 * 1024 * 1024;

  private final Uri uri;
  private final DataSource.Factory dataSourceFactory;
  private final ExtractorsFactory extractorsFactory;
  private final Handler eventHandler;
  private final EventListener eventListener;

  private volatile Listener sourceListener;
  private volatile IOException sourceError;
  private volatile Format[] formats = new Format[0];
  private Thread probeThread;

  public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
      ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
    this.extractorsFactory = extractorsFactory;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  public void prepareSource(ExoPlayer player, boolean isTopLevelSource, final Listener listener) {
    sourceListener = listener;
    sourceError = null;
    probeThread = new Thread("ExtractorMediaSource:Probe") {
      @Override
      public void run() {
        try {
          Timeline timeline = probe();
          if (sourceListener == listener) {
            listener.onSourceInfoRefreshed(timeline, null);
          }
        } catch (final IOException e) {
          if (sourceListener == listener) {
            sourceError = e;
            notifyLoadError(e);
          }
        } catch (InterruptedException e) {
          // Released while probing.
        }
      }
    };
    probeThread.start();
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    IOException error = sourceError;
    if (error != null) {
      throw error;
    }
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
    throw new UnsupportedOperationException("The stand-in extracts no samples");
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
  }

  @Override
  public void releaseSource() {
    sourceListener = null;
    if (probeThread != null) {
      probeThread.interrupt();
      probeThread = null;
    }
  }

  /**
   * Stand-in only: the track formats read from the MP4 header once the timeline is published (the
   * video format carries the tkhd width and height). The stand-in player hands them to renderers.
   */
  public Format[] getStandInFormats() {
    return formats;
  }

  private void notifyLoadError(final IOException error) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onLoadError(error);
        }
      });
    }
  }

  private Timeline probe() throws IOException, InterruptedException {
    DataSource dataSource = dataSourceFactory.createDataSource();
    try {
      long length = dataSource.open(new DataSpec(uri, 0, C.LENGTH_UNSET, null));
      ExtractorInput input = new DefaultExtractorInput(dataSource, 0, length);
      boolean recognised = false;
      for (Extractor extractor : extractorsFactory.createExtractors()) {
        try {
          recognised = extractor.sniff(input);
        } catch (EOFException e) {
          // Too short for this extractor.
        } finally {
          input.resetPeekPosition();
        }
        if (recognised) {
          break;
        }
      }
      if (!recognised) {
        throw new UnrecognizedInputFormatException(
            "None of the available extractors could read the stream.", uri);
      }
    } finally {
      Util.closeQuietly(dataSource);
    }
    byte[] moov = readMoov(dataSource);
    long durationUs = C.TIME_UNSET;
    List<Format> trackFormats = new ArrayList<>();
    if (moov != null) {
      int[] mvhd = findBox(moov, 0, moov.length, "mvhd");
      if (mvhd != null) {
        durationUs = parseMvhdDurationUs(moov, mvhd[0]);
      }
      for (int[] trak = findBox(moov, 0, moov.length, "trak"); trak != null;
          trak = findBox(moov, trak[1], moov.length, "trak")) {
        Format format = parseTrak(moov, trak[0], trak[1]);
        if (format != null) {
          trackFormats.add(format);
        }
      }
    }
    formats = trackFormats.toArray(new Format[0]);
    return new SinglePeriodTimeline(durationUs, durationUs != C.TIME_UNSET);
  }

  /** Walks the top-level boxes, reopening the source at each, and returns moov's payload. */
  private byte[] readMoov(DataSource dataSource) throws IOException, InterruptedException {
    long position = 0;
    byte[] header = new byte[16];
    for (int i = 0; i < MAX_TOP_LEVEL_BOXES; i++) {
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      dataSource.open(new DataSpec(uri, position, C.LENGTH_UNSET, null));
      try {
        if (!readFully(dataSource, header, 0, 8)) {
          return null;
        }
        long size = readUnsignedInt(header, 0);
        int headerSize = 8;
        if (size == 1) {
          if (!readFully(dataSource, header, 8, 8)) {
            return null;
          }
          size = (readUnsignedInt(header, 8) << 32) | readUnsignedInt(header, 12);
          headerSize = 16;
        }
        boolean isMoov = header[4] == 'm' && header[5] == 'o' && header[6] == 'o'
            && header[7] == 'v';
        if (size < headerSize || (isMoov && size - headerSize > MAX_MOOV_SIZE)) {
          return null;
        }
        if (isMoov) {
          byte[] payload = new byte[(int) (size - headerSize)];
          return readFully(dataSource, payload, 0, payload.length) ? payload : null;
        }
        position += size;
      } finally {
        Util.closeQuietly(dataSource);
      }
    }
    return null;
  }

  /** A track's format from its tkhd (size), hdlr (type) and stsd (codec), or null. */
  private static Format parseTrak(byte[] data, int start, int end) {
    int[] tkhd = findBox(data, start, end, "tkhd");
    int[] mdia = findBox(data, start, end, "mdia");
    int[] hdlr = mdia == null ? null : findBox(data, mdia[0], mdia[1], "hdlr");
    if (tkhd == null || hdlr == null || hdlr[0] + 12 > hdlr[1]) {
      return null;
    }
    String handler = new String(data, hdlr[0] + 8, 4);
    String codec = null;
    int[] minf = findBox(data, mdia[0], mdia[1], "minf");
    int[] stbl = minf == null ? null : findBox(data, minf[0], minf[1], "stbl");
    int[] stsd = stbl == null ? null : findBox(data, stbl[0], stbl[1], "stsd");
    if (stsd != null && stsd[0] + 16 <= stsd[1]) {
      codec = new String(data, stsd[0] + 12, 4);
    }
    if ("vide".equals(handler)) {
      // tkhd: version/flags, times, track id and duration, then 52 bytes up to the 16.16 size.
      int sizeOffset = tkhd[0] + (data[tkhd[0]] == 1 ? 36 : 24) + 52;
      int width = sizeOffset + 8 <= tkhd[1] ? (int) (readUnsignedInt(data, sizeOffset) >> 16) : 0;
      int height = sizeOffset + 8 <= tkhd[1]
          ? (int) (readUnsignedInt(data, sizeOffset + 4) >> 16) : 0;
      String mimeType = "avc1".equals(codec) || "avc3".equals(codec) ? MimeTypes.VIDEO_H264
          : "hvc1".equals(codec) || "hev1".equals(codec) ? MimeTypes.VIDEO_H265
          : MimeTypes.VIDEO_UNKNOWN;
      return Format.createVideoContainerFormat(null, MimeTypes.VIDEO_MP4, mimeType, codec,
          Format.NO_VALUE, width, height, Format.NO_VALUE, null, 0);
    } else if ("soun".equals(handler)) {
      String mimeType = "mp4a".equals(codec) ? MimeTypes.AUDIO_AAC : MimeTypes.AUDIO_UNKNOWN;
      return Format.createContainerFormat(null, MimeTypes.AUDIO_MP4, mimeType, codec,
          Format.NO_VALUE, 0, null);
    }
    return null;
  }

  private static long parseMvhdDurationUs(byte[] data, int offset) {
    boolean version1 = data[offset] == 1;
    if (offset + (version1 ? 32 : 20) > data.length) {
      return C.TIME_UNSET;
    }
    long timescale = readUnsignedInt(data, offset + (version1 ? 20 : 12));
    long duration;
    if (version1) {
      duration = (readUnsignedInt(data, offset + 24) << 32) | readUnsignedInt(data, offset + 28);
      if (duration == -1) {
        return C.TIME_UNSET;
      }
    } else {
      duration = readUnsignedInt(data, offset + 16);
      if (duration == 0xFFFFFFFFL) {
        return C.TIME_UNSET;
      }
    }
    if (timescale == 0 || duration < 0) {
      return C.TIME_UNSET;
    }
    return (duration / timescale) * C.MICROS_PER_SECOND
        + (duration % timescale) * C.MICROS_PER_SECOND / timescale;
  }

  /** The first child box of the given type in [start, end): {payloadStart, boxEnd}, or null. */
  private static int[] findBox(byte[] data, int start, int end, String type) {
    int offset = start;
    while (offset + 8 <= end) {
      long size = readUnsignedInt(data, offset);
      int headerSize = 8;
      if (size == 1 && offset + 16 <= end) {
        size = (readUnsignedInt(data, offset + 8) << 32) | readUnsignedInt(data, offset + 12);
        headerSize = 16;
      } else if (size == 0) {
        size = end - offset;
      }
      if (size < headerSize || offset + size > end) {
        return null;
      }
      if (type.equals(new String(data, offset + 4, 4))) {
        return new int[] {offset + headerSize, (int) (offset + size)};
      }
      offset += (int) size;
    }
    return null;
  }

  private static long readUnsignedInt(byte[] data, int offset) {
    return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFFL) << 16)
        | ((data[offset + 2] & 0xFFL) << 8) | (data[offset + 3] & 0xFFL);
  }

  /** Reads length bytes; false if the input ends first. */
  private static boolean readFully(DataSource dataSource, byte[] target, int offset, int length)
      throws IOException {
    int done = 0;
    while (done < length) {
      int read = dataSource.read(target, offset + done, length - done);
      if (read == C.RESULT_END_OF_INPUT) {
        return false;
      }
      done += read;
    }
    return true;
  }
}
