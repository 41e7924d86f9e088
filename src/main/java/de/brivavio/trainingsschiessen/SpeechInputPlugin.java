/*
 * Bridges Android speech recognition to a Capacitor web layer, running one recognition session at
 * a time and reporting its progress as "speech" events tagged with the session id. Plugin methods
 * and lifecycle hooks post their work to a main-looper Handler, so the active session, the
 * permission flag and the timers change in posting order on one thread. A caller enables the
 * plugin, then calls start; begin creates a recognizer, preferring on-device, and its listener
 * emits ready, speaking, processing, partial, result or error events until close tears it down.
 * Stop switches a session to a shorter finishing timeout, while cancel, disable, pause and destroy
 * close the session with a "closed" event.
 */
package de.brivavio.trainingsschiessen;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
    name = "SpeechInput",
    permissions = {@Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO)}
)
public class SpeechInputPlugin extends Plugin {
    // Partial and final texts are trimmed and then cut to this many characters by firstResult.
    private static final int MAX_RESULT_CHARS = 12000;
    // Time allowed after startListening before the session fails with "timeout"; stop replaces it
    // with STOPPING_TIMEOUT_MS.
    private static final long RECOGNITION_TIMEOUT_MS = 45000;
    private static final long STOPPING_TIMEOUT_MS = 7000;

