/*
 * Builds a Dropbox API v2 client from an access token and exposes its files and users request
 * groups. The request config identifies the client by the app's package name and the device's
 * default locale, and sends requests through the SDK's standard HTTP requestor.
 */
package com.seltavio.dropbox;

import android.content.Context;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.users.DbxUserUsersRequests;

import java.util.Locale;

public class DropboxClientWrapper {
  private DbxClientV2 client;

  public DropboxClientWrapper(Context context, String accessToken) {
    // Locale.toString yields forms such as en_US.
    String locale = Locale.getDefault().toString();
    DbxRequestConfig requestConfig = new DbxRequestConfig(
      context.getPackageName(), locale,
      StandardHttpRequestor.INSTANCE);
    client = new DbxClientV2(requestConfig, accessToken, DbxHost.DEFAULT);
  }

  public DbxUserFilesRequests getFilesRequests() {
    if (client != null) {
      return client.files();
    }
    return null;
  }

  public DbxUserUsersRequests getUsersRequests() {
    if (client != null) {
      return client.users();
    }
    return null;
  }
}
