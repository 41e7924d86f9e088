/*
 * Capacitor plugin "ClubMessages" that lets the web layer check notification-listener access and
 * notification permission, set the monitored sender, and read or change the message list. All list
 * work goes to ClubMessageStore. Each list method resolves with the same object: the current
 * messages plus their unread count.
 */
package de.brivavio.trainingsschiessen;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "ClubMessages",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class ClubMessagePlugin extends Plugin {
    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        // Listener access counts as enabled when the system's list of enabled listener packages
        // contains this app's package.
        boolean enabled = NotificationManagerCompat.getEnabledListenerPackages(getContext()).contains(getContext().getPackageName());
        result.put("enabled", enabled);
        result.put("sender", ClubMessageStore.prefs(getContext()).getString(ClubMessageStore.KEY_SENDER, ""));
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so it is reported as
        // granted.
        result.put("notificationPermission", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(result);
    }

    @PluginMethod
    public void openNotificationAccess(PluginCall call) {
        try {
            // Opens the system screen where the user grants notification access to the listener.
            // NEW_TASK is added because the plugin context need not be an activity. If no screen
            // handles this action, the call is rejected.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Android-Einstellung konnte nicht geöffnet werden.", e);
        }
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Resolves at once with granted true when no runtime request is needed or possible, so
        // callers always get the same result shape.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
            return;
        }

        // The result goes to notificationPermissionCallback, which is looked up by this name, so
        // the string and the method name must stay the same.
        requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
    }

    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        JSObject result = new JSObject();
        // Reports the state after the dialog, so a denial resolves with granted false and does not
        // reject.
        result.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(result);
    }

    @PluginMethod
    public void setMonitoredSender(PluginCall call) {
        String sender = call.getString("sender", "");
        if (sender == null) sender = "";
        sender = sender.trim();
        // The trimmed value is stored, and an empty string stops the listener from capturing.
        // apply() writes in the background, but the listener's next read sees the new value at
        // once.
        ClubMessageStore.prefs(getContext()).edit().putString(ClubMessageStore.KEY_SENDER, sender).apply();
        JSObject result = new JSObject();
        result.put("sender", sender);
        call.resolve(result);
    }

    @PluginMethod
    public void getMessages(PluginCall call) {
        JSONArray messages = ClubMessageStore.readMessages(getContext());
        call.resolve(messagesResult(messages));
    }

    @PluginMethod
    public void acknowledge(PluginCall call) {
        // A missing id becomes "", which matches only stored messages whose id is empty or
        // missing.
        String id = call.getString("id", "");
        JSONArray messages = ClubMessageStore.acknowledge(getContext(), id);
        call.resolve(messagesResult(messages));
    }

    @PluginMethod
    public void deleteMessage(PluginCall call) {
        String id = call.getString("id", "");
        // Only a message that is already acknowledged is removed; an unread message with this id
        // stays.
        JSONArray messages = ClubMessageStore.deleteAcknowledgedMessage(getContext(), id);
        call.resolve(messagesResult(messages));
    }

    @PluginMethod
    public void deleteAcknowledged(PluginCall call) {
        JSONArray messages = ClubMessageStore.deleteAcknowledgedMessages(getContext());
        call.resolve(messagesResult(messages));
    }

    // Each stored JSONObject is copied into a JSObject through its JSON string. Entries that are
    // not objects, or that fail to convert, are left out of the array. The unread count still
    // comes from the full array.
    private JSObject messagesResult(JSONArray messages) {
        JSArray array = new JSArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null) {
                try { array.put(new JSObject(message.toString())); } catch (Exception ignored) {}
            }
        }
        JSObject result = new JSObject();
        result.put("messages", array);
        result.put("unread", ClubMessageStore.unreadCount(messages));
        return result;
    }
}
