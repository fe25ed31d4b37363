// Stand-in for ExoPlayer 2.5 (not served here): reads an http(s) Uri with a plain
// HttpURLConnection GET (a Range header when reading from a position).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements DataSource {

  public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
  public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;

  private final String userAgent;
  private HttpURLConnection connection;
  private InputStream inputStream;
  private Uri uri;
  private long bytesRemaining;

  public DefaultHttpDataSource(String userAgent) {
    this.userAgent = userAgent;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    uri = dataSpec.uri;
    connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
    connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
    connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
    connection.setInstanceFollowRedirects(true);
    // No "Accept-Encoding: identity" header is set here, unlike ExoPlayer's source, which sends it
    // unless the DataSpec allows gzip.
    connection.setRequestProperty("User-Agent", userAgent);
    if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
      String range = "bytes=" + dataSpec.position + "-";
      if (dataSpec.length != C.LENGTH_UNSET) {
        range += (dataSpec.position + dataSpec.length - 1);
      }
      connection.setRequestProperty("Range", range);
    }
    int responseCode = connection.getResponseCode();
    if (responseCode < 200 || responseCode > 299) {
      closeConnection();
      // This throws a plain IOException, where ExoPlayer throws InvalidResponseCodeException
      // carrying the response code and headers.
      throw new IOException("Response code: " + responseCode + " for " + uri);
    }
    inputStream = connection.getInputStream();
    long contentLength = connection.getContentLengthLong();
    if (responseCode == 200 && dataSpec.position != 0) {
      // The server ignored the Range header: skip to the position.
      long toSkip = dataSpec.position;
      while (toSkip > 0) {
        long skipped = inputStream.skip(toSkip);
        if (skipped <= 0) {
          closeConnection();
          throw new EOFException();
        }
        toSkip -= skipped;
      }
      if (contentLength != -1) {
        contentLength -= dataSpec.position;
      }
    }
    bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
        : (contentLength != -1 ? contentLength : C.LENGTH_UNSET);
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    if (readLength == 0) {
      return 0;
    } else if (bytesRemaining == 0) {
      return C.RESULT_END_OF_INPUT;
    }
    int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength
        : (int) Math.min(bytesRemaining, readLength);
    int bytesRead = inputStream.read(buffer, offset, toRead);
    if (bytesRead == -1) {
      if (bytesRemaining != C.LENGTH_UNSET) {
        throw new EOFException();
      }
      return C.RESULT_END_OF_INPUT;
    }
    if (bytesRemaining != C.LENGTH_UNSET) {
      bytesRemaining -= bytesRead;
    }
    return bytesRead;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void close() throws IOException {
    uri = null;
    closeConnection();
  }

  private void closeConnection() {
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        // Ignored.
      }
      inputStream = null;
    }
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }
}
