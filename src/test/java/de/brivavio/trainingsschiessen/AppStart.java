package de.brivavio.trainingsschiessen;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app under Robolectric. Without arguments it lists the registered plugins; with
 * -Dplugin=Name -Dmethod=name [-Ddata='{json}'] [-Devents=a,b] it calls that plugin method through
 * the Bridge and prints what it resolves or rejects with, and the events it emits. Several calls in
 * one run: -Dmethod=a,b -Ddata='[{json for a},{json for b}]'.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness();
        String plugin = System.getProperty("plugin", "");
        if (plugin.isEmpty()) {
            System.out.println("Registered plugins: " + app.pluginNames());
            return;
        }
        String[] events = System.getProperty("events", "").split(",");
        List<?>[] received = new List<?>[events.length];
        for (int i = 0; i < events.length; i++) {
            if (!events[i].isEmpty()) received[i] = app.listen(plugin, events[i]);
        }
        String[] methods = System.getProperty("method", "").split(",");
        String data = System.getProperty("data", "{}").trim();
        org.json.JSONArray arguments = data.startsWith("[") ? new org.json.JSONArray(data) : new org.json.JSONArray().put(new JSObject(data));
        for (int i = 0; i < methods.length; i++) {
            JSObject argument = JSObject.fromJSONObject(arguments.optJSONObject(i) == null ? new JSObject() : arguments.getJSONObject(i));
            System.out.println(plugin + "." + methods[i] + ": " + app.call(plugin, methods[i], argument));
        }
        // Work the plugin finishes in the background reports its events within this time.
        long until = System.currentTimeMillis() + (System.getProperty("events", "").isEmpty() ? 0 : 2000);
        do app.idle(); while (System.currentTimeMillis() < until);
        for (int i = 0; i < events.length; i++) {
            if (received[i] != null) System.out.println("event " + events[i] + ": " + received[i]);
        }
    }
}
