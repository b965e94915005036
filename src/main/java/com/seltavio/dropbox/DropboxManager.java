/*
 * Links a Dropbox account through OAuth and uploads or downloads one named file at the root path.
 * The access token, the user's display name and the link type are kept in DropboxPrefs, and a
 * non-empty token is what counts as linked. The link flow is startLink, then the SDK's auth
 * screen, then checkAuthResult, which stores the token, builds the client and fetches the user's
 * name. Network calls run on new threads and report back through ResultHandler with codes 0–5,
 * which it maps onto DropboxCallback methods.
 */
package com.seltavio.dropbox;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class DropboxManager {
  /**
   * Bound to the Looper of the thread that constructs the manager, so listener callbacks run on
   * that thread.
   */
  private final ResultHandler handler = new ResultHandler(this);
  private Context context;
  private DropboxCallback listener;
  private String appKey;
  /**
   * Null until a token exists: created in the constructor when a token is already saved, or in
   * completeLink after auth.
   */
  private DropboxClientWrapper dropboxClient;
  /**
   * Cached link type; 0 means unset, and getLinkType then falls back to prefs.
   */
  private int linkType;

  public DropboxManager(Context context, final String appKey) {
    this.context = context;
    this.appKey = appKey;

    Log.d("DropboxManager", "init dropbox sync manager");
    // Rebuilds the client on later launches from a token saved earlier.
    if (isLinked()) {
      createClient();
    }
  }

  private void createClient() {
    Log.d("DropboxManager", "init dropbox whith access token");
    dropboxClient = new DropboxClientWrapper(context, DropboxPrefs.getInstance().getAccessToken(context));
  }

  public void setListener(DropboxCallback listener) {
    this.listener = listener;
  }

  /**
   * The type is saved to prefs before auth so it outlives this object while the SDK's auth screen
   * is shown. With a token already saved, auth is skipped and only the user name is refreshed,
   * which still ends in onLinked or onLinkFailed.
   */
  public void startLink(int type) {
    linkType = type;
    DropboxPrefs.getInstance().setLinkType(context, type);
    Log.d("DropboxManager", "Start dropbox oauth");
    if (TextUtils.isEmpty(DropboxPrefs.getInstance().getAccessToken(context))) {
      Auth.startOAuth2Authentication(context, appKey);
    } else {
      fetchCurrentUser();
    }
  }

  public int getLinkType() {
    // A zero field is refilled from prefs on each call; a nonzero one is returned as cached.
    if (linkType == 0) {
      linkType = DropboxPrefs.getInstance().getLinkType(context);
    }
    return linkType;
  }

  /**
   * Clears only the stored value; the cached field keeps whatever it held.
   */
  public void resetLinkType() {
    DropboxPrefs.getInstance().setLinkType(context, 0);
  }

  public void unlink() {
    Log.d("DropboxManager", "Unlink dropbox account");
    DropboxPrefs prefs = DropboxPrefs.getInstance();
    // Empty strings instead of removal still read as unlinked, because hasAccessToken uses
    // TextUtils.isEmpty.
    prefs.setAccessToken(context, "");
    prefs.setCurrentUser(context, "");
    DropboxPrefs.getInstance().setLinkType(context, 0);
    // The SDK holds the last link's result; dropped so that checkAuthResult doesn't store it again.
    AuthActivity.result = null;
  }

  public boolean isLinked() {
    return hasAccessToken();
  }

  public boolean hasAccessToken() {
    return !TextUtils.isEmpty(DropboxPrefs.getInstance().getAccessToken(context));
  }

  public String getCurrentUser() {
    return DropboxPrefs.getInstance().getCurrentUser(context);
  }

  /**
   * Reads the token the SDK's auth screen left behind. Once a token is saved, this returns at
   * once. When Auth.getOAuth2Token gives null, failure code 10001 is reported synchronously on the
   * calling thread, not through the handler.
   */
  public void checkAuthResult() {
    if (hasAccessToken()) return;
    Log.d("DropboxManager", "Check dropbox auth result");
    String accessToken = Auth.getOAuth2Token();
    if (accessToken != null) {
      Log.d("DropboxManager", "Get access token");
      DropboxPrefs.getInstance().setAccessToken(context, accessToken);
      completeLink();
    } else {
      if (listener != null) {
        Log.d("DropboxManager", "dropbox auth failed");
        listener.onLinkFailed(linkType, new DropboxError("Get access token failed.", 10001));
      }
    }
  }

  private void completeLink() {
    // The client is created before fetchCurrentUser, whose thread uses it.
    createClient();
    fetchCurrentUser();
  }


  /**
   * Posts 0 on success, or 1 with code 10002 and the exception text on failure.
   */
  private void fetchCurrentUser() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Log.d("DropboxManager", "Get dropbox current user...");
          final FullAccount current = dropboxClient.getUsersRequests().getCurrentAccount();
          // The name is saved before message 0 is posted, so an onLinked handler can already read
          // getCurrentUser.
          DropboxPrefs.getInstance().setCurrentUser(context, current.getName().getDisplayName());
          Log.d("DropboxManager", "link type:" + linkType);
          handler.sendEmptyMessage(0);
          Log.d("DropboxManager", "Get dropbox current user success:" + current.getName().getDisplayName());
        } catch (DbxException e) {
          e.printStackTrace();
          Message msg = Message.obtain();
          msg.what = 1;
          msg.arg1 = 10002;
          msg.obj = e.getMessage();
          handler.sendMessage(msg);

          // A rejected token is wiped so isLinked turns false and the next startLink goes through
          // OAuth again; the failure message is posted first, so the listener may run before the
          // wipe.
          if (e.getMessage().contains("invalid_access_token")) {
            DropboxPrefs.getInstance().setAccessToken(context, "");
            DropboxPrefs.getInstance().setCurrentUser(context, "");
          }

        }
      }
    });
    thread.start();
  }

  /**
   * Writes to "/" + fileName, replacing any existing copy (WriteMode.OVERWRITE). Posts 2 on
   * success, or 3 with code 10011 on a Dropbox or file error. Needs dropboxClient, which exists
   * only after linking.
   */
  public void uploadBackup(final File file, final String fileName) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        Log.d("DropboxManager", "backup file to  dropbox");
        FileInputStream inputStream = null;
        try {
          inputStream = new FileInputStream(file);
          dropboxClient.getFilesRequests().uploadBuilder("/" + fileName)
            .withMode(WriteMode.OVERWRITE)
            .uploadAndFinish(inputStream);
          handler.sendEmptyMessage(2);
          Log.d("DropboxManager", "backup file to  dropbox success.");
        } catch (DbxException | IOException e) {
          e.printStackTrace();
          Message msg = Message.obtain();
          msg.what = 3;
          msg.obj = e.getMessage();
          msg.arg1 = 10011;
          handler.sendMessage(msg);
          Log.d("DropboxManager", "backup file to  dropbox failed");
        } finally {
          // The stream is closed on both paths; errors on close are only logged.
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    });
    thread.start();
  }

  /**
   * Looks up the file's metadata, then downloads that revision into file. Posts 4 on success; a
   * null lookup posts 5 with code 10021. Any other exception, including a failed cast or a missing
   * client, posts 5 with code 10011.
   */
  public void downloadBackup(final File file, final String fileName) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {

        OutputStream out = null;
        try {
          FileMetadata metadata = (FileMetadata) dropboxClient.getFilesRequests().getMetadata("/" + fileName);
          if (metadata == null) {
            Message msg = Message.obtain();
            msg.what = 5;
            msg.obj = "File not exist on dropbox";
            msg.arg1 = 10021;
            handler.sendMessage(msg);
            return;
          }
          // The local file is opened only once the backup is found, so a failed lookup keeps it.
          out = new FileOutputStream(file);
          dropboxClient.getFilesRequests().downloadBuilder("/" + fileName)
            .withRev(metadata.getRev())
            .download(out);
          handler.sendEmptyMessage(4);
        } catch (Exception e) {
          e.printStackTrace();
          Message msg = Message.obtain();
          msg.what = 5;
          msg.obj = e.getMessage();
          msg.arg1 = 10011;
          handler.sendMessage(msg);
        } finally {
          if (out != null) {
            try {
              out.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    });
    thread.start();
  }

  /**
   * A weak reference lets the manager be collected while a worker thread still holds this handler;
   * messages then arriving are dropped.
   */
  private static class ResultHandler extends Handler {
    private WeakReference<DropboxManager> managerRef;

    public ResultHandler(DropboxManager manager) {
      managerRef = new WeakReference<>(manager);
    }

    @Override
    public void handleMessage(Message msg) {
      DropboxManager manager = managerRef.get();
      if (manager == null) {
        return;
      }
      // Codes: 0 linked, 1 link failed, 2 upload done, 3 upload failed, 4 download done, 5
      // download failed. Failure messages carry the text in obj and the error code in arg1.
      switch (msg.what) {
        case 0:
          if (manager.listener != null) {
            manager.listener.onLinked(manager.getLinkType());
          }
          break;
        case 1:
          // A null exception message becomes an empty string.
          String msgText = "";
          if (msg.obj != null) {
            msgText = (String) msg.obj;
            Log.d("DropboxManager", "Dropbox Link failed:" + msg.obj);
          }
          if (manager.listener != null) {
            manager.listener.onLinkFailed(manager.getLinkType(), new DropboxError(msgText, msg.arg1));
          }
          break;
        case 2:
          if (manager.listener != null) {
            manager.listener.onUploadSuccess();
          }
          break;
        case 3:
          msgText = "";
          if (msg.obj != null) {
            msgText = (String) msg.obj;
            Log.d("DropboxManager", "Dropbox Upload failed:" + msg.obj);
          }
          if (manager.listener != null) {
            manager.listener.onUploadFailed(new DropboxError(msgText, msg.arg1));
          }
          break;
        case 4:
          if (manager.listener != null) {
            manager.listener.onDownloadSuccess();
          }
          break;
        case 5:
          msgText = "";
          if (msg.obj != null) {
            msgText = (String) msg.obj;
            Log.d("DropboxManager", "Dropbox Download failed:" + msg.obj);
          }
          if (manager.listener != null) {
            manager.listener.onDownloadFailed(new DropboxError(msgText, msg.arg1));
          }
          break;
      }
      // Runs after every code, upload and download included, clearing the stored link type.
      manager.resetLinkType();
    }
  }

}
