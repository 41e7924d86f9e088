/*
 * Stores string key/value pairs for the web layer in the private SharedPreferences file
 * CapacitorStorage through get, set, remove and clear. Every write uses commit, which waits for
 * the disk write and reports success, so a false result rejects the call instead of resolving it.
 */
package de.brivavio.trainingsschiessen;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "Preferences")
public class PreferencesPlugin extends Plugin {
    private static final String PREFS_NAME = "CapacitorStorage";

    /**
     * Fetched on each call; Android returns the same cached instance for a given name within a
     * process.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        // Keys made only of whitespace are rejected, but other keys are used exactly as given,
        // without trimming.
        if (key == null || key.trim().isEmpty()) {
            call.reject("Preference key is missing.");
            return;
        }

        String value = prefs().getString(key, null);
        JSObject result = new JSObject();
        // A missing key resolves with JSON null rather than an empty string, so callers can tell
        // absence apart from a stored empty value.
        result.put("value", value == null ? JSONObject.NULL : value);
        call.resolve(result);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        if (key == null || key.trim().isEmpty()) {
            call.reject("Preference key is missing.");
            return;
        }
        // A missing value is stored as an empty string, so set without a value never removes the
        // key.
        if (value == null) value = "";

        boolean committed = prefs().edit().putString(key, value).commit();
        if (!committed) {
            call.reject("Preference could not be stored.");
            return;
        }

        call.resolve();
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.trim().isEmpty()) {
            call.reject("Preference key is missing.");
            return;
        }

        boolean committed = prefs().edit().remove(key).commit();
        if (!committed) {
            call.reject("Preference could not be removed.");
            return;
        }

        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        boolean committed = prefs().edit().clear().commit();
        if (!committed) {
            call.reject("Preferences could not be cleared.");
            return;
        }

        call.resolve();
    }
}
