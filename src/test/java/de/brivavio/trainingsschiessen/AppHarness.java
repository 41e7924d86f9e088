package de.brivavio.trainingsschiessen;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test host: starts the real MainActivity under Robolectric and calls the plugins its Bridge
 * registered the way the web layer does, by plugin name, method name and JSON data.
 */
final class AppHarness {
    /** What a call resolved or rejected with; events are the later results of a kept call. */
    static final class Reply {
        final boolean ok;
        final JSObject data;
        final String message;
        final String code;

        Reply(boolean ok, JSObject data, String message, String code) {
            this.ok = ok;
            this.data = data;
            this.message = message;
            this.code = code;
        }

        @Override
        public String toString() {
            return ok ? "resolve " + data : "reject " + code + ": " + message + (data.length() > 0 ? " " + data : "");
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    private final Recorder recorder;
    private final AtomicInteger ids = new AtomicInteger();
    private static final AtomicInteger posted = new AtomicInteger();
    /** The user's and the device's part, played while the host waits (see AppStart). */
    Runnable device = () -> { };

    AppHarness() {
        // The device's system WebView, whose version the Bridge checks before it loads.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        devicehost.AndroidKeyStoreProvider.install();
        forgetFileProviderRoots();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        recorder = new Recorder(bridge);
    }

    /** FileProvider keeps its roots in a static cache; each test run has its own data folders. */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    TreeSet<String> pluginNames() throws Exception {
        Field field = Bridge.class.getDeclaredField("plugins");
        field.setAccessible(true);
        return new TreeSet<>(((Map<String, PluginHandle>) field.get(bridge)).keySet());
    }

    Reply call(String plugin, String method, JSObject data) {
        String id = start(plugin, method, data);
        List<Reply> replies = recorder.replies.get(id);
        long deadline = System.currentTimeMillis() + 30_000;
        while (replies.isEmpty() && System.currentTimeMillis() < deadline) {
            idle();
        }
        if (replies.isEmpty()) throw new AssertionError(plugin + "." + method + " gave no result");
        return replies.get(0);
    }

    Reply call(String plugin, String method, String json) throws Exception {
        return call(plugin, method, new JSObject(json));
    }

    /** Starts a call without waiting; the list fills when it resolves or rejects. */
    List<Reply> begin(String plugin, String method, String json) throws Exception {
        return recorder.replies.get(start(plugin, method, new JSObject(json)));
    }

    /** Adds a listener like the web layer's addListener; the list fills as the plugin emits. */
    List<Reply> listen(String plugin, String event) {
        JSObject data = new JSObject();
        data.put("eventName", event);
        String id = start(plugin, "addListener", data);
        idle();
        return recorder.replies.get(id);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        device.run();
    }

    void waitFor(java.util.function.BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) idle();
    }

    /** Answers the runtime permission request the app made last, as the user would. */
    void answerPermissions(boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new AssertionError("no permission was requested");
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? 0 : -1);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Starts one of the app's own activities from the intent that asked for it, as Android would. */
    static android.app.Activity startOwn(android.content.Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
            .asSubclass(android.app.Activity.class), intent).setup().get();
    }

    /** The pages InternalPdfViewerActivity shows, one view each in its scrolling column. */
    static int pagesShown(android.app.Activity viewer) {
        android.view.ViewGroup content = viewer.findViewById(android.R.id.content);
        return ((android.view.ViewGroup) ((android.widget.ScrollView) content.getChildAt(0)).getChildAt(0)).getChildCount();
    }

    /** The system posts a notification of another app to the listener, as Android does. */
    static void postNotification(ClubMessageNotificationListener listener, String pkg, String title, String text) {
        android.app.Notification notification = new android.app.Notification.Builder(listener, "chat")
            .setContentTitle(title).setContentText(text).build();
        int id = posted.incrementAndGet();
        listener.onNotificationPosted(new android.service.notification.StatusBarNotification(pkg, pkg, id, null, 1000, 0,
            notification, android.os.Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /** What the device's speech recogniser reports having heard. */
    static android.os.Bundle heard(String text) {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(java.util.Arrays.asList(text)));
        return bundle;
    }

    /**
     * Runs the jobs the app scheduled, as the system does once their network is there: each job's
     * service is created and started, and its run is awaited. Returns the services that ran.
     */
    @SuppressWarnings("unchecked")
    List<String> runScheduledJobs() throws Exception {
        android.app.job.JobScheduler scheduler = activity.getSystemService(android.app.job.JobScheduler.class);
        List<String> ran = new ArrayList<>();
        for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            android.app.job.JobService service = (android.app.job.JobService) Robolectric.buildService(
                (Class<? extends android.app.Service>) Class.forName(job.getService().getClassName())).create().get();
            org.robolectric.shadows.ShadowJobService shadow = org.robolectric.shadow.api.Shadow.extract(service);
            if (service.onStartJob(null)) waitFor(shadow::getIsJobFinished);
            ran.add(job.getService().getShortClassName());
        }
        return ran;
    }

    private String start(String plugin, String method, JSObject data) {
        String id = "test-" + ids.incrementAndGet();
        recorder.replies.put(id, new java.util.concurrent.CopyOnWriteArrayList<>());
        PluginCall call = new PluginCall(recorder, plugin, id, method, data);
        bridge.callPluginMethod(plugin, method, call);
        return id;
    }

    private static final class Recorder extends MessageHandler {
        final Map<String, List<Reply>> replies = new ConcurrentHashMap<>();

        Recorder(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
            List<Reply> list = replies.computeIfAbsent(call.getCallbackId(), k -> new ArrayList<>());
            if (errorResult == null) {
                list.add(new Reply(true, json(successResult), null, null));
            } else {
                JSObject error = json(errorResult);
                JSObject data = error.getJSObject("data");
                list.add(new Reply(false, data == null ? new JSObject() : data,
                    error.getString("message"), error.getString("code")));
            }
            super.sendResponseMessage(call, successResult, errorResult);
        }

        private static JSObject json(PluginResult result) {
            try {
                return result == null ? new JSObject() : new JSObject(result.toString());
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
    }
}
