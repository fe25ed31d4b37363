// Stand-in for ExoPlayer 2.5 (not served here): picks the source for the Uri's scheme: files
// (file: or no scheme; file:///android_asset/ is an asset), asset: and http(s):.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public final class DefaultDataSource implements DataSource {

  private final Context context;
  private final String userAgent;
  private DataSource dataSource;

  public DefaultDataSource(Context context, String userAgent) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext()
        : context;
    this.userAgent = userAgent;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    String scheme = dataSpec.uri.getScheme();
    String path = dataSpec.uri.getPath();
    if (scheme == null || "file".equals(scheme)) {
      dataSource = path != null && path.startsWith("/android_asset/")
          ? new AssetDataSource(context) : new FileDataSource();
    } else if ("asset".equals(scheme)) {
      dataSource = new AssetDataSource(context);
    } else if ("http".equals(scheme) || "https".equals(scheme)) {
      dataSource = new DefaultHttpDataSource(userAgent);
    } else {
      // Any other scheme, content: among them, fails here, while ExoPlayer's DefaultDataSource has
      // a content source and passes unknown schemes to its HTTP source.
      throw new IOException("Unsupported Uri scheme: " + scheme);
    }
    return dataSource.open(dataSpec);
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    return dataSource.read(buffer, offset, readLength);
  }

  @Override
  public Uri getUri() {
    return dataSource == null ? null : dataSource.getUri();
  }

  @Override
  public void close() throws IOException {
    if (dataSource != null) {
      try {
        dataSource.close();
      } finally {
        dataSource = null;
      }
    }
  }
}
