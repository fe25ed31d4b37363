package com.norlato.network;

import java.util.HashMap;
import java.util.Map;

/** Contains the information returned from a network response. */
public final class NetworkResponse {

  /**
   * Package-private: only this package builds and fills responses. Headers start empty, not null.
   */
  NetworkResponse() {
    headers = new HashMap<>();
  }

  /**
   * Stays 0 until set, and isSuccessful reports 0 as false.
   */
  private int statusCode;
  private Map<String, String> headers;
  private ResponseBody body;
  private String statusMessage;

  /**
   * @return The HTTP status code of the response.
   */
  public int getStatusCode() {
    return statusCode;
  }

  /**
   * @param statusCode The HTTP status code of the response.
   */
  void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * @return The headers returned with the HTTP response.
   */
  public Map<String, String> getHeaders() {
    // Returns the stored map itself, so a caller's changes show up in this response.
    return headers;
  }

  /**
   * @param headers The headers returned with the HTTP response.
   */
  void setHeaders(Map<String, String> headers) {
    // Null is replaced with an empty map, so getHeaders never returns null.
    this.headers = headers == null ? new HashMap<String, String>() : headers;
  }

  /**
   * @return The body returned with the HTTP response.
   */
  public ResponseBody getBody() {
    return body;
  }

  /**
   * @param body The body associated with the HTTP response.
   */
  void setBody(ResponseBody body) {
    this.body = body;
  }

  /**
   * Checks if the request was successful by checking the status code of the response.
   *
   * @return TRUE if the response's status code was in a successful range (e.g. 200- 299), FALSE if not.
   */
  public boolean isSuccessful() {
    // 3xx counts as unsuccessful. For example, 204 gives true, while 304 and 199 give false.
    return statusCode >= 200 && statusCode < 300;
  }

  /** @return The returned status message associated with the request, if any, otherwise null. */
  public String getStatusMessage() {
    return statusMessage;
  }

  /** @param statusMessage The returned status message for the request, null if no status message available. */
  void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }
}
