/*
 * Exercises the SpeechInput plugin against Robolectric's speech recognizer shadow. Events go to a
 * listener registered with app.listen and are read back as type:code pairs. A start call replies
 * either with started or with a code that says why it did not start. The first test follows a
 * start that must first get microphone permission, then a recognition with partial and final
 * results. The second walks the refusals of start and the events that stop, cancel, errors, blank
 * results and disabling produce.
 */
package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechInputTest {
    /**
     * Each start creates a new recognizer, so the latest one belongs to the session just started.
     */
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Joins the events as space-separated type:code pairs and trims the trailing space, so a whole
     * sequence can be checked in one assertion.
     */
    private static String types(List<AppHarness.Reply> events) throws Exception {
        StringBuilder out = new StringBuilder();
        for (AppHarness.Reply event : events) {
            out.append(event.data.getString("type")).append(':').append(event.data.getString("code")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void recognitionAsksForTheMicrophoneAndSendsResultsAsEvents() throws Exception {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        AppHarness app = new AppHarness();
        List<AppHarness.Reply> events = app.listen("SpeechInput", "speech");
        // Input starts disabled, so start refuses before any permission check.
        assertEquals("disabled", app.call("SpeechInput", "start", "{\"sessionId\":\"s1\"}").data.getString("code"));
        assertTrue(app.call("SpeechInput", "setEnabled", "{\"enabled\":true}").data.getBoolean("enabled"));
        AppHarness.Reply status = app.call("SpeechInput", "status", "{}");
        assertTrue(status.data.getBoolean("available"));
        assertFalse(status.data.getBoolean("granted"));

        // begin collects the reply asynchronously because the permission request is still pending.
        // idle lets the request reach the activity, and answerPermissions grants it.
        List<AppHarness.Reply> asked = app.begin("SpeechInput", "start", "{\"sessionId\":\"s1\"}");
        app.idle();
        app.answerPermissions(true);
        app.waitFor(() -> !asked.isEmpty());
        // The start that triggered the request replies permissionGranted instead of starting, so a
        // second start is needed.
        assertEquals("permissionGranted", asked.get(0).data.getString("code"));

        AppHarness.Reply started = app.call("SpeechInput", "start", "{\"sessionId\":\"s1\",\"language\":\"en\"}");
        assertTrue(started.data.getBoolean("started"));
        assertTrue(started.data.getBoolean("onDevice"));
        // The short code en is mapped to the tag en-US for the recognizer.
        assertEquals("en-US", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnPartialResults(AppHarness.heard("Zehn"));
        // The final text is trimmed of its leading and trailing spaces.
        recognizer().triggerOnResults(AppHarness.heard(" Zehn Ringe "));
        app.idle();
        // Events appear only after idle has run the main looper.
        assertEquals("partial: result:", types(events));
        assertEquals("Zehn Ringe", events.get(1).data.getString("text"));
        assertEquals("s1", events.get(1).data.getString("sessionId"));
        // The recognizer is destroyed once a final result has arrived.
        assertTrue(recognizer().isDestroyed());
    }

    @Test
    public void stopCancelAndTheRulesStartRestsOn() throws Exception {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        AppHarness app = new AppHarness();
        // Granting the permission up front keeps start from stopping to ask.
        shadowOf(app.activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        List<AppHarness.Reply> events = app.listen("SpeechInput", "speech");
        app.call("SpeechInput", "setEnabled", "{\"enabled\":true}");
        assertEquals("unavailable", app.call("SpeechInput", "start", "{\"sessionId\":\"s1\"}").data.getString("code"));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        // A session id containing a space is invalid.
        assertEquals("invalid", app.call("SpeechInput", "start", "{\"sessionId\":\"a b\"}").data.getString("code"));

        assertTrue(app.call("SpeechInput", "start", "{\"sessionId\":\"s1\"}").data.getBoolean("started"));
        // A second session while the first is running is refused as busy.
        assertEquals("busy", app.call("SpeechInput", "start", "{\"sessionId\":\"s2\"}").data.getString("code"));
        // A stop with a different session id is ignored.
        assertFalse(app.call("SpeechInput", "stop", "{\"sessionId\":\"s2\"}").data.getBoolean("stopped"));
        assertTrue(app.call("SpeechInput", "stop", "{\"sessionId\":\"s1\"}").data.getBoolean("stopped"));
        // The session can still be cancelled after stop, so a second cancel finds nothing to
        // cancel.
        assertTrue(app.call("SpeechInput", "cancel", "{\"sessionId\":\"s1\"}").data.getBoolean("cancelled"));
        assertFalse(app.call("SpeechInput", "cancel", "{\"sessionId\":\"s1\"}").data.getBoolean("cancelled"));

        assertTrue(app.call("SpeechInput", "start", "{\"sessionId\":\"s3\"}").data.getBoolean("started"));
        // The network timeout ends s3, which lets s4 start.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT);
        assertTrue(app.call("SpeechInput", "start", "{\"sessionId\":\"s4\"}").data.getBoolean("started"));
        // A blank result is treated as no match and ends s4.
        recognizer().triggerOnResults(AppHarness.heard("  "));
        assertTrue(app.call("SpeechInput", "start", "{\"sessionId\":\"s5\"}").data.getBoolean("started"));
        // setEnabled without an enabled flag disables input and closes the running s5.
        app.call("SpeechInput", "setEnabled", "{}");
        // Traced: stopping s1 gives processing, cancelling it gives closed:cancelled, the timeout
        // gives error:network, the blank result gives error:noMatch, and disabling during s5 gives
        // closed:disabled.
        assertEquals("processing: closed:cancelled error:network error:noMatch closed:disabled", types(events));
    }
}
