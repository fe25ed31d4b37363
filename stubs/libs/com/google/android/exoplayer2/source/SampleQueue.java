// Stand-in for ExoPlayer 2.5 (not served here): a queue of samples written by an extractor on the
// loading thread and read by a renderer. Samples are kept as plain byte arrays; the Allocator is
// only held.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.Allocator;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The encryptionKey given to sampleMetadata is dropped, so an encrypted sample reaches the
 * renderer with no key, unlike ExoPlayer's queue, which keeps each sample's key with its metadata.
 * ExoPlayer's queue also writes sample data straight into allocations from the Allocator. This one
 * instead gathers the data in one growing buffer, and sampleMetadata copies each sample out of it
 * into an array of its own.
 */
public final class SampleQueue implements TrackOutput {

  /** Told when the format written to the queue changes (on the writing thread). */
  public interface UpstreamFormatChangedListener {
    void onUpstreamFormatChanged(Format format);
  }

  private static final class Sample {
    final long timeUs;
    final int flags;
    final byte[] data;
    final Format format;

    Sample(long timeUs, int flags, byte[] data, Format format) {
      this.timeUs = timeUs;
      this.flags = flags;
      this.data = data;
      this.format = format;
    }
  }

  private final Allocator allocator;
  private final ArrayList<Sample> samples = new ArrayList<>();
  private int absoluteFirstIndex;
  private int readPosition;
  private long largestQueuedTimestampUs = Long.MIN_VALUE;
  private Format upstreamFormat;
  private Format downstreamFormat;
  private UpstreamFormatChangedListener upstreamFormatChangeListener;
  // Sample data written but not yet committed by sampleMetadata.
  private byte[] pendingData = new byte[0];
  private int pendingLength;

  public SampleQueue(Allocator allocator) {
    this.allocator = allocator;
  }

  public void reset() {
    reset(true);
  }

  /** Drops every sample; also forgets the upstream format when asked to. */
  public synchronized void reset(boolean resetUpstreamFormat) {
    absoluteFirstIndex += samples.size();
    samples.clear();
    readPosition = 0;
    pendingLength = 0;
    largestQueuedTimestampUs = Long.MIN_VALUE;
    if (resetUpstreamFormat) {
      upstreamFormat = null;
    }
  }

  public void setUpstreamFormatChangeListener(UpstreamFormatChangedListener listener) {
    upstreamFormatChangeListener = listener;
  }

  public synchronized int getWriteIndex() {
    return absoluteFirstIndex + samples.size();
  }

  public synchronized boolean hasNextSample() {
    return readPosition < samples.size();
  }

  public synchronized Format getUpstreamFormat() {
    return upstreamFormat;
  }

  /** The largest timestamp queued so far, or Long.MIN_VALUE. */
  public synchronized long getLargestQueuedTimestampUs() {
    return largestQueuedTimestampUs;
  }

  /**
   * Discards samples before timeUs (up to the last keyframe at or before it if toKeyframe), never
   * past the read position if stopAtReadPosition.
   */
  public synchronized void discardTo(long timeUs, boolean toKeyframe,
      boolean stopAtReadPosition) {
    int count = 0;
    for (int i = 0; i < samples.size(); i++) {
      Sample sample = samples.get(i);
      if (sample.timeUs > timeUs) {
        break;
      }
      if (!toKeyframe || (sample.flags & C.BUFFER_FLAG_KEY_FRAME) != 0) {
        count = i;
      }
    }
    if (stopAtReadPosition) {
      count = Math.min(count, readPosition);
    }
    discard(count);
  }

  public synchronized void discardToEnd() {
    discard(samples.size());
  }

