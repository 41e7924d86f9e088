// Stand-in for the outside library de.bangert.sharedlan (no registry serves it): a small JSON over
// HTTP client for an MW device on the LAN, with only the members this app calls. Its counterpart
// for tests and tries is stubs/mwdevice/MwDeviceStandIn.java.
package de.bangert.sharedlan;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class BangertLanClient {
    private final String address;
    private final String family;
    private final String role;
    private volatile String token = "";
    private volatile boolean closed;

    public BangertLanClient(String address, String family, String role) {
        this.address = address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
        this.family = family;
        this.role = role;
    }

    public JSONObject info() throws IOException {
        return request("GET", "/info", null);
    }

    public JSONObject pair(String code) throws IOException {
        JSONObject body = new JSONObject();
        put(body, "code", code);
        put(body, "family", family);
        put(body, "role", role);
        JSONObject result = request("POST", "/pair", body);
        token = result.optString("token", "");
        return result;
    }

    public String readSnapshot() throws IOException {
        return request("GET", "/snapshot", null).optString("payload", "");
    }

    public JSONObject submit(String payload, String packetId) throws IOException {
        JSONObject body = new JSONObject();
        put(body, "payload", payload);
        put(body, "packetId", packetId);
        return request("POST", "/submit", body);
    }

    public JSONObject status(String pendingId) throws IOException {
        return request("GET", "/status?pendingId=" + URLEncoder.encode(pendingId, "UTF-8"), null);
    }

    public JSONObject ack(String pendingId, String sha256) throws IOException {
        JSONObject body = new JSONObject();
        put(body, "pendingId", pendingId);
        put(body, "sha256", sha256);
        return request("POST", "/ack", body);
    }

    public void close() {
        closed = true;
        token = "";
    }

    /** Lower-case hex SHA-256 of the text's UTF-8 bytes. */
    public static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True for a dotted IPv4 literal in 10/8, 172.16/12 or 192.168/16; with allowLoopback also
     * for 127/8. Host names are never resolved.
     */
    public static boolean privateIPv4(String host, boolean allowLoopback) {
        if (host == null || !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
        int[] octets = new int[4];
        String[] parts = host.split("\\.");
        for (int i = 0; i < 4; i++) {
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255 || (parts[i].length() > 1 && parts[i].startsWith("0"))) return false;
        }
        return octets[0] == 10
            || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
            || (octets[0] == 192 && octets[1] == 168)
            || (allowLoopback && octets[0] == 127);
    }

    private static void put(JSONObject object, String key, String value) {
        try {
            object.put(key, value == null ? "" : value);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject request(String method, String path, JSONObject body) throws IOException {
        if (closed) throw new IOException("Verbindung ist geschlossen.");
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) connection.setRequestProperty("X-Pair-Token", token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (input != null) {
                try (InputStream in = input) {
                    byte[] chunk = new byte[8192];
                    for (int read; (read = in.read(chunk)) >= 0; ) buffer.write(chunk, 0, read);
                }
            }
            JSONObject result;
            try {
                result = new JSONObject(buffer.toString("UTF-8"));
            } catch (org.json.JSONException e) {
                throw new IOException("Ungueltige Antwort der Gegenseite (HTTP " + status + ").");
            }
            if (status >= 300) throw new IOException(result.optString("error", "HTTP " + status));
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
