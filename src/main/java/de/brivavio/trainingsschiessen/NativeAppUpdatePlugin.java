/*
 * Exposes one shared SafeAppUpdater to the web layer as a Capacitor plugin. Each plugin method
 * forwards to the updater and answers with a copy of its current status JSON, and status changes
 * are also pushed as "updateStatus" events. The updater is created once per process and is
 * attached to the current activity on load and resume and detached on pause and destroy.
 * Installing requires two SHA-256 hex digests from the caller, which the BackupTask handed to the
 * updater checks against the stored app state and the backup file.
 */
package de.brivavio.trainingsschiessen;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeAppUpdate")
public final class NativeAppUpdatePlugin extends Plugin {
  private static final String URL = "https://updates.example/updates/ma.apk";
  /**
   * Static so that every plugin instance in the process shares one updater; it is only read or
   * created through core(), under the class lock.
   */
  private static SafeAppUpdater updater;

  /**
   * Creates the updater lazily, using the context of whichever plugin instance calls first; later
   * calls return that same object.
   */
  private SafeAppUpdater core() {
    synchronized (NativeAppUpdatePlugin.class) {
      if (updater == null)
        updater = new SafeAppUpdater(getContext(), URL);
    }
    return updater;
  }

  /**
   * Copies each top-level key of the updater's status JSON into a fresh JSObject, with values as
   * opt() returns them, so callers never hold the updater's own object.
   */
  private JSObject statusValue() {
    JSObject data = new JSObject();
    JSONObject status = core().status();
    Iterator<String> keys = status.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      data.put(key, status.opt(key));
    }
    return data;
  }

  @Override
  public void load() {
    core().attach(getActivity());
    core().setListener(new Runnable() {
      @Override
      public void run() {
        // Runs whenever the updater invokes its listener and pushes a freshly built status
        // snapshot to JavaScript listeners.
        notifyListeners("updateStatus", statusValue());
      }
    });
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    core().attach(getActivity());
  }

  @Override
  protected void handleOnPause() {
    core().detach(getActivity());
    super.handleOnPause();
  }

  @Override
  protected void handleOnDestroy() {
    core().detach(getActivity());
    // Clearing the listener stops the updater from calling notifyListeners on a plugin that is
    // being destroyed.
    core().setListener(null);
    super.handleOnDestroy();
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(statusValue());
  }

  @PluginMethod
  public void check(PluginCall call) {
    // "force" defaults to false when the caller omits it.
    core().check(call.getBoolean("force", false));
    call.resolve(statusValue());
  }

  @PluginMethod
  public void continueInstall(PluginCall call) {
    Activity owner = getActivity();
    if (owner == null) {
      // With no activity there is nothing to continue into, so the call fails with the same code
      // that is used when the updater throws.
      call.reject("UPDATE_ANDROID_ACTION");
      return;
    }
    // continueInstall runs on the UI thread, and the call is resolved or rejected there only after
    // it returns.
    owner.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          core().continueInstall(owner);
          call.resolve(statusValue());
        } catch (Exception exception) {
          call.reject("UPDATE_ANDROID_ACTION");
        }
      }
    });
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    core().cancel();
    call.resolve(statusValue());
  }

  @PluginMethod
  public void install(PluginCall call) {
    String expectedBackup = call.getString("backupSha256", "");
    String expectedState = call.getString("stateSha256", "");
    // Both digests must be exactly 64 lowercase hex characters, the SHA-256 hex form that verify()
    // produces; uppercase input is rejected.
    if (!expectedBackup.matches("[a-f0-9]{64}") || !expectedState.matches("[a-f0-9]{64}")) {
      call.reject("UPDATE_BACKUP_REQUIRED");
      return;
    }
    // Fixed backup location in the app's private files directory; this plugin only checks it, it
    // does not write it.
    File backup = new File(getContext().getFilesDir(), "app-update-snapshot.json");
    core().install(new SafeAppUpdater.BackupTask() {
      @Override
      public void prepare() throws Exception {
        // commit() writes synchronously and reports whether storage succeeded, so even an empty
        // edit surfaces a failed save before the state is hashed.
        if (!getContext().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            .edit().commit()) throw new IllegalStateException("pending save");
        verify();
      }

      @Override
      public void verify() throws Exception {
        String state = getContext().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            .getString("trainingsschiessen-auswertung-v2", "");
        byte[] stateHash = MessageDigest.getInstance("SHA-256")
            .digest(state.getBytes(StandardCharsets.UTF_8));
        StringBuilder actualState = new StringBuilder();
        for (byte value : stateHash)
          actualState.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (!expectedState.equals(actualState.toString()))
          throw new IllegalStateException("main state changed");
        // The backup must exist as a regular file of 1 to 50,000,000 bytes before it is hashed.
        if (!backup.isFile() || backup.length() == 0 || backup.length() > 50_000_000L)
          throw new IllegalStateException("backup missing");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(backup)) {
          // Hashes the file in 64 KiB reads instead of loading it whole.
          byte[] buffer = new byte[65_536];
          int read;
          while ((read = input.read(buffer)) != -1)
            digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest())
          actual.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (!expectedBackup.equals(actual.toString()))
          throw new IllegalStateException("backup changed");
      }
    });
    // Resolves with the status read right after install() returns.
    call.resolve(statusValue());
  }
}
