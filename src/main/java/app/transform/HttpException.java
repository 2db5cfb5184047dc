/*
 * Checked IOException for a failed HTTP request that keeps the numeric status code and appends it
 * to the message.
 */
package app.transform;

import java.io.IOException;

/**
 * An Exception relating to failed HTTP network requests.
 */
public final class HttpException extends IOException {

  public final int statusCode;

  public HttpException(int statusCode) {
    this("Http request failed", statusCode);
  }

  public HttpException(String message, int statusCode) {
    this(message, statusCode, null);
  }

  public HttpException(String message, int statusCode, Throwable cause) {
    // A 404 with the default text becomes "Http request failed, status code: 404".
    super(message + ", status code: " + statusCode, cause);
    this.statusCode = statusCode;
  }

}
