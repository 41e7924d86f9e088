/*
 * Keeps captured messages as one JSON array string in private SharedPreferences, newest first and
 * at most MAX_MESSAGES. It mirrors their unread count in a single summary notification. Each
 * changing method reads the array, builds a new one, writes it and then refreshes the summary. The
 * synchronized static methods lock on the class, so these read-modify-write steps do not
 * interleave within the process. Each rewrite drops entries that are not JSON objects.
 */
package de.brivavio.trainingsschiessen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClubMessageStore {
    static final String PREFS = "schiesssport_manager_club_messages";
    static final String KEY_MESSAGES = "messages";
    static final String KEY_SENDER = "monitored_sender";
    static final String CHANNEL_ID = "club_messages";
    static final int NOTIFICATION_ID = 7401;
    /**
     * The cap is applied only when a message is added.
     */
    static final int MAX_MESSAGES = 100;

    private ClubMessageStore() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized JSONArray readMessages(Context context) {
        String raw = prefs(context).getString(KEY_MESSAGES, "[]");
        try {
            // Stored data that cannot be parsed gives an empty list, and the next write replaces
            // it.
            return new JSONArray(raw == null ? "[]" : raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    static synchronized void writeMessages(Context context, JSONArray messages) {
        prefs(context).edit().putString(KEY_MESSAGES, messages == null ? "[]" : messages.toString()).apply();
    }

    static synchronized JSONArray addMessage(Context context, JSONObject message) {
        JSONArray old = readMessages(context);
        JSONArray next = new JSONArray();
        String messageId = message.optString("id", "");

        // The new message goes first, so index 0 is always the newest. The loop stops at
        // MAX_MESSAGES; with 100 stored, adding one keeps the new message plus the first 99 old
        // ones and drops the oldest.
        next.put(message);
        for (int i = 0; i < old.length() && next.length() < MAX_MESSAGES; i++) {
            JSONObject item = old.optJSONObject(i);
            if (item == null) continue;
            // An older entry with the same id is skipped, so posting it again replaces the
            // message. An empty id turns this check off.
            if (messageId.isEmpty() || !messageId.equals(item.optString("id", ""))) next.put(item);
        }

        writeMessages(context, next);
        // Only adding a message passes alert as true, so only new messages can make a sound.
        updateSummaryNotification(context, next, true);
        return next;
    }

    static synchronized JSONArray acknowledge(Context context, String id) {
        JSONArray old = readMessages(context);
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item == null) continue;
            // A null id matches nothing. Every entry is copied over, and a matching one is changed
            // in place.
            if (id != null && id.equals(item.optString("id", ""))) {
                try { item.put("acknowledged", true); } catch (Exception ignored) {}
            }
            next.put(item);
        }
        writeMessages(context, next);
        updateSummaryNotification(context, next, false);
        return next;
    }

    static synchronized JSONArray deleteAcknowledgedMessage(Context context, String id) {
        JSONArray old = readMessages(context);
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item == null) continue;
            boolean sameMessage = id != null && id.equals(item.optString("id", ""));
            boolean acknowledged = item.optBoolean("acknowledged", false);
            // An entry is dropped only when both conditions hold: it has the same id and it is
            // acknowledged.
            if (!sameMessage || !acknowledged) next.put(item);
        }
        writeMessages(context, next);
        updateSummaryNotification(context, next, false);
        return next;
    }

    static synchronized JSONArray deleteAcknowledgedMessages(Context context) {
        JSONArray old = readMessages(context);
        JSONArray next = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null && !item.optBoolean("acknowledged", false)) next.put(item);
        }
        writeMessages(context, next);
        updateSummaryNotification(context, next, false);
        return next;
    }

    /**
     * A null array counts as zero, and entries that are not objects are not counted.
     */
    static int unreadCount(JSONArray messages) {
        if (messages == null) return 0;
        int count = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item != null && !item.optBoolean("acknowledged", false)) count++;
        }
        return count;
    }

    static void ensureChannel(Context context) {
        // Notification channels exist only from Android O on. The channel is created before each
        // post so the summary always has a channel to go to.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Vereinsmitteilungen",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Neue Vereinsmitteilungen in Schießsport-Manager Mobile");
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * Posts one summary notification under a fixed id, so it is replaced rather than stacked; with
     * zero unread it is removed. Only a new message (alert) makes it sound or vibrate again.
     */
    static void updateSummaryNotification(Context context, JSONArray messages, boolean alert) {
        int unread = unreadCount(messages);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Once no message is unread, the summary is removed instead of being posted again.
        if (unread <= 0) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }

        ensureChannel(context);
        // The first unread entry is the newest one, because addMessage puts new messages at index
        // 0.
        JSONObject latest = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item != null && !item.optBoolean("acknowledged", false)) { latest = item; break; }
        }

        String title = latest == null ? "Neue Vereinsmitteilung" : latest.optString("subject", "Neue Vereinsmitteilung");
        String body = latest == null ? unread + " ungelesene Mitteilung(en)" : latest.optString("body", "");
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every summary.
        // FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(unread == 1 ? "Neue Vereinsmitteilung" : unread + " neue Vereinsmitteilungen")
            .setContentText(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(title + (body.isEmpty() ? "" : "\n" + body)))
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
            .setOnlyAlertOnce(false)
            .setSilent(!alert)
            .setNumber(unread)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        try {
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException ignored) {
            // Ohne Notification-Berechtigung bleibt die App-interne Eingangsspur aktiv.
        }
    }
}
