package de.brivavio.trainingsschiessen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Starts the app under Robolectric. Without arguments it lists the registered plugins; with
 * -Dplugin=Name -Dmethod=name [-Ddata='{json}'] [-Devents=a,b] it calls that plugin method through
 * the Bridge and prints what it resolves or rejects with, and the events it emits. Several calls in
 * one run: -Dmethod=a,b -Ddata='[{json for a},{json for b}]', with -Dplugin=A,B naming the plugin
 * of each call (one name serves all).
 *
 * It plays the user's and the device's part where a job waits for them: -Dpermissions=grant|deny
 * answers the app's permission requests (grant also allows installs from this app and confirms
 * the installer's confirmation screen), -Dheard='text'
 * is what the speech recogniser hears, -Dnotification='{"package":..,"title":..,"text":..}' is
 * posted to the notification listener after the first call, and -Djobs runs the jobs the app
 * scheduled. The intents the app starts are printed, and its own activities are started and show
 * what they display.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final String permissions = System.getProperty("permissions", "");
    private final String heard = System.getProperty("heard", "");
    private ShadowActivity.PermissionsRequest answered;
    private SpeechRecognizer listening;
    private int printJobs = devicehost.PrintSpoolerStandIn.JOBS.size();
    private boolean playing;

    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness();
        String[] plugins = System.getProperty("plugin", "").split(",");
        if (plugins[0].isEmpty()) {
            System.out.println("Registered plugins: " + app.pluginNames());
            return;
        }
        app.device = () -> play(app);
        String[] events = System.getProperty("events", "").split(",");
        Map<String, List<?>> received = new LinkedHashMap<>();
        for (String plugin : new LinkedHashSet<>(Arrays.asList(plugins))) {
            for (String event : events) {
                if (!event.isEmpty()) received.put(plugin + "." + event, app.listen(plugin, event));
            }
        }
        String[] methods = System.getProperty("method", "").split(",");
        String data = System.getProperty("data", "{}").trim();
        org.json.JSONArray arguments = data.startsWith("[") ? new org.json.JSONArray(data) : new org.json.JSONArray().put(new JSObject(data));
        for (int i = 0; i < methods.length; i++) {
            JSObject argument = JSObject.fromJSONObject(arguments.optJSONObject(i) == null ? new JSObject() : arguments.getJSONObject(i));
            String plugin = plugins[plugins.length == 1 ? 0 : i];
            System.out.println(plugin + "." + methods[i] + ": " + app.call(plugin, methods[i], argument));
            if (i == 0 && !System.getProperty("notification", "").isEmpty()) systemPosts(app, new JSONObject(System.getProperty("notification")));
            waitForEvents(app);
        }
        if (System.getProperty("jobs") != null) {
            System.out.println("system ran the scheduled jobs: " + app.runScheduledJobs());
            waitForEvents(app);
        }
        // With several plugins, only those that emitted an event are shown.
        received.forEach((event, list) -> {
            if (plugins.length == 1 || !list.isEmpty()) System.out.println("event " + event + ": " + list);
        });
    }

    /** Work the plugin finishes in the background reports its events within this time. */
    private static void waitForEvents(AppHarness app) {
        long until = System.currentTimeMillis() + (System.getProperty("events", "").isEmpty() ? 0 : 2000);
        do app.idle(); while (System.currentTimeMillis() < until);
    }

    private static void systemPosts(AppHarness app, JSONObject notification) throws Exception {
        ClubMessageNotificationListener listener = Robolectric.buildService(ClubMessageNotificationListener.class).create().get();
        AppHarness.postNotification(listener, notification.getString("package"), notification.optString("title"),
            notification.optString("text"));
        System.out.println("system posted a notification of " + notification.getString("package"));
    }

    /** The user's and the device's part, played each time the host waits for the app. */
    private void play(AppHarness app) {
        if (playing) return;
        playing = true;
        try {
            for (Intent intent; (intent = shadowOf(app.activity).getNextStartedActivity()) != null; ) show(app, intent);
            ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
            if (!permissions.isEmpty() && request != null && request != answered) {
                answered = request;
                System.out.println("user answers the dialog for " + String.join(", ", request.requestedPermissions) + ": " + permissions);
                app.answerPermissions("grant".equals(permissions));
            }
            SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            if (!heard.isEmpty() && recognizer != null && recognizer != listening
                && shadowOf(recognizer).getLastRecognizerIntent() != null && !shadowOf(recognizer).isDestroyed()) {
                listening = recognizer;
                System.out.println("recogniser hears: " + heard);
                shadowOf(recognizer).triggerOnPartialResults(AppHarness.heard(heard.split(" ")[0]));
                shadowOf(recognizer).triggerOnResults(AppHarness.heard(heard));
            }
            for (; printJobs < devicehost.PrintSpoolerStandIn.JOBS.size(); printJobs++) {
                System.out.println("print spooler took the job: " + devicehost.PrintSpoolerStandIn.JOBS.get(printJobs));
            }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        } finally {
            playing = false;
        }
    }

    /** Shows a started intent as the device would: the app's own activities run and show their content. */
    private void show(AppHarness app, Intent intent) throws Exception {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // The permission dialog; the user's answer is printed where -Dpermissions gives one.
            if (permissions.isEmpty()) System.out.println("permission dialog waits for the user (-Dpermissions=grant|deny)");
            return;
        }
        System.out.println("started: " + describe(intent));
        if ("grant".equals(permissions) && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
            shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
            System.out.println("user allows installs from this app");
        }
        if (devicehost.PackageInstallerStandIn.ACTION_CONFIRM_INSTALL.equals(intent.getAction())) {
            if (permissions.isEmpty()) {
                System.out.println("installer's confirmation waits for the user (-Dpermissions=grant|deny)");
            } else {
                System.out.println("user answers the installer's confirmation: " + permissions);
                devicehost.PackageInstallerStandIn.answer(intent, "grant".equals(permissions));
            }
        }
        if (intent.getComponent() != null && app.activity.getPackageName().equals(intent.getComponent().getPackageName())) {
            Activity shown = AppHarness.startOwn(intent);
            System.out.println(shown.isFinishing() ? "  it closed with: " + ShadowToast.getTextOfLatestToast()
                : "  it shows \"" + shown.getTitle() + "\" with " + AppHarness.pagesShown(shown) + " page(s)");
        }
    }

    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras == null) return out.toString();
        for (String key : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            out.append("\n    ").append(key).append(" = ").append(value instanceof Intent ? describe((Intent) value)
                : value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value);
        }
        return out.toString();
    }
}