    // All session bookkeeping runs through posts to this handler, including the delayed timeout
    // runnables.
    private final Handler main = new Handler(Looper.getMainLooper());
    // These flags are volatile because setEnabled and the lifecycle hooks write them outside the
    // posted work that reads them.
    private volatile boolean enabled;
    private volatile boolean foreground = true;
    private volatile boolean destroyed;
    // True while a microphone permission request is pending; start answers "busy" meanwhile.
    private boolean askingPermission;
    // The single running session, or null when idle; close clears it.
    private Session active;

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A missing "enabled" value counts as false; the flag is set at once, and any active
        // session is closed only once the post runs.
        enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        main.post(() -> {
            if (!enabled) close(active, "disabled", true);
            JSObject result = new JSObject();
            result.put("enabled", enabled);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        main.post(() -> {
            JSObject status = new JSObject();
            // Reports unavailable after destroy, whatever the recognizer services say.
            status.put("available", !destroyed && (onDeviceAvailable() || serviceAvailable()));
            status.put("onDevice", onDeviceAvailable());
            status.put("granted", getPermissionState("microphone") == PermissionState.GRANTED);
            status.put("enabled", enabled);
            call.resolve(status);
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        main.post(() -> {
            // Checks run in this order (gate, id, busy, availability, permission) and the first
            // failure decides the code.
            if (!enabled || destroyed || !foreground) {
                answer(call, false, "disabled", false);
                return;
            }
            String id = call.getString("sessionId");
            // Example: "run_1" passes, while null, an empty id, 81 characters or an id with a
            // space gives "invalid".
            if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")) {
                answer(call, false, "invalid", false);
                return;
            }
            if (active != null || askingPermission) {
                answer(call, false, "busy", false);
                return;
            }
            if (!onDeviceAvailable() && !serviceAvailable()) {
                answer(call, false, "unavailable", false);
                return;
            }
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                askingPermission = true;
                // Recognition does not start on this path; the outcome is resolved in
                // microphonePermissionResult.
                requestPermissionForAlias("microphone", call, "microphonePermissionResult");
                return;
            }
            begin(call, id);
        });
    }

    @PermissionCallback
    private void microphonePermissionResult(PluginCall call) {
        main.post(() -> {
            askingPermission = false;
            // Even when permission is now granted this answers started false with
            // "permissionGranted", so the caller has to call start again.
            answer(
                call,
                false,
                getPermissionState("microphone") == PermissionState.GRANTED ? "permissionGranted" : "permission",
                false
            );
        });
    }

    private void begin(PluginCall call, String id) {
        if (!enabled || destroyed || !foreground) {
            answer(call, false, "disabled", false);
            return;
        }
        Session session = new Session(id);
        try {
            // On-device recognition is preferred; if creating it throws, a service recognizer is
            // used and local stays false.
            if (onDeviceAvailable()) {
                try {
                    session.recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
                    session.local = true;
                } catch (RuntimeException ignored) {
                    session.recognizer = null;
                }
            }
            if (session.recognizer == null) {
                if (!serviceAvailable()) {
                    answer(call, false, "unavailable", false);
                    return;
                }
                session.recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            }
            // Set before listening starts so live(session) already holds for early callbacks, and
            // so the catch blocks below can clear it through close.
            active = session;
            session.recognizer.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle params) { emit(session, "ready", "", ""); }
                public void onBeginningOfSpeech() { emit(session, "speaking", "", ""); }
                public void onRmsChanged(float rmsdB) {}
                public void onBufferReceived(byte[] buffer) {}
                public void onEndOfSpeech() { emit(session, "processing", "", ""); }
                public void onError(int error) {
                    // Callbacks from a session that was closed, replaced or gated off are dropped
                    // here.
                    if (!live(session)) return;
                    emit(session, "error", "", errorCode(error));
                    close(session, "", false);
                }
                public void onResults(Bundle results) {
                    if (!live(session)) return;
                    String text = firstResult(results);
                    // An empty final text is reported as an error with "noMatch" instead of an
                    // empty result; either way the session then closes without a "closed" event.
                    emit(session, text.isEmpty() ? "error" : "result", text, text.isEmpty() ? "noMatch" : "");
                    close(session, "", false);
                }
                public void onPartialResults(Bundle partialResults) {
                    emit(session, "partial", firstResult(partialResults), "");
                }
                public void onEvent(int eventType, Bundle params) {}
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // No language defaults to "de", and any code languageTag does not know becomes
            // "de-DE".
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag(call.getString("language", "de")));
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            session.recognizer.startListening(intent);
            // Scheduled only after startListening returns, so when it throws no timer is posted
            // and close handles cleanup.
            session.timeout = () -> {
                if (live(session)) {
                    emit(session, "error", "", "timeout");
                    close(session, "", false);
                }
            };
            main.postDelayed(session.timeout, RECOGNITION_TIMEOUT_MS);
            answer(call, true, "", session.local);
        } catch (SecurityException ignored) {
            close(session, "", false);
            answer(call, false, "permission", false);
        } catch (RuntimeException ignored) {
            close(session, "", false);
            answer(call, false, "service", false);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            // Only a sessionId equal to the active one is stopped; otherwise the answer is stopped
            // false.
            Session session = matching(call);
            boolean stopped = live(session);
            // A repeated stop on a session already stopping does nothing more but still answers
            // stopped true.
            if (stopped && !session.stopping) {
                session.stopping = true;
                try {
                    // Asks the recognizer to finish with the audio heard so far; onResults or
                    // onError then closes the session.
                    session.recognizer.stopListening();
                    emit(session, "processing", "", "");
                } catch (RuntimeException ignored) {
                    // After this close the timeout posted below finds the session closed and does
                    // nothing.
                    emit(session, "error", "", "service");
                    close(session, "", false);
                }
                // The 45-second timer is swapped for a 7-second one so a recognizer that never
                // answers after stop is still closed.
                if (session.timeout != null) main.removeCallbacks(session.timeout);
                session.timeout = () -> {
                    if (live(session)) {
                        emit(session, "error", "", "timeout");
                        close(session, "", false);
                    }
                };
                main.postDelayed(session.timeout, STOPPING_TIMEOUT_MS);
            }
            JSObject result = new JSObject();
            result.put("stopped", stopped);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        main.post(() -> {
            Session session = matching(call);
            // A cancelled session gets a "closed" event with code "cancelled" and no result event.
            if (session != null) close(session, "cancelled", true);
            JSObject result = new JSObject();
            result.put("cancelled", session != null);
            call.resolve(result);
        });
    }

    private Session matching(PluginCall call) {
        String id = call.getString("sessionId");
        // A null sessionId never matches, because equals(null) is false.
        return active != null && active.id.equals(id) ? active : null;
    }

