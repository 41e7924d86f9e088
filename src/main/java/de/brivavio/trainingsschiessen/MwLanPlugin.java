/*
 * Exposes the LAN client to the Capacitor web layer as the plugin "MwLan". info connects and
 * checks the handshake, and pair, snapshot, submit, status and ack then use the stored client.
 * Every method except close runs one at a time on a single worker thread. Each of those calls
 * resolves with the result's JSON fields or rejects with the error message. The client field is
 * volatile because close and destroy clear it outside the worker.
 */
package de.brivavio.trainingsschiessen;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.bangert.sharedlan.BangertLanClient;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "MwLan")
public final class MwLanPlugin extends Plugin {
    /**
     * Set only by info after creating a client, and cleared on a failed handshake, on close and on
     * destroy.
     */
    private volatile BangertLanClient client;
    /**
     * With one thread, calls queue in arrival order, so a pair cannot run while info is replacing
     * the client.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Reads the field once so that the null check and the returned value refer to the same client.
     */
    private BangertLanClient current() throws IOException {
        BangertLanClient value = client;
        if (value == null) throw new IOException("Bitte zuerst verbinden.");
        return value;
    }

    private interface Task { JSONObject run() throws Exception; }

    private void execute(PluginCall call, Task task) {
        worker.execute(() -> {
            try {
                JSONObject result = task.run();
                JSObject out = new JSObject();
                // Copies each top-level key into a JSObject, since resolve takes a JSObject;
                // nested values are passed on as opt returns them.
                Iterator<String> keys = result.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    out.put(key, result.opt(key));
                }
                call.resolve(out);
            } catch (Exception exception) {
                // An exception without a message is rejected with a generic German text instead of
                // null.
                call.reject(exception.getMessage() == null ? "WLAN-Anfrage fehlgeschlagen." : exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void info(PluginCall call) {
        execute(call, () -> {
            String address = call.getString("address", "").trim();
            if (!address.startsWith("http://") && !address.startsWith("https://")) address = "http://" + address;
            // The previous connection is closed before the new client is created, so a failed info
            // leaves no client at all.
            BangertLanClient old = client; if (old != null) old.close();
            BangertLanClient created = new BangertLanClient(address, "MW", "M");
            // The new client is published before the handshake check. If the request or the check
            // fails, it is closed and cleared again.
            client = created;
            try {
                JSONObject result = created.info();
                // optInt returns 0 and optString returns "" for missing keys, so a reply without
                // them also fails the check.
                if (result.optInt("protocol") != 1 || !"MW".equals(result.optString("family"))) throw new IOException("Die Gegenseite ist kein passendes W.");
                return result;
            } catch (Exception error) { created.close(); client = null; throw error; }
        });
    }

    @PluginMethod
    public void pair(PluginCall call) { execute(call, () -> current().pair(call.getString("code", ""))); }

    @PluginMethod
    public void snapshot(PluginCall call) {
        execute(call, () -> {
            String payload = current().readSnapshot();
            JSONObject result = new JSONObject();
            result.put("payload", payload);
            // The hash is computed here on the received payload text and returned together with
            // it.
            result.put("sha256", BangertLanClient.sha256(payload));
            return result;
        });
    }

    @PluginMethod
    public void submit(PluginCall call) { execute(call, () -> current().submit(call.getString("payload", ""), call.getString("packetId", ""))); }

    @PluginMethod
    public void status(PluginCall call) { execute(call, () -> current().status(call.getString("pendingId", ""))); }

    @PluginMethod
    public void ack(PluginCall call) { execute(call, () -> current().ack(call.getString("pendingId", ""), call.getString("sha256", ""))); }

    @PluginMethod
    public void close(PluginCall call) {
        // Runs directly on the calling thread rather than the worker and resolves at once, even
        // when no client exists.
        BangertLanClient old = client; client = null; if (old != null) old.close();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        BangertLanClient old = client; client = null; if (old != null) old.close();
        // Stops the worker; tasks still waiting in its queue are not run.
        worker.shutdownNow();
        super.handleOnDestroy();
    }
}
