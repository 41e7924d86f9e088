// Stand-in for the club's training server (another program, not rebuilt here). It serves
// /wp-training/v1/pair and /wp-training/v1/sessions over HTTP on this machine's private IPv4
// address, with the app's TrainingSyncProtocol for its side of the sealed envelope, and answers
// LAN discovery on UDP port 52111 with its current HTTP port. Pairing gives a device a member id
// and a device key; sessions are kept per device and club and acknowledged with receipts. A
// revoked device is answered with the code "revoked". Its state (ids, pairings, sessions) is kept
// in the state file it is given, so a restart on another port keeps the pairings.
// Start it on the private LAN (scripts/lan.sh), from the project's root after a build:
//   java -cp target/classes:<android-all jar> stubs/trainingserver/trainingserver/TrainingServerStandIn.java [state-file] [port]
// It prints an invitation; a line "revoke <deviceId>" on its standard input revokes that device.
package trainingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bangert.sharedlan.BangertLanClient;
import de.brivavio.trainingsschiessen.TrainingSyncProtocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrainingServerStandIn {
    public static final int DISCOVERY_PORT = 52111;
    private static final long INVITATION_MILLIS = 24L * 60 * 60 * 1000;

    private final Path stateFile;
    /** serverId, clubId, clubName, invitations, members (shooterId to memberId), devices, sessions. */
    private final JSONObject state;
    private final String host;
    private final HttpServer http;
    private final DatagramSocket discovery;
    private int requests;

    /** Loads the state file when it exists (a null file keeps the state in memory only). */
    public TrainingServerStandIn(Path stateFile, int port, String clubName) throws Exception {
        host = ownPrivateAddress();
        this.stateFile = stateFile;
        if (stateFile != null && Files.exists(stateFile)) {
            state = new JSONObject(new String(Files.readAllBytes(stateFile), StandardCharsets.UTF_8));
        } else {
            state = new JSONObject().put("serverId", "srv-" + TrainingSyncProtocol.hex(TrainingSyncProtocol.random(8)))
                .put("clubId", "club-" + TrainingSyncProtocol.hex(TrainingSyncProtocol.random(4))).put("clubName", clubName)
                .put("invitations", new JSONObject()).put("members", new JSONObject())
                .put("devices", new JSONObject()).put("sessions", new JSONObject());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        http.createContext("/wp-training/v1/pair", exchange -> answer(exchange, true));
        http.createContext("/wp-training/v1/sessions", exchange -> answer(exchange, false));
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(DISCOVERY_PORT));
    }

    public static void main(String[] args) throws Exception {
        TrainingServerStandIn server;
        try {
            server = new TrainingServerStandIn(args.length > 0 ? Paths.get(args[0]) : null,
                args.length > 1 ? Integer.parseInt(args[1]) : 0, "Schützenverein am See");
        } catch (IllegalStateException error) {
            System.err.println(error.getMessage());
            System.exit(2);
            return;
        }
        server.start();
        System.out.println("Training server stand-in for " + server.state.getString("clubName") + " at http://"
            + server.host + ":" + server.port() + ", discovery on UDP " + DISCOVERY_PORT);
        System.out.println("club id: " + server.state.getString("clubId"));
        System.out.println("invitation (as a JSON string): " + JSONObject.quote(server.invitation().toString()));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && "revoke".equals(words[0])) {
                System.out.println(server.revoke(words[1]) ? "revoked " + words[1] : "no such device " + words[1]);
            }
        }
    }

    /** The address the app's check accepts: a private IPv4 on an interface that is up and no loopback. */
    private static String ownPrivateAddress() throws IOException {
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback()) continue;
            for (InterfaceAddress address : network.getInterfaceAddresses()) {
                String text = address.getAddress().getHostAddress();
                if (address.getAddress() instanceof Inet4Address && BangertLanClient.privateIPv4(text, false)) return text;
            }
        }
        throw new IllegalStateException("No private IPv4 address on this machine's interfaces: run the stand-in on the"
            + " private test LAN, e.g. scripts/lan.sh java ... TrainingServerStandIn.java");
    }

    public void start() {
        http.start();
        Thread thread = new Thread(this::discover, "training-server-discovery");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        http.stop(0);
        discovery.close();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** A fresh invitation to this club, valid for a day. */
    public synchronized JSONObject invitation() throws Exception {
        String invitationId = "inv-" + TrainingSyncProtocol.hex(TrainingSyncProtocol.random(8));
        JSONObject invitation = new JSONObject().put("format", "WP-TRAINING-INVITATION").put("protocol", 1)
            .put("address", host + ":" + port()).put("serverId", state.getString("serverId"))
            .put("clubId", state.getString("clubId")).put("clubName", state.getString("clubName"))
            .put("invitationId", invitationId).put("secret", TrainingSyncProtocol.hex(TrainingSyncProtocol.random(32)))
            .put("expiresAt", System.currentTimeMillis() + INVITATION_MILLIS);
        state.getJSONObject("invitations").put(invitationId, invitation);
        save();
        return invitation;
    }

    public synchronized boolean revoke(String deviceId) throws Exception {
        JSONObject device = state.getJSONObject("devices").optJSONObject(deviceId);
        if (device == null) return false;
        device.put("revoked", true);
        save();
        return true;
    }

    /** The sessions a device uploaded for this club: trainingId to revision, sha256 and payload. */
    public synchronized JSONObject sessions(String deviceId) throws Exception {
        JSONObject byClub = state.getJSONObject("sessions").optJSONObject(deviceId);
        JSONObject sessions = byClub == null ? null : byClub.optJSONObject(state.getString("clubId"));
        return sessions == null ? new JSONObject() : new JSONObject(sessions.toString());
    }

    /** The number of HTTP requests answered so far. */
    public synchronized int requests() {
        return requests;
    }

    private void save() throws IOException {
        if (stateFile != null) Files.write(stateFile, state.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answer(HttpExchange exchange, boolean pairing) throws IOException {
        int status;
        String reply;
        try {
            String route = exchange.getRequestURI().getPath();
            JSONObject frame = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> envelope = new LinkedHashMap<>();
            for (Iterator<String> keys = frame.keys(); keys.hasNext(); ) {
                String key = keys.next();
                envelope.put(key, String.valueOf(frame.get(key)));
            }
            synchronized (this) {
                requests++;
                String deviceId = envelope.getOrDefault("deviceId", "");
                String action = envelope.getOrDefault("action", "");
                byte[] key = key(pairing, deviceId, action);
                if (key == null || !state.getString("serverId").equals(envelope.get("serverId"))) {
                    throw new IllegalArgumentException("unknown");
                }
                JSONObject body = new JSONObject(TrainingSyncProtocol.open(key, envelope, state.getString("serverId"),
                    deviceId, action, "request", route));
                JSONObject device = state.getJSONObject("devices").optJSONObject(deviceId);
                JSONObject result;
                if (device != null && device.optBoolean("revoked")) {
                    result = new JSONObject().put("error", "device revoked").put("code", "revoked");
                } else {
                    result = pairing ? pair(deviceId, body) : store(deviceId, action, body);
                }
                save();
                status = result.has("error") ? 403 : 200;
                reply = new JSONObject(TrainingSyncProtocol.seal(key, state.getString("serverId"), deviceId, action,
                    "response", route, result.toString(), null)).put("protocol", 1).toString();
            }
        } catch (Exception error) {
            // Without a known key there is nothing to seal a reply with.
            status = 403;
            reply = "{\"error\":\"unknown device, invitation or envelope\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /** The pair request's key is its invitation's secret while it is valid; sessions use the device key. */
    private byte[] key(boolean pairing, String deviceId, String action) throws Exception {
        if (pairing) {
            JSONObject invitation = state.getJSONObject("invitations").optJSONObject(action);
            return invitation == null || invitation.getLong("expiresAt") <= System.currentTimeMillis()
                ? null : TrainingSyncProtocol.hex(invitation.getString("secret"));
        }
        JSONObject device = state.getJSONObject("devices").optJSONObject(deviceId);
        return device == null ? null : TrainingSyncProtocol.hex(device.getString("deviceKey"));
    }

    /** A device keeps its member id and key when it pairs again; a shooter keeps one member id. */
    private JSONObject pair(String deviceId, JSONObject body) throws Exception {
        JSONObject devices = state.getJSONObject("devices");
        JSONObject device = devices.optJSONObject(deviceId);
        if (device == null) {
            String shooterId = body.getString("shooterId");
            JSONObject members = state.getJSONObject("members");
            if (!members.has(shooterId)) members.put(shooterId, "m-" + TrainingSyncProtocol.hex(TrainingSyncProtocol.random(6)));
            device = new JSONObject().put("memberId", members.getString(shooterId)).put("shooterId", shooterId)
                .put("label", body.optString("deviceLabel")).put("shooterName", body.optString("shooterName"))
                .put("deviceKey", TrainingSyncProtocol.hex(TrainingSyncProtocol.random(32))).put("revoked", false);
            devices.put(deviceId, device);
            System.out.println("paired device " + deviceId + " (" + device.getString("label") + ") as member "
                + device.getString("memberId"));
        }
        return new JSONObject().put("status", "paired").put("serverId", state.getString("serverId"))
            .put("deviceId", deviceId).put("clubId", state.getString("clubId")).put("clubName", state.getString("clubName"))
            .put("memberId", device.getString("memberId")).put("deviceKey", device.getString("deviceKey"));
    }

    /**
     * Keeps each session unless a higher revision is held; the receipts tell what was stored, what
     * was held already and what a newer revision superseded. The same revision with another hash
     * refuses the whole batch.
     */
    private JSONObject store(String deviceId, String batchId, JSONObject body) throws Exception {
        String clubId = state.getString("clubId");
        if (!clubId.equals(body.optString("clubId")) || !batchId.equals(body.optString("batchId"))) {
            return new JSONObject().put("error", "wrong club or batch").put("code", "bad-request");
        }
        JSONObject byClub = state.getJSONObject("sessions").optJSONObject(deviceId);
        if (byClub == null) state.getJSONObject("sessions").put(deviceId, byClub = new JSONObject());
        JSONObject held = byClub.optJSONObject(clubId);
        if (held == null) byClub.put(clubId, held = new JSONObject());
        JSONArray sessions = body.getJSONArray("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject entry = sessions.getJSONObject(i);
            JSONObject known = held.optJSONObject(entry.getString("trainingId"));
            if (!TrainingSyncProtocol.sha256(entry.getString("payload")).equals(entry.getString("sha256"))) {
                return new JSONObject().put("error", "sha256 does not match the payload").put("code", "bad-record");
            }
            if (known != null && known.getInt("revision") == entry.getInt("revision")
                && !known.getString("sha256").equals(entry.getString("sha256"))) {
                return new JSONObject().put("error", "revision conflict").put("code", "revision-conflict");
            }
        }
        JSONArray receipts = new JSONArray();
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject entry = sessions.getJSONObject(i);
            String trainingId = entry.getString("trainingId");
            JSONObject known = held.optJSONObject(trainingId);
            String status = known == null || known.getInt("revision") < entry.getInt("revision") ? "stored"
                : known.getInt("revision") == entry.getInt("revision") ? "duplicate" : "superseded";
            if ("stored".equals(status)) {
                held.put(trainingId, known = new JSONObject().put("revision", entry.getInt("revision"))
                    .put("sha256", entry.getString("sha256")).put("payload", entry.getString("payload")));
            }
            receipts.put(new JSONObject().put("trainingId", trainingId).put("revision", entry.getInt("revision"))
                .put("sha256", entry.getString("sha256")).put("status", status)
                .put("storedRevision", known.getInt("revision")).put("storedSha256", known.getString("sha256")));
        }
        return new JSONObject().put("status", "committed").put("clubId", clubId).put("batchId", batchId)
            .put("receipts", receipts);
    }

    /** Answers an authenticated discovery request of a paired device with the current HTTP port. */
    private void discover() {
        byte[] buffer = new byte[2048];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                JSONObject request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                String serverId = request.optString("serverId");
                String deviceId = request.optString("deviceId");
                String challenge = request.optString("challenge");
                byte[] key;
                synchronized (this) {
                    JSONObject device = state.getJSONObject("devices").optJSONObject(deviceId);
                    if (!"WP-TRAINING-DISCOVERY".equals(request.optString("family")) || device == null
                        || device.optBoolean("revoked") || !state.getString("serverId").equals(serverId)) continue;
                    key = TrainingSyncProtocol.hex(device.getString("deviceKey"));
                }
                if (!TrainingSyncProtocol.discoveryMacMatches(TrainingSyncProtocol.discoveryMac(key, "request", serverId,
                    deviceId, challenge, 0), request.optString("mac"))) continue;
                int port = port();
                byte[] reply = new JSONObject().put("family", "WP-TRAINING-DISCOVERY").put("protocol", 1)
                    .put("serverId", serverId).put("deviceId", deviceId).put("challenge", challenge).put("port", port)
                    .put("mac", TrainingSyncProtocol.discoveryMac(key, "response", serverId, deviceId, challenge, port))
                    .toString().getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception error) {
                // A closed socket ends the loop; a malformed request is dropped.
            }
        }
    }
}