    private boolean live(Session session) {
        // Every emit and timeout goes through this, so disabling, pausing or destroying silences a
        // session even before close runs.
        return session != null && active == session && !session.closed && enabled && foreground && !destroyed;
    }

    private void emit(Session session, String type, String text, String code) {
        if (!live(session)) return;
        JSObject event = new JSObject();
        event.put("sessionId", session.id);
        event.put("type", type);
        event.put("text", text);
        event.put("code", code);
        event.put("onDevice", session.local);
        notifyListeners("speech", event);
    }

    // The closed flag stops a second call from doing anything; the timer is removed and active
    // cleared before the recognizer is cancelled and destroyed, and failures there are ignored.
    private void close(Session session, String reason, boolean notify) {
        if (session == null || session.closed) return;
        session.closed = true;
        if (session.timeout != null) main.removeCallbacks(session.timeout);
        if (active == session) active = null;
        // The "closed" event bypasses emit, so it is still sent when live() would already be
        // false, as after disable or destroy.
        if (notify) {
            JSObject event = new JSObject();
            event.put("sessionId", session.id);
            event.put("type", "closed");
            event.put("code", reason);
            notifyListeners("speech", event);
        }
        if (session.recognizer != null) {
            try { session.recognizer.cancel(); } catch (RuntimeException ignored) {}
            try { session.recognizer.destroy(); } catch (RuntimeException ignored) {}
            session.recognizer = null;
        }
    }

    private boolean onDeviceAvailable() {
        try {
            // On-device recognition needs API level 31 (S) or newer; any runtime failure of the
            // check counts as unavailable.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private boolean serviceAvailable() {
        try {
            return SpeechRecognizer.isRecognitionAvailable(getContext());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static String firstResult(Bundle bundle) {
        ArrayList<String> values = bundle == null ? null : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first candidate is used; for example "  zehn  " becomes "zehn", and a null
        // bundle, an empty list or a null entry gives "".
        String value = values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0).trim();
        return value.length() > MAX_RESULT_CHARS ? value.substring(0, MAX_RESULT_CHARS) : value;
    }

    private static String languageTag(String app) {
        if ("ru".equals(app)) return "ru-RU";
        if ("en".equals(app)) return "en-US";
        if ("nl".equals(app)) return "nl-NL";
        if ("fr".equals(app)) return "fr-FR";
        if ("es".equals(app)) return "es-ES";
        if ("pt".equals(app)) return "pt-PT";
        if ("el".equals(app)) return "el-GR";
        return "de-DE";
    }

    private static String errorCode(int error) {
        // Maps recognizer error constants to the short codes sent to the web layer; any unlisted
        // code becomes "service".
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "network";
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "noMatch";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return "busy";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "permission";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "language";
            default:
                return "service";
        }
    }

    // Every start outcome resolves with this shape; code is "" only on success.
    private static void answer(PluginCall call, boolean started, String code, boolean local) {
        JSObject result = new JSObject();
        result.put("started", started);
        result.put("code", code);
        result.put("onDevice", local);
        call.resolve(result);
    }

    @Override
    protected void handleOnPause() {
        // Cleared before posting so live() already fails for callbacks that run before the posted
        // close.
        foreground = false;
        main.post(() -> close(active, "background", true));
        super.handleOnPause();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Resuming allows new sessions but does not restart the one closed on pause.
        if (!destroyed) foreground = true;
    }

    @Override
    protected void handleOnDestroy() {
        // Flags are set before the close is posted so any work still queued sees the plugin as
        // destroyed.
        destroyed = true;
        enabled = false;
        foreground = false;
        main.post(() -> close(active, "destroyed", true));
        super.handleOnDestroy();
    }

    // Per-start state: recognizer is null after close, local marks an on-device recognizer, and
    // stopping records that stop was requested.
    private static final class Session {
        final String id;
        SpeechRecognizer recognizer;
        Runnable timeout;
        boolean local;
        boolean closed;
        boolean stopping;

        Session(String id) {
            this.id = id;
        }
    }
}
