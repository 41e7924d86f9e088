/*
 * Drives the update plugin through its status, check, install, continueInstall and cancel calls
 * against a local HTTP server that serves an APK built per test with aapt. setUp clears the
 * plugin's static updater, starts the server and points the update URL property at it before the
 * harness is made, so each test begins in state idle; tearDown stops the server and clears the
 * property. Tests move the state through checking, available, current, failed, installing,
 * permission, confirm and installed by polling status, and accept the installer's confirmation
 * through PackageInstallerStandIn.answer.
 */
package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import de.bangert.sharedlan.BangertLanClient;

import updateserver.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServerStandIn server;
    private Path served;
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // One updater per process, as in the app; each test here is a fresh app.
        Field updater = NativeAppUpdatePlugin.class.getDeclaredField("updater");
        // getDeclaredField reaches the field whatever its access, and set(null, null) works
        // because the field is static, so no updater carries over from an earlier test in the same
        // JVM.
        updater.setAccessible(true);
        updater.set(null, null);
        // Every test serves from this one path, so serve replaces the file and deleting it leaves
        // the server with nothing to send.
        served = folder.getRoot().toPath().resolve("ma.apk");
        server = new UpdateServerStandIn(served, 0);
        server.start();
        // The URL is built after start from server.port(), so it names the port the server
        // actually listens on.
        System.setProperty("trainingsschiessen.updateUrl", "http://127.0.0.1:" + server.port() + "/updates/ma.apk");
        // The harness is built only after the property is set, so anything that reads the update
        // URL while the app starts sees this server.
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so this test's server URL does not reach tests that run later in the same JVM.
        System.clearProperty("trainingsschiessen.updateUrl");
    }

    /** An APK holding only a manifest, linked with aapt as a build would. */
    private void serve(String packageName, int versionCode) throws Exception {
        File dir = folder.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        // The version name follows the code, so serve(pkg, 42) writes versionCode 42 and
        // versionName v42.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
            + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"v" + versionCode
            + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "out.apk");
        // The framework resources come from FRAMEWORK_RES when it is set, else from the given
        // default path; inheritIO puts aapt's output in the test log.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
            System.getenv().getOrDefault("FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk"),
            "-F", apk.getPath()).inheritIO().start();
        // A nonzero exit fails the test before the served file is touched, so a failed build never
        // replaces the previous APK.
        assertEquals(0, aapt.waitFor());
        // REPLACE_EXISTING lets one test serve several APKs in turn from the same path.
        Files.copy(apk.toPath(), served, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private String state() {
        // Reads only the state string of a fresh status reply; the tests use it as the polling
        // condition for waitFor.
        return app.call("NativeAppUpdate", "status", new com.getcapacitor.JSObject()).data.getString("state");
    }

    /**
     * Starts a check, polls status until it leaves "checking" and returns that status, which can
     * then be available, current or failed; the tests pass force true for every recheck after the
     * first.
     */
    private AppHarness.Reply checkUntilDone(boolean force) throws Exception {
        app.call("NativeAppUpdate", "check", "{\"force\":" + force + "}");
        app.waitFor(() -> !"checking".equals(state()));
        return app.call("NativeAppUpdate", "status", "{}");
    }

    @Test
    public void statusShowsInstalledVersion() throws Exception {
        AppHarness.Reply status = app.call("NativeAppUpdate", "status", "{}");
        assertEquals("idle", status.data.getString("state"));
        // A fresh app reports the version code of its own build.
        assertEquals(BuildConfig.VERSION_CODE, status.data.getLong("installedVersion"));
    }

    @Test
    public void checkFindsNewerUpdateOnlyForThisApp() throws Exception {
        serve("de.brivavio.trainingsschiessen", BuildConfig.VERSION_CODE + 1);
        AppHarness.Reply found = checkUntilDone(false);
        assertEquals("available", found.data.getString("state"));
        assertEquals(BuildConfig.VERSION_CODE + 1, found.data.getLong("availableVersion"));

        // The same version code as the installed one gives current, not available.
        serve("de.brivavio.trainingsschiessen", BuildConfig.VERSION_CODE);
        assertEquals("current", checkUntilDone(true).data.getString("state"));
        // With the APK removed, the check still ends in current rather than failed.
        Files.delete(served);
        assertEquals("current", checkUntilDone(true).data.getString("state"));

        // A higher version of another package fails with UPDATE_PACKAGE_INVALID, so the package
        // name is checked as well as the version.
        serve("org.other.app", BuildConfig.VERSION_CODE + 5);
        AppHarness.Reply other = checkUntilDone(true);
        assertEquals("failed", other.data.getString("state"));
        assertEquals("UPDATE_PACKAGE_INVALID", other.data.getString("error"));
    }

    @Test
    public void installChecksBackupBeforeThePackageInstaller() throws Exception {
        Context context = app.activity;
        // Installs from this app are allowed up front, so install goes on without the "permission"
        // state seen in the last test.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // commit writes synchronously, so the stored state is in place before any later call reads
        // it.
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .putString("trainingsschiessen-auswertung-v2", "{\"serien\":[]}").commit();
        String backupText = "{\"backup\":1}";
        byte[] backup = backupText.getBytes(StandardCharsets.UTF_8);
        Files.write(new File(context.getFilesDir(), "app-update-snapshot.json").toPath(), backup);
        // The digests are SHA-256 of exactly the snapshot text and the stored state string.
        String digests = "{\"backupSha256\":\"" + BangertLanClient.sha256(backupText) + "\",\"stateSha256\":\""
            + BangertLanClient.sha256("{\"serien\":[]}") + "\"}";
        serve("de.brivavio.trainingsschiessen", BuildConfig.VERSION_CODE + 1);
        checkUntilDone(false);

        // A digest that does not match is refused at once, with the code as the rejection message
        // rather than as a status error.
        assertEquals("UPDATE_BACKUP_REQUIRED", app.call("NativeAppUpdate", "install", "{\"backupSha256\":\"ABC\",\"stateSha256\":\"\"}").message);
        // Now the snapshot file no longer matches backupSha256 although the arguments are well
        // formed; install is accepted, runs in the background and ends with the error in status
        // and no installer session opened.
        Files.write(new File(context.getFilesDir(), "app-update-snapshot.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        app.call("NativeAppUpdate", "install", digests);
        app.waitFor(() -> !"installing".equals(state()));
        AppHarness.Reply refused = app.call("NativeAppUpdate", "status", "{}");
        assertEquals("UPDATE_BACKUP_REQUIRED", refused.data.getString("error"));
        assertTrue(context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        // With the snapshot restored, a forced recheck leaves the refused install behind; this
        // time install opens a session for the app's own package and then waits in "confirm".
        Files.write(new File(context.getFilesDir(), "app-update-snapshot.json").toPath(), backup);
        checkUntilDone(true);
        app.call("NativeAppUpdate", "install", digests);
        app.waitFor(() -> !context.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertEquals(context.getPackageName(),
            context.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
        app.waitFor(() -> "confirm".equals(state()));
        assertEquals("confirm", state());

        // continueInstall starts the installer's confirmation; answering it with true plays the
        // user accepting, after which status reaches installed.
        assertTrue(app.call("NativeAppUpdate", "continueInstall", "{}").ok);
        android.content.Intent confirmation = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(devicehost.PackageInstallerStandIn.ACTION_CONFIRM_INSTALL, confirmation.getAction());
        devicehost.PackageInstallerStandIn.answer(confirmation, true);
        app.waitFor(() -> "installed".equals(state()));
        assertEquals("installed", state());
    }

    @Test
    public void cancelDropsTheUpdate() throws Exception {
        serve("de.brivavio.trainingsschiessen", BuildConfig.VERSION_CODE + 1);
        checkUntilDone(false);
        // cancel resets the state to idle and availableVersion to 0.
        AppHarness.Reply cancelled = app.call("NativeAppUpdate", "cancel", "{}");
        assertEquals("idle", cancelled.data.getString("state"));
        assertEquals(0, cancelled.data.getLong("availableVersion"));
        // With nothing available, install reports UPDATE_NOT_READY in the reply data, even with
        // digests of the usual 64-character length.
        assertEquals("UPDATE_NOT_READY", app.call("NativeAppUpdate", "install", "{\"backupSha256\":\"" + "a".repeat(64)
            + "\",\"stateSha256\":\"" + "b".repeat(64) + "\"}").data.getString("error"));
    }

    @Test
    public void continueInstallAsksToAllowInstallsFromThisApp() throws Exception {
        // Before any update is found, continueInstall is refused with UPDATE_ANDROID_ACTION.
        assertEquals("UPDATE_ANDROID_ACTION", app.call("NativeAppUpdate", "continueInstall", "{}").message);
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        serve("de.brivavio.trainingsschiessen", BuildConfig.VERSION_CODE + 1);
        checkUntilDone(false);
        // With installs from this app not allowed, install moves straight to "permission"; the
        // state is read without waiting.
        app.call("NativeAppUpdate", "install", "{\"backupSha256\":\"" + "a".repeat(64) + "\",\"stateSha256\":\"" + "b".repeat(64) + "\"}");
        assertEquals("permission", state());

        // In that state continueInstall opens the system setting for unknown app sources, aimed at
        // this package by a package: URI.
        assertTrue(app.call("NativeAppUpdate", "continueInstall", "{}").ok);
        android.content.Intent asked = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
        assertEquals("package:" + app.activity.getPackageName(), asked.getDataString());
        assertFalse(asked.getData() == null);
    }
}
