// Stand-in for ExoPlayer 2.5 (not served here): source of sample memory (the stand-in SampleQueue
// keeps its samples in plain arrays, so only the allocation size is exposed).
package com.google.android.exoplayer2.upstream;

/**
 * Nothing can be allocated or released here, unlike ExoPlayer's Allocator.
 */
public interface Allocator {
  int getIndividualAllocationLength();
}
