// Stand-in for ExoPlayer 2.5 (not served here): a sample handed from a SampleStream to a renderer.
package com.google.android.exoplayer2.decoder;

import java.nio.ByteBuffer;

public class DecoderInputBuffer extends Buffer {

  public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
  /**
   * Only the disabled and normal modes exist in this stub; ExoPlayer also offers
   * BUFFER_REPLACEMENT_MODE_DIRECT, which allocates direct buffers.
   */
  public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;

  public ByteBuffer data;
  public long timeUs;

  private final int bufferReplacementMode;

  public DecoderInputBuffer(int bufferReplacementMode) {
    this.bufferReplacementMode = bufferReplacementMode;
  }

  /** Makes room for {@code length} more bytes, replacing {@code data} if the mode allows it. */
  public void ensureSpaceForWrite(int length) {
    if (data == null) {
      data = createReplacementBuffer(length);
      return;
    }
    int position = data.position();
    if (data.capacity() - position >= length) {
      return;
    }
    ByteBuffer newData = createReplacementBuffer(position + length);
    data.flip();
    newData.put(data);
    data = newData;
  }

  public final boolean isFlagsOnly() {
    return data == null && bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DISABLED;
  }

  public final void flip() {
    data.flip();
  }

  @Override
  public void clear() {
    super.clear();
    if (data != null) {
      data.clear();
    }
  }

  private ByteBuffer createReplacementBuffer(int requiredCapacity) {
    if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DISABLED) {
      throw new IllegalStateException("Buffer too small (" + (data == null ? 0 : data.capacity())
          + " < " + requiredCapacity + ")");
    }
    return ByteBuffer.allocate(requiredCapacity);
  }
}
