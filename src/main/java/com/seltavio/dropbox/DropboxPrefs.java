/*
 * Persists Dropbox state in the private "Dropbox" SharedPreferences file: access token, display
 * name and link type. Writes use apply, so disk writes are asynchronous but later reads in the
 * same process see them at once. A missing string reads as null and a missing link type as 0.
 */
package com.seltavio.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

public class DropboxPrefs {
  public DropboxPrefs() {
  }

  public static DropboxPrefs getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("Dropbox", Context.MODE_PRIVATE);
  }

  public String getAccessToken(Context context) {
    return prefs(context).getString("AccessToken", null);
  }

  public void setAccessToken(Context context, String accessToken) {
    prefs(context).edit().putString("AccessToken", accessToken).apply();
  }

  public String getCurrentUser(Context context) {
    return prefs(context).getString("CurrentUser", null);
  }

  public void setCurrentUser(Context context, String user) {
    prefs(context).edit().putString("CurrentUser", user).apply();
  }

  public int getLinkType(Context context) {
    return prefs(context).getInt("LinkType", 0);
  }

  public void setLinkType(Context context, int type) {
    prefs(context).edit().putInt("LinkType", type).apply();
  }

  /**
   * The holder class defers creating the instance until getInstance is first called.
   */
  private static class InstanceHolder {
    public static DropboxPrefs INSTANCE = new DropboxPrefs();
  }

}
