/*
 * Fetches this app's update package from one URL, keeps it only when it is this app's package
 * with a higher version code than the installed one, and hands it to Android's PackageInstaller
 * after the caller's BackupTask has prepared and, right before the hand-over, verified the backup.
 * Every status change is reported to the listener; failures appear in the status as UPDATE_*
 * codes. Network and file work runs on one worker thread, never on the UI thread.
 */
package de.brivavio.trainingsschiessen;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class SafeAppUpdater {
  /** Makes and checks the backup that must exist before the app's package is replaced. */
  public interface BackupTask {
    void prepare() throws Exception;

    void verify() throws Exception;
  }

  /** The largest update package that is downloaded. */
  private static final long MAX_BYTES = 200_000_000L;

  private final Context context;
  private final String url;
  private final File apk;
  private final String action;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private WeakReference<Activity> activity = new WeakReference<>(null);
  private Runnable listener;
  private String state = "idle";
  private String error = "";
  private long availableVersion;
  private String availableName = "";
  private Intent userAction;
  private int sessionId = -1;
  /** Raised by cancel(), so that work started before it drops its result. */
  private int generation;

  public SafeAppUpdater(Context context, String url) {
    this.context = context.getApplicationContext();
    // The setting points the updater at another update server, such as one on this machine.
    this.url = System.getProperty("trainingsschiessen.updateUrl", url);
    apk = new File(this.context.getCacheDir(), "updates/ma.apk");
    action = this.context.getPackageName() + ".UPDATE_INSTALL_STATUS";
    ContextCompat.registerReceiver(this.context, new BroadcastReceiver() {
      @Override
      public void onReceive(Context receiverContext, Intent intent) {
        installerResult(intent);
      }
    }, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  public synchronized void attach(Activity owner) {
    activity = new WeakReference<>(owner);
  }

  public synchronized void detach(Activity owner) {
    if (activity.get() == owner) activity = new WeakReference<>(null);
  }

  public synchronized void setListener(Runnable listener) {
    this.listener = listener;
  }

  public synchronized JSONObject status() {
    JSONObject status = new JSONObject();
    try {
      status.put("state", state);
      status.put("error", error);
      status.put("installedVersion", installedVersion());
      status.put("availableVersion", availableVersion);
      status.put("availableName", availableName);
      status.put("activity", activity.get() != null);
    } catch (JSONException exception) {
      throw new IllegalStateException(exception);
    }
    return status;
  }

  /** Fetches the update unless one is already at hand; force fetches again. */
  public void check(boolean force) {
    final int started;
    synchronized (this) {
      if (!force && ("checking".equals(state) || "available".equals(state))) return;
      started = generation;
    }
    change("checking", "");
    worker.execute(() -> {
      try {
        PackageInfo update = download(started);
        synchronized (this) {
          if (started != generation) return;
          if (update == null) {
            availableVersion = 0;
            availableName = "";
          } else {
            availableVersion = PackageInfoCompat.getLongVersionCode(update);
            availableName = update.versionName == null ? "" : update.versionName;
          }
        }
        change(update == null ? "current" : "available", "");
      } catch (UpdateException exception) {
        fail(started, exception.getMessage());
      } catch (Exception exception) {
        fail(started, "UPDATE_DOWNLOAD");
      }
    });
  }

  /** Takes the step the user must confirm: allowing installs from this app, or the installer's own. */
  public void continueInstall(Activity owner) {
    Intent intent;
    synchronized (this) {
      if ("permission".equals(state) && Build.VERSION.SDK_INT >= 26) {
        intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName()));
      } else if ("confirm".equals(state) && userAction != null) {
        intent = userAction;
      } else {
        throw new IllegalStateException("nothing to continue");
      }
    }
    owner.startActivity(intent);
  }

  public void cancel() {
    int session;
    synchronized (this) {
      generation++;
      session = sessionId;
      sessionId = -1;
      userAction = null;
      availableVersion = 0;
      availableName = "";
    }
    if (session >= 0) {
      try {
        context.getPackageManager().getPackageInstaller().abandonSession(session);
      } catch (RuntimeException ignored) {
        // The session is already gone.
      }
    }
    apk.delete();
    change("idle", "");
  }

  public void install(BackupTask backup) {
    final int started;
    synchronized (this) {
      if (!"available".equals(state) && !"permission".equals(state)) {
        error = "UPDATE_NOT_READY";
        notifyListener();
        return;
      }
      started = generation;
    }
    if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
      change("permission", "");
      return;
    }
    change("installing", "");
    worker.execute(() -> {
      try {
        try {
          backup.prepare();
        } catch (Exception exception) {
          throw new UpdateException("UPDATE_BACKUP_REQUIRED");
        }
        if (newer(apk) == null) throw new UpdateException("UPDATE_PACKAGE_INVALID");
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        int session = installer.createSession(params);
        synchronized (this) {
          if (started != generation) {
            installer.abandonSession(session);
            return;
          }
          sessionId = session;
        }
        try (PackageInstaller.Session open = installer.openSession(session)) {
          try (InputStream input = new FileInputStream(apk);
               OutputStream output = open.openWrite("base.apk", 0, apk.length())) {
            copy(input, output, MAX_BYTES);
            open.fsync(output);
          }
          try {
            backup.verify();
          } catch (Exception exception) {
            open.abandon();
            synchronized (this) {
              sessionId = -1;
            }
            throw new UpdateException("UPDATE_BACKUP_REQUIRED");
          }
          Intent status = new Intent(action).setPackage(context.getPackageName());
          int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
          open.commit(PendingIntent.getBroadcast(context, session, status, flags).getIntentSender());
        }
      } catch (UpdateException exception) {
        fail(started, exception.getMessage());
      } catch (Exception exception) {
        fail(started, "UPDATE_INSTALL");
      }
    });
  }

  /** The installer's answer to the committed session. */
  private void installerResult(Intent intent) {
    int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      synchronized (this) {
        userAction = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      }
      change("confirm", "");
    } else {
      synchronized (this) {
        sessionId = -1;
        userAction = null;
      }
      if (result == PackageInstaller.STATUS_SUCCESS) change("installed", "");
      else change("failed", "UPDATE_INSTALL");
    }
  }

  /** Downloads the package; null when the server has none or none newer than the installed one. */
  private PackageInfo download(int started) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(30_000);
      int code = connection.getResponseCode();
      if (code == HttpURLConnection.HTTP_NOT_FOUND) return null;
      if (code != HttpURLConnection.HTTP_OK) throw new UpdateException("UPDATE_DOWNLOAD");
      if (connection.getContentLengthLong() > MAX_BYTES) throw new UpdateException("UPDATE_PACKAGE_INVALID");
      apk.getParentFile().mkdirs();
      File part = File.createTempFile("download", ".apk", apk.getParentFile());
      try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part)) {
        copy(input, output, MAX_BYTES);
      }
      synchronized (this) {
        if (started != generation) {
          part.delete();
          return null;
        }
      }
      PackageInfo update;
      try {
        update = newer(part);
      } catch (UpdateException exception) {
        part.delete();
        throw exception;
      }
      if (update == null || !part.renameTo(apk)) {
        part.delete();
        apk.delete();
      }
      return update;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The package's info when the file is an APK of this app with a higher version code than the
   * installed one; null when it is this app's but not newer.
   */
  private PackageInfo newer(File file) throws UpdateException {
    PackageInfo update = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
    if (update == null || !context.getPackageName().equals(update.packageName)) {
      throw new UpdateException("UPDATE_PACKAGE_INVALID");
    }
    return PackageInfoCompat.getLongVersionCode(update) > installedVersion() ? update : null;
  }

  private long installedVersion() {
    try {
      return PackageInfoCompat.getLongVersionCode(
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    } catch (Exception exception) {
      return 0;
    }
  }

  private static void copy(InputStream input, OutputStream output, long limit) throws Exception {
    byte[] buffer = new byte[65_536];
    long total = 0;
    int read;
    while ((read = input.read(buffer)) != -1) {
      total += read;
      if (total > limit) throw new UpdateException("UPDATE_PACKAGE_INVALID");
      output.write(buffer, 0, read);
    }
  }

  private void fail(int started, String code) {
    synchronized (this) {
      if (started != generation) return;
    }
    change("failed", code);
  }

  private void change(String newState, String newError) {
    synchronized (this) {
      state = newState;
      error = newError;
    }
    notifyListener();
  }

  private void notifyListener() {
    Runnable current;
    synchronized (this) {
      current = listener;
    }
    if (current != null) current.run();
  }

  private static final class UpdateException extends Exception {
    UpdateException(String code) {
      super(code);
    }
  }
}
