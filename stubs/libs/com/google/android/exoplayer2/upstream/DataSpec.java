// Stand-in for ExoPlayer 2.5 (not served here): which bytes of a Uri to read.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class DataSpec {

  public final Uri uri;
  public final long absoluteStreamPosition;
  public final long position;
  public final long length;
  public final String key;

  public DataSpec(Uri uri) {
    this(uri, 0, C.LENGTH_UNSET, null);
  }

  public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
    this.uri = uri;
    this.absoluteStreamPosition = absoluteStreamPosition;
    this.position = absoluteStreamPosition;
    this.length = length;
    this.key = key;
  }

  @Override
  public String toString() {
    return "DataSpec[" + uri + ", " + absoluteStreamPosition + ", " + length + ", " + key + "]";
  }
}
