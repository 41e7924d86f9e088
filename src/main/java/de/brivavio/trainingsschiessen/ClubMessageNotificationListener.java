/*
 * Captures notifications that other apps post when their text contains one of the configured
 * sender names, and turns each match into a JSON message saved through ClubMessageStore. The
 * sender list comes from the same shared preferences key that ClubMessagePlugin.setMonitoredSender
 * writes, so nothing is captured until a sender has been set. Matching runs on all text extras of
 * the notification, lowercased and with whitespace collapsed. Subject and body are then picked
 * from the cleaned title, text, big text and text lines.
 */
package de.brivavio.trainingsschiessen;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ClubMessageNotificationListener extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The app's own notifications are skipped. The summary that ClubMessageStore posts shows
        // message subjects, which can contain the sender name, so without this check it could be
        // captured as a new message again and again.
        if (sbn == null || sbn.getNotification() == null || getPackageName().equals(sbn.getPackageName())) return;

        SharedPreferences prefs = ClubMessageStore.prefs(this);
        String storedSender = prefs.getString(ClubMessageStore.KEY_SENDER, "");
        String sender = storedSender == null ? "" : storedSender.trim();
        // An empty or blank sender setting turns capturing off.
        if (sender.isEmpty()) return;

        Notification notification = sbn.getNotification();
        // Each of these extras may be absent and come back null. add() and clean() turn null into
        // nothing, so no further checks are needed.
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence bigText = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        CharSequence subText = notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        CharSequence infoText = notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
        CharSequence summaryText = notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        CharSequence conversationTitle = notification.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        CharSequence[] textLines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

        List<String> searchableParts = new ArrayList<>();
        add(searchableParts, title);
        add(searchableParts, text);
        add(searchableParts, bigText);
        add(searchableParts, subText);
        add(searchableParts, infoText);
        add(searchableParts, summaryText);
        add(searchableParts, conversationTitle);
        if (textLines != null) {
            for (CharSequence line : textLines) add(searchableParts, line);
        }

        // Normalizing makes matching ignore case and line breaks. For example, "Club\n  NEWS"
        // becomes "club news", which matches a sender setting of "Club News".
        String joinedNotification = normalize(TextUtils.join("\n", searchableParts));
        if (!matchesMonitoredSender(joinedNotification, sender)) return;

        String subject = clean(title);
        String body = clean(text);
        String bigBody = clean(bigText);
        // Text lines are the lines of an inbox-style notification. They act as the body when there
        // is no big text.
        String bodyLines = joinLines(textLines);
        // The notification text becomes the subject unless it only repeats the sender
        if (!body.isEmpty() && !matchesMonitoredSender(normalize(body), sender)) subject = body;
        if (subject.isEmpty()) subject = "Vereinsmitteilung";
        // The body is chosen in this order: big text first, then the joined text lines, then the
        // plain text.
        String messageBody = !bigBody.isEmpty() ? bigBody : (!bodyLines.isEmpty() ? bodyLines : body);
        // A body equal to the subject is dropped so the same text is not stored twice.
        if (messageBody.equals(subject)) messageBody = "";

        try {
            JSONObject message = new JSONObject();
            // The id joins the notification key with its post time. The same notification posted
            // again at another time gets a new id, while an identical key and time replaces the
            // older entry in addMessage.
            message.put("id", sbn.getKey() + "-" + sbn.getPostTime());
            message.put("sourceKey", sbn.getKey());
            message.put("sender", sender.trim());
            message.put("subject", subject);
            message.put("body", messageBody);
            message.put("receivedAt", sbn.getPostTime());
            message.put("acknowledged", false);
            message.put("sourcePackage", sbn.getPackageName());
            ClubMessageStore.addMessage(this, message);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true if any configured sender, after normalizing, occurs as a substring of the
     * already normalized text. A substring match means "club" also matches "clubhouse".
     */
    private static boolean matchesMonitoredSender(String searchableText, String monitoredSenders) {
        if (searchableText == null || searchableText.isEmpty() || monitoredSenders == null) return false;
        // Senders are separated by ";", "|" or newlines, and a run of separators counts as one.
        // For example, "Verein; Club|Team" gives "Verein", " Club" and "Team", which normalize()
        // then trims and lowercases.
        String[] parts = monitoredSenders.split("[;|\\n]+");
        for (String part : parts) {
            String sender = normalize(part);
            if (!sender.isEmpty() && searchableText.contains(sender)) return true;
        }
        return false;
    }

    /**
     * Lowercasing with Locale.ROOT keeps the result the same whatever the device language is.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /**
     * Cleans the value and adds it only if something is left, so blank extras never add empty
     * lines to the joined text.
     */
    private static void add(List<String> target, CharSequence value) {
        String clean = clean(value);
        if (!clean.isEmpty()) target.add(clean);
    }

    /**
     * Null or empty input gives "". Otherwise the non-blank cleaned lines are joined with
     * newlines.
     */
    private static String joinLines(CharSequence[] lines) {
        if (lines == null || lines.length == 0) return "";
        List<String> clean = new ArrayList<>();
        for (CharSequence line : lines) add(clean, line);
        return TextUtils.join("\n", clean);
    }

    /**
     * Strips HTML markup and entities some apps put in notification text, keeping its line
     * breaks and a "<" that starts no tag, then trims.
     */
    private static String clean(CharSequence value) {
        if (value == null) return "";
        // Newlines become <br> because Html.fromHtml treats a raw newline as plain whitespace. A
        // "<" not followed by a letter, "/", "!" or "?" is escaped so text such as "a < b"
        // survives parsing.
        String s = value.toString().replace("\n", "<br>").replaceAll("<(?![A-Za-z/!?])", "&lt;");
        // The two-argument fromHtml exists from Android N on; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        }
        return Html.fromHtml(s).toString().trim();
    }
}
