/*
 * Exercises the club-message plugin together with the notification listener service: notifications
 * posted to the listener are kept only when their title matches a monitored sender, then listed,
 * acknowledged and deleted through plugin calls. The tests also follow the notification the app
 * posts for unread messages and its alert behaviour, and the status, settings-access and
 * notification-permission calls. The listener and the plugin are separate objects, yet a message
 * posted to the listener is visible through the plugin's calls, so they share what is stored.
 */
package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClubMessagesTest {
    private static JSONArray messages(AppHarness.Reply reply) throws Exception {
        return reply.data.getJSONArray("messages");
    }

    @Test
    public void postedMessageFromMonitoredSenderIsListedAcknowledgedAndDeleted() throws Exception {
        AppHarness app = new AppHarness();
        // The sender is trimmed before it is stored and returned.
        assertEquals("Verein", app.call("ClubMessages", "setMonitoredSender", "{\"sender\":\" Verein \"}").data.getString("sender"));
        ClubMessageNotificationListener listener = Robolectric.buildService(ClubMessageNotificationListener.class).create().get();
        // The markup in the title does not stop the match with Verein, and the notification text
        // becomes the subject; the next title matches no sender and is dropped.
        AppHarness.postNotification(listener, "org.chat", "SV <b>Verein</b>", "Training fällt aus");
        AppHarness.postNotification(listener, "org.chat", "Anna", "Hallo");

        AppHarness.Reply list = app.call("ClubMessages", "getMessages", "{}");
        assertEquals(1, messages(list).length());
        JSObject message = JSObject.fromJSONObject(messages(list).getJSONObject(0));
        assertEquals("Training fällt aus", message.getString("subject"));
        assertEquals("Verein", message.getString("sender"));
        assertEquals(1, list.data.getInt("unread"));
        // Exactly one notification of the app's own is active for the unread message.
        assertEquals(1, shadowOf(listener.getSystemService(android.app.NotificationManager.class)).size());

        String id = message.getString("id");
        // Deleting a message that is not yet acknowledged leaves it in the list.
        assertEquals(1, messages(app.call("ClubMessages", "deleteMessage", "{\"id\":\"" + id + "\"}")).length());
        // Acknowledging clears the unread count and cancels the app's notification, after which
        // the same delete removes the message.
        AppHarness.Reply acknowledged = app.call("ClubMessages", "acknowledge", "{\"id\":\"" + id + "\"}");
        assertEquals(0, acknowledged.data.getInt("unread"));
        assertTrue(messages(acknowledged).getJSONObject(0).getBoolean("acknowledged"));
        assertEquals(0, shadowOf(listener.getSystemService(android.app.NotificationManager.class)).size());
        assertEquals(0, messages(app.call("ClubMessages", "deleteMessage", "{\"id\":\"" + id + "\"}")).length());
    }

    @Test
    public void deleteAcknowledgedKeepsUnreadAndNothingIsStoredWithoutSender() throws Exception {
        AppHarness app = new AppHarness();
        ClubMessageNotificationListener listener = Robolectric.buildService(ClubMessageNotificationListener.class).create().get();
        // With no monitored sender set, nothing is stored.
        AppHarness.postNotification(listener, "org.chat", "Verein", "ohne Absender");
        assertEquals(0, messages(app.call("ClubMessages", "getMessages", "{}")).length());

        // A semicolon separates several monitored senders.
        app.call("ClubMessages", "setMonitoredSender", "{\"sender\":\"Vorstand;Verein\"}");
        AppHarness.postNotification(listener, "org.chat", "Verein", "eins");
        AppHarness.postNotification(listener, "org.chat", "Vorstand", "zwei");
        // A notification from the app's own package is ignored even with a matching title.
        AppHarness.postNotification(listener, listener.getPackageName(), "Verein", "eigene Meldung");
        JSONArray list = messages(app.call("ClubMessages", "getMessages", "{}"));
        assertEquals(2, list.length());
        // The list is newest first, so the later "zwei" comes before "eins".
        assertEquals("zwei", list.getJSONObject(0).getString("subject"));
        android.app.NotificationManager manager = listener.getSystemService(android.app.NotificationManager.class);
        // While only new messages are shown, the notification alerts on every post.
        assertEquals(Notification.GROUP_ALERT_ALL, shadowOf(manager).getNotification(ClubMessageStore.NOTIFICATION_ID).getGroupAlertBehavior());
        app.call("ClubMessages", "acknowledge", "{\"id\":\"" + list.getJSONObject(1).getString("id") + "\"}");
        // The summary still shows the unread one, re-posted without sounding again.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, shadowOf(manager).getNotification(ClubMessageStore.NOTIFICATION_ID).getGroupAlertBehavior());
        // deleteAcknowledged removes only the acknowledged "eins" and keeps the unread one.
        JSONArray left = messages(app.call("ClubMessages", "deleteAcknowledged", "{}"));
        assertEquals(1, left.length());
        assertEquals("zwei", left.getJSONObject(0).getString("subject"));
    }

    @Test
    public void statusAccessSettingsAndNotificationPermission() throws Exception {
        AppHarness app = new AppHarness();
        AppHarness.Reply status = app.call("ClubMessages", "getStatus", "{}");
        // A fresh app has neither listener access nor notification permission.
        assertFalse(status.data.getBoolean("enabled"));
        assertFalse(status.data.getBoolean("notificationPermission"));

        // The call resolves once the notification listener settings screen has been started.
        assertTrue(app.call("ClubMessages", "openNotificationAccess", "{}").ok);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
            shadowOf(app.activity).getNextStartedActivity().getAction());

        // Listing the listener's component in this secure setting is what makes status report
        // enabled.
        Settings.Secure.putString(app.activity.getContentResolver(), "enabled_notification_listeners",
            new ComponentName(app.activity, ClubMessageNotificationListener.class).flattenToString());
        assertTrue(app.call("ClubMessages", "getStatus", "{}").data.getBoolean("enabled"));

        // begin returns a list that fills when the call resolves; idle lets the permission request
        // reach the activity before it is denied, and waitFor holds until the reply is there.
        java.util.List<AppHarness.Reply> replies = app.begin("ClubMessages", "requestNotificationPermission", "{}");
        app.idle();
        app.answerPermissions(false);
        app.waitFor(() -> !replies.isEmpty());
        assertFalse(replies.get(0).data.getBoolean("granted"));
    }
}
