/*
 * Covers four storage plugins through AppHarness: Preferences as key-value storage, the two slots
 * of DashboardSlotStore, the trial and activation checks of LicenseStore, and the language choice
 * of AppLocale. Where a plugin persists to SharedPreferences, the tests read or edit that file
 * directly. Reading it checks what was written, and editing it checks that the plugin refuses
 * tampered state.
 */
package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoragePluginsTest {
    @Test
    public void preferencesGetSetRemoveClear() throws Exception {
        AppHarness app = new AppHarness();
        assertTrue(app.call("Preferences", "set", "{\"key\":\"a\",\"value\":\"1\"}").ok);
        // set without a value stores an empty string, as the get below shows.
        assertTrue(app.call("Preferences", "set", "{\"key\":\"b\"}").ok);
        assertEquals("1", app.call("Preferences", "get", "{\"key\":\"a\"}").data.getString("value"));
        assertEquals("", app.call("Preferences", "get", "{\"key\":\"b\"}").data.getString("value"));
        // Values are stored in the CapacitorStorage file under the plain key.
        assertEquals("1", app.activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("a", null));
        assertTrue(app.call("Preferences", "remove", "{\"key\":\"a\"}").ok);
        // A removed key comes back with a null value instead of a failed call.
        assertTrue(app.call("Preferences", "get", "{\"key\":\"a\"}").data.isNull("value"));
        assertTrue(app.call("Preferences", "clear", "{}").ok);
        // clear removed b as well.
        assertTrue(app.call("Preferences", "get", "{\"key\":\"b\"}").data.isNull("value"));
    }

    @Test
    public void preferencesRefuseMissingKey() throws Exception {
        AppHarness app = new AppHarness();
        for (String method : new String[] {"get", "set", "remove"}) {
            // A key made only of spaces counts as missing for each of the three methods.
            AppHarness.Reply reply = app.call("Preferences", method, "{\"key\":\"  \"}");
            assertFalse(reply.ok);
            assertEquals("Preference key is missing.", reply.message);
        }
    }

    @Test
    public void dashboardSlotsAreStored() throws Exception {
        AppHarness app = new AppHarness();
        // Before any setSlots, stored is false and both slots are empty.
        assertEquals(new JSONObject("{\"stored\":false,\"slot03\":\"\",\"slot04\":\"\"}").toString(),
            app.call("DashboardSlotStore", "getSlots", "{}").data.toString());
        // Only slot03 is given, so slot04 stays empty while stored turns true.
        assertTrue(app.call("DashboardSlotStore", "setSlots", "{\"slot03\":\"results\"}").ok);
        assertEquals(new JSONObject("{\"stored\":true,\"slot03\":\"results\",\"slot04\":\"\"}").toString(),
            app.call("DashboardSlotStore", "getSlots", "{}").data.toString());
    }

    @Test
    public void licenseStartsAsTrialAndRefusesInvalidCodes() throws Exception {
        AppHarness app = new AppHarness();
        // Before initialize there is no license state, so getStatus fails.
        assertFalse(app.call("LicenseStore", "getStatus", "{}").ok);
        AppHarness.Reply trial = app.call("LicenseStore", "initialize", "{\"installationId\":\"ABC-1\"}");
        assertTrue(trial.toString(), trial.ok);
        assertEquals("trial", trial.data.getString("mode"));
        assertEquals(30, trial.data.getInt("daysRemaining"));
        assertFalse(trial.data.getBoolean("expired"));
        // The installation id is stored in lower case.
        assertEquals("abc-1", app.call("LicenseStore", "getStatus", "{}").data.getString("installationId"));

        // The code is built like a real one: the M2A prefix, encoded pipe-separated fields for
        // abc-1, and a signature part that cannot verify.
        String forged = "M2A." + b64("M2|abc-1|1234567-1234567|M-L-1234567-1234567|VOLLVERSION|2026") + "." + b64("x");
        // Each case fails at a different check: the missing installation id, the wrong format
        // prefix, and the signature.
        String[][] cases = {
            {"{\"code\":\"M2A.a.b\"}", "Installations-ID fehlt."},
            {"{\"installationId\":\"abc-1\",\"code\":\"M1A.a.b\"}", "M2A-Format"},
            {"{\"installationId\":\"abc-1\",\"code\":\"" + forged + "\"}", "Signatur"},
        };
        for (String[] c : cases) {
            AppHarness.Reply reply = app.call("LicenseStore", "activate", c[0]);
            assertFalse(reply.ok);
            assertTrue(reply.message, reply.message.contains(c[1]));
        }
        // Failed activations leave the trial in place.
        assertEquals("trial", app.call("LicenseStore", "getStatus", "{}").data.getString("mode"));
    }

    @Test
    public void licenseStateEditedOutsideThePluginIsRejected() throws Exception {
        AppHarness app = new AppHarness();
        assertTrue(app.call("LicenseStore", "initialize", "{}").ok);
        android.content.SharedPreferences prefs = app.activity.getSharedPreferences("M_LicenseState_v1", Context.MODE_PRIVATE);
        // The state is a JSON string stored under payload in M_LicenseState_v1.
        JSONObject payload = new JSONObject(prefs.getString("payload", "{}"));
        payload.put("mode", "full");
        // commit writes synchronously, so the next call sees the edit.
        prefs.edit().putString("payload", payload.toString()).commit();
        // Changing the mode outside the plugin makes getStatus fail, so the plugin checks the
        // stored state beyond parsing its JSON.
        assertFalse(app.call("LicenseStore", "getStatus", "{}").ok);
    }

    @Test
    public void appLocaleStoresAppliesAndRefusesUnsupported() throws Exception {
        AppHarness app = new AppHarness();
        // With nothing stored, the app starts in de-DE.
        assertEquals("de-DE", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // The input is trimmed and lower-cased, and en maps to the tag en-GB.
        AppHarness.Reply reply = app.call("AppLocale", "setLanguage", "{\"language\":\" EN \"}");
        assertTrue(reply.toString(), reply.ok);
        assertEquals("en-GB", reply.data.getString("languageTag"));
        assertTrue(reply.data.getBoolean("changed"));
        // The new locale is applied on the main looper after the reply, so idle must run before it
        // can be checked.
        app.idle();
        assertEquals("en-GB", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // The short code is what gets stored, not the full tag.
        assertEquals("en", app.activity.getSharedPreferences("schiesssport_manager_app_locale_v1", Context.MODE_PRIVATE)
            .getString("language", null));
        assertEquals("M_APP_LOCALE_UNSUPPORTED", app.call("AppLocale", "setLanguage", "{\"language\":\"it\"}").message);
    }

    @Test
    public void storedLocaleIsAppliedAtStart() {
        android.app.Application context = org.robolectric.RuntimeEnvironment.getApplication();
        // The language is written before the harness starts, so only startup can apply it.
        context.getSharedPreferences("schiesssport_manager_app_locale_v1", Context.MODE_PRIVATE)
            .edit().putString("language", "fr").commit();
        new AppHarness();
        assertEquals("fr-FR", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    private static String b64(String text) {
        // The encoding is URL-safe Base64 without padding, used to build the parts of the forged
        // license code.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
