/*
 * Exception with a numeric code, such as the 10001 or 10002 that DropboxManager sets, stored
 * alongside the message.
 */
package com.seltavio.dropbox;

public class DropboxError extends Exception {
  private int errorCode;

  public DropboxError() {
    super();
  }

  public DropboxError(String message, int errorCode) {
    super(message);
    setErrorCode(errorCode);
  }

  public void setErrorCode(int code) {
    this.errorCode = code;
  }

}
