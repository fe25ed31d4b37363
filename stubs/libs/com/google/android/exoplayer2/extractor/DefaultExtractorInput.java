// Stand-in for ExoPlayer 2.5 (not served here): an ExtractorInput over an opened DataSource.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public final class DefaultExtractorInput implements ExtractorInput {

  private final DataSource dataSource;
  private final long streamLength;
  private long position;
  // Bytes peeked but not yet read: peekBuffer[0, peekBufferLength), peeked up to peekBufferPosition.
  private byte[] peekBuffer = new byte[4096];
  private int peekBufferLength;
  private int peekBufferPosition;

  /** {@code position} is where the opened source starts; {@code length} may be C.LENGTH_UNSET. */
  public DefaultExtractorInput(DataSource dataSource, long position, long length) {
    this.dataSource = dataSource;
    this.position = position;
    this.streamLength = length;
  }

  @Override
  public int read(byte[] target, int offset, int length) throws IOException, InterruptedException {
    int bytesRead = readFromPeekBuffer(target, offset, length);
    if (bytesRead == 0) {
      bytesRead = readFromSource(target, offset, length);
      if (bytesRead == C.RESULT_END_OF_INPUT) {
        return C.RESULT_END_OF_INPUT;
      }
    }
    position += bytesRead;
    return bytesRead;
  }

  /**
   * Only the throwing form exists here: reaching the end of input before length bytes always
   * throws EOFException, whereas ExoPlayer's class also offers an allowEndOfInput form that
   * returns false if no byte was read.
   */
  @Override
  public void readFully(byte[] target, int offset, int length)
      throws IOException, InterruptedException {
    int done = 0;
    while (done < length) {
      int bytesRead = read(target, offset + done, length - done);
      if (bytesRead == C.RESULT_END_OF_INPUT) {
        throw new EOFException();
      }
      done += bytesRead;
    }
  }

  /**
   * Allocates a new array as long as the skip, whereas ExoPlayer's class skips through a small
   * reused scratch buffer.
   */
  @Override
  public void skipFully(int length) throws IOException, InterruptedException {
    readFully(new byte[length], 0, length);
  }

  @Override
  public void peekFully(byte[] target, int offset, int length)
      throws IOException, InterruptedException {
    int end = peekBufferPosition + length;
    if (end > peekBuffer.length) {
      peekBuffer = Arrays.copyOf(peekBuffer, Math.max(end, peekBuffer.length * 2));
    }
    while (peekBufferLength < end) {
      int bytesRead = readFromSource(peekBuffer, peekBufferLength, end - peekBufferLength);
      if (bytesRead == C.RESULT_END_OF_INPUT) {
        throw new EOFException();
      }
      peekBufferLength += bytesRead;
    }
    System.arraycopy(peekBuffer, peekBufferPosition, target, offset, length);
    peekBufferPosition = end;
  }

  @Override
  public void resetPeekPosition() {
    peekBufferPosition = 0;
  }

  @Override
  public long getPeekPosition() {
    return position + peekBufferPosition;
  }

  @Override
  public long getPosition() {
    return position;
  }

  @Override
  public long getLength() {
    return streamLength;
  }

  private int readFromPeekBuffer(byte[] target, int offset, int length) {
    int count = Math.min(peekBufferLength, length);
    if (count == 0) {
      return 0;
    }
    System.arraycopy(peekBuffer, 0, target, offset, count);
    peekBufferLength -= count;
    peekBufferPosition = Math.max(0, peekBufferPosition - count);
    System.arraycopy(peekBuffer, count, peekBuffer, 0, peekBufferLength);
    return count;
  }

  private int readFromSource(byte[] target, int offset, int length)
      throws IOException, InterruptedException {
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }
    return dataSource.read(target, offset, length);
  }
}
