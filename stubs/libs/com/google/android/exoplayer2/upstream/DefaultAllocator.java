// Stand-in for ExoPlayer 2.5 (not served here): an Allocator of fixed-size allocations.
package com.google.android.exoplayer2.upstream;

/**
 * This class allocates nothing, unlike ExoPlayer's allocator, and never reads trimOnReset.
 */
public final class DefaultAllocator implements Allocator {

  private final boolean trimOnReset;
  private final int individualAllocationSize;

  public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    this.trimOnReset = trimOnReset;
    this.individualAllocationSize = individualAllocationSize;
  }

  @Override
  public int getIndividualAllocationLength() {
    return individualAllocationSize;
  }
}
