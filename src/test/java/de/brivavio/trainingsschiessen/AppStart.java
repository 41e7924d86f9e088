package de.brivavio.trainingsschiessen;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app under Robolectric. Without arguments it lists the registered plugins; with
 * -Dplugin=Name -Dmethod=name [-Ddata='{json}'] [-Devents=a,b] it calls that plugin method through
 * the Bridge and prints what it resolves or rejects with, and the events it emits.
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
        JSObject data = new JSObject(System.getProperty("data", "{}"));
        System.out.println(plugin + "." + System.getProperty("method") + ": "
            + app.call(plugin, System.getProperty("method"), data));
        app.idle();
        for (int i = 0; i < events.length; i++) {
            if (received[i] != null) System.out.println("event " + events[i] + ": " + received[i]);
        }
    }
}