  /**
   * Moves the read position to the last sample at or before timeUs (a keyframe if toKeyframe).
   * Returns false, leaving the position, if there is none or timeUs lies beyond the queue and
   * allowTimeBeyondBuffer is false.
   */
  public synchronized boolean advanceTo(long timeUs, boolean toKeyframe,
      boolean allowTimeBeyondBuffer) {
    if (readPosition >= samples.size() || timeUs < samples.get(readPosition).timeUs
        || (timeUs > largestQueuedTimestampUs && !allowTimeBeyondBuffer)) {
      return false;
    }
    int target = -1;
    for (int i = readPosition; i < samples.size() && samples.get(i).timeUs <= timeUs; i++) {
      if (!toKeyframe || (samples.get(i).flags & C.BUFFER_FLAG_KEY_FRAME) != 0) {
        target = i;
      }
    }
    if (target == -1) {
      return false;
    }
    readPosition = target;
    return true;
  }

  public synchronized void advanceToEnd() {
    readPosition = samples.size();
  }

  /**
   * Reads a format (when required or changed) or the next sample. At the end of the queue it
   * reads an end-of-stream buffer if loading has finished. Samples before decodeOnlyUntilUs are
   * flagged decode-only.
   */
  public synchronized int read(FormatHolder formatHolder, DecoderInputBuffer buffer,
      boolean formatRequired, boolean loadingFinished, long decodeOnlyUntilUs) {
    if (readPosition >= samples.size()) {
      if (loadingFinished) {
        buffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM);
        return C.RESULT_BUFFER_READ;
      }
      if (upstreamFormat != null && (formatRequired || upstreamFormat != downstreamFormat)) {
        formatHolder.format = downstreamFormat = upstreamFormat;
        return C.RESULT_FORMAT_READ;
      }
      return C.RESULT_NOTHING_READ;
    }
    Sample sample = samples.get(readPosition);
    if (formatRequired || sample.format != downstreamFormat) {
      formatHolder.format = downstreamFormat = sample.format;
      return C.RESULT_FORMAT_READ;
    }
    buffer.setFlags(sample.flags);
    if (sample.timeUs < decodeOnlyUntilUs) {
      buffer.addFlag(C.BUFFER_FLAG_DECODE_ONLY);
    }
    buffer.timeUs = sample.timeUs;
    if (!buffer.isFlagsOnly()) {
      buffer.ensureSpaceForWrite(sample.data.length);
      buffer.data.put(sample.data);
    }
    readPosition++;
    return C.RESULT_BUFFER_READ;
  }

  // TrackOutput, called on the loading thread.

  @Override
  public void format(Format format) {
    boolean changed;
    synchronized (this) {
      changed = format != null && !format.equals(upstreamFormat);
      upstreamFormat = format;
    }
    if (changed && upstreamFormatChangeListener != null) {
      upstreamFormatChangeListener.onUpstreamFormatChanged(format);
    }
  }

  @Override
  public int sampleData(ExtractorInput input, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException {
    byte[] data = new byte[length];
    int bytesRead = input.read(data, 0, length);
    if (bytesRead == C.RESULT_END_OF_INPUT) {
      if (allowEndOfInput) {
        return C.RESULT_END_OF_INPUT;
      }
      throw new EOFException();
    }
    synchronized (this) {
      if (pendingLength + bytesRead > pendingData.length) {
        pendingData = Arrays.copyOf(pendingData, Math.max(pendingLength + bytesRead,
            pendingData.length * 2));
      }
      System.arraycopy(data, 0, pendingData, pendingLength, bytesRead);
      pendingLength += bytesRead;
    }
    return bytesRead;
  }

  @Override
  public synchronized void sampleMetadata(long timeUs, int flags, int size, int offset,
      byte[] encryptionKey) {
    int start = Math.max(0, pendingLength - offset - size);
    int end = Math.max(start, pendingLength - offset);
    byte[] data = Arrays.copyOfRange(pendingData, start, end);
    // Bytes after the sample belong to the next one.
    System.arraycopy(pendingData, end, pendingData, 0, pendingLength - end);
    pendingLength -= end;
    samples.add(new Sample(timeUs, flags, data, upstreamFormat));
    largestQueuedTimestampUs = Math.max(largestQueuedTimestampUs, timeUs);
  }

  private void discard(int count) {
    samples.subList(0, count).clear();
    absoluteFirstIndex += count;
    readPosition = Math.max(0, readPosition - count);
  }
}
