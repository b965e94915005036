/*
 * Outcomes DropboxManager reports on its handler's thread; each failure carries a DropboxError
 * with a numeric code.
 */
package com.seltavio.dropbox;

public interface DropboxCallback {
  void onLinked(int linkType);

  void onLinkFailed(int linkType, DropboxError error);

  void onUploadSuccess();

  void onUploadFailed(DropboxError error);

  void onDownloadSuccess();

  void onDownloadFailed(DropboxError error);
}
