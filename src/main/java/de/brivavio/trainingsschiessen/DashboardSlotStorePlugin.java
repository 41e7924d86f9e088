/*
 * Capacitor plugin "DashboardSlotStore" that keeps two string slots and a "stored" flag in private
 * SharedPreferences. Until setSlots has once succeeded, getSlots reports stored false with empty
 * slots. This lets callers tell "never saved" from "saved as empty".
 */
package de.brivavio.trainingsschiessen;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DashboardSlotStore")
public class DashboardSlotStorePlugin extends Plugin {
    private static final String PREFS_NAME = "schiesssport_manager_dashboard_slots_v2";
    private static final String KEY_STORED = "stored";
    private static final String KEY_SLOT_03 = "slot_03";
    private static final String KEY_SLOT_04 = "slot_04";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void getSlots(PluginCall call) {
        SharedPreferences sharedPreferences = prefs();
        JSObject result = new JSObject();
        // The flag is false only while nothing has been saved. After a successful setSlots it
        // stays true, even when both slots are empty.
        result.put("stored", sharedPreferences.getBoolean(KEY_STORED, false));
        result.put("slot03", sharedPreferences.getString(KEY_SLOT_03, ""));
        result.put("slot04", sharedPreferences.getString(KEY_SLOT_04, ""));
        call.resolve(result);
    }

    @PluginMethod
    public void setSlots(PluginCall call) {
        // Missing arguments are stored as empty strings, and the null checks below do the same for
        // explicit nulls.
        String slot03 = call.getString("slot03", "");
        String slot04 = call.getString("slot04", "");
        // commit() writes synchronously and reports success, so the call can be rejected when the
        // write fails instead of resolving silently.
        boolean saved = prefs().edit()
            .putBoolean(KEY_STORED, true)
            .putString(KEY_SLOT_03, slot03 == null ? "" : slot03)
            .putString(KEY_SLOT_04, slot04 == null ? "" : slot04)
            .commit();
        if (!saved) {
            call.reject("Dashboard-Plätze konnten nicht gespeichert werden.");
            return;
        }
        call.resolve();
    }
}
