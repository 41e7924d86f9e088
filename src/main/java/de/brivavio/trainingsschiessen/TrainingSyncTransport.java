/*
 * Client-side LAN transport for training sync. Requests are sealed with a session key through
 * TrainingSyncProtocol and sent as a hand-written HTTP/1.1 POST over a plain socket to a validated
 * dotted-quad IPv4 address. The reply is parsed strictly and opened, and remote error codes are
 * turned into exception messages. A server endpoint can also be discovered by UDP broadcast, with
 * both directions authenticated by a MAC derived from the pairing's device key. Failures surface
 * as Exception messages holding fixed codes, and the only shared state is the daemon scheduler
 * used for socket deadlines.
 */
package de.brivavio.trainingsschiessen;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class TrainingSyncTransport {
    /**
     * UDP port that discovery requests are broadcast to; replies are only accepted when they come
     * from this same source port.
     */
    private static final int DISCOVERY_PORT = 52111;
    /**
     * One daemon thread shared by every post call; it only runs the socket-closing deadline tasks,
     * and being a daemon it does not keep the JVM alive.
     */
    private static final java.util.concurrent.ScheduledExecutorService DEADLINES =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "M-training-network-deadline");
                thread.setDaemon(true);
                return thread;
            });

    private TrainingSyncTransport() {}

    /**
     * Endpoint that has passed address(); ip is built from the parsed octets, so connecting needs
     * no name lookup.
     */
    static final class Address {
        final String host;
        final int port;
        final java.net.InetAddress ip;

        private Address(String host, int port, java.net.InetAddress ip) {
            this.host = host;
            this.port = port;
            this.ip = ip;
        }

        String normalized() {
            return "http://" + host + ":" + port;
        }
    }

    static Address address(String value) throws Exception {
        if (value == null || value.length() > 512 || !value.equals(value.trim())) {
            throw new Exception("TRAINING_LAN_ADDRESS");
        }
        java.net.URI uri;
        try {
            uri = new java.net.URI(value.startsWith("http://") ? value : "http://" + value);
        } catch (Exception error) {
            throw new Exception("TRAINING_LAN_ADDRESS", error);
        }
        String host = uri.getHost();
        // Besides the scheme and the privateIPv4 check, the path may only be empty or "/", and
        // user info, query and fragment must be absent.
        if (!"http".equals(uri.getScheme()) || host == null || !de.bangert.sharedlan.BangertLanClient.privateIPv4(host, false)
                || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath())) {
            throw new Exception("TRAINING_LAN_ADDRESS");
        }
        // Only a literal dotted-quad IPv4 host is accepted.
        String[] labels = host.split("\\.", -1);
        if (labels.length != 4) throw new Exception("TRAINING_LAN_ADDRESS");
        byte[] ipBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The pattern forbids leading zeros and allows at most three digits, so "010" fails
            // here and "256" passes the pattern but fails the range check below.
            if (!labels[i].matches("0|[1-9][0-9]{0,2}")) throw new Exception("TRAINING_LAN_ADDRESS");
            int octet = Integer.parseInt(labels[i]);
            if (octet > 255) throw new Exception("TRAINING_LAN_ADDRESS");
            ipBytes[i] = (byte) octet;
        }
        // URI reports -1 when no port was given.
        int port = uri.getPort() == -1 ? 52110 : uri.getPort();
        if (port < 1 || port > 65535) throw new Exception("TRAINING_LAN_ADDRESS");
        // getByAddress with a raw 4-byte array creates the address without any DNS lookup.
        return new Address(host, port, java.net.InetAddress.getByAddress(ipBytes));
    }

    /**
     * Seals, posts and opens in that order, passing the same serverId, deviceId, action and route
     * both ways so the response is checked against the request context; route is also the URL path
     * and must be one that post accepts.
     */
    static JSONObject exchange(
            String serverAddress,
            String serverId,
            String deviceId,
            String action,
            String route,
            JSONObject cleartext,
            byte[] sessionKey) throws Exception {
        JSONObject request = requestFrame(serverId, deviceId, action, route, cleartext, sessionKey);
        JSONObject response = post(serverAddress, route, request);
        return openResponse(response, serverId, deviceId, action, route, sessionKey);
    }

    static JSONObject requestFrame(String serverId, String deviceId, String action, String route,
                                   JSONObject cleartext, byte[] sessionKey) throws Exception {
        // Sealed with direction "request"; the resulting string map becomes the JSON frame, and
        // protocol 1 is added as a number afterwards.
        Map<String, String> envelope = TrainingSyncProtocol.seal(
                sessionKey, serverId, deviceId, action, "request", route, cleartext.toString(), null);
        return new JSONObject(envelope).put("protocol", 1);
    }

    /**
     * Every field must be a string except protocol, which must be an integral JSON number; any
     * other shape fails with TRAINING_AUTH before opening is attempted. The opened plaintext is
     * parsed with a 4 MiB limit.
     */
    static JSONObject openResponse(JSONObject response, String serverId, String deviceId, String action,
                                   String route, byte[] sessionKey) throws Exception {
        Map<String, String> envelope = new java.util.LinkedHashMap<>();
        for (String key : TrainingSyncState.keys(response)) {
            Object value = response.opt(key);
            if ("protocol".equals(key)) {
                if (!(value instanceof Integer) && !(value instanceof Long)) throw new Exception("TRAINING_AUTH");
                envelope.put(key, String.valueOf(value));
            } else {
                if (!(value instanceof String)) throw new Exception("TRAINING_AUTH");
                envelope.put(key, (String) value);
            }
        }
        JSONObject body = TrainingSyncState.parse(TrainingSyncProtocol.open(
                sessionKey, envelope, serverId, deviceId, action, "response", route), 4194304);
        // A decrypted error body is mapped by its code: revision-conflict, revoked or unauthorized
        // get their own codes, and anything else becomes TRAINING_REMOTE_REJECTED.
        if (body.has("error")) {
            String code = body.optString("code");
            if ("revision-conflict".equals(code)) throw new Exception("TRAINING_REVISION_CONFLICT");
            if ("revoked".equals(code) || "unauthorized".equals(code)) throw new Exception("TRAINING_PAIR_REVOKED");
            throw new Exception("TRAINING_REMOTE_REJECTED");
        }
        return body;
    }

    /**
     * Only the pair and sessions routes are allowed; bodies must be 1 byte to 4 MiB, and pairing
     * requests at most 16 KiB.
     */
    static JSONObject post(String value, String routePrefix, JSONObject payload) throws Exception {
        if (!"/wp-training/v1/pair".equals(routePrefix)
                && !"/wp-training/v1/sessions".equals(routePrefix)) {
            throw new Exception("TRAINING_ROUTE");
        }
        Address address = address(value);
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (body.length < 1 || body.length > 4_194_304
                || "/wp-training/v1/pair".equals(routePrefix) && body.length > 16_384) {
            throw new Exception("TRAINING_LIMIT");
        }
        try (Socket socket = new Socket()) {
            // Hard overall deadline: the socket is closed if the exchange takes longer than 30 seconds.
            java.util.concurrent.ScheduledFuture<?> deadline = DEADLINES.schedule(() -> {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }, 30L, java.util.concurrent.TimeUnit.SECONDS);
            try {
                socket.connect(new InetSocketAddress(address.ip, address.port), 5000);
                socket.setSoTimeout(10000);
                OutputStream output = socket.getOutputStream();
                // Connection: close and an exact Content-Length frame the request; the Host header
                // repeats the validated host and port.
                output.write(("POST " + routePrefix + " HTTP/1.1\r\n"
                        + "Host: " + address.host + ":" + address.port + "\r\n"
                        + "Connection: close\r\n"
                        + "Content-Type: application/json\r\n"
                        + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                output.write(body);
                output.flush();
                return readReply(socket.getInputStream());
            } finally {
                // The socket itself is still closed by try-with-resources; this only stops a
                // pending deadline task.
                deadline.cancel(false);
            }
        }
    }

    /**
     * A non-2xx status is accepted only when the body's family is WP-TRAINING, so the caller can
     * still open such a reply; any other non-2xx reply is rejected.
     */
    static JSONObject readReply(InputStream input) throws Exception {
        java.io.ByteArrayOutputStream header = new java.io.ByteArrayOutputStream();
        byte[] terminator = new byte[]{'\r', '\n', '\r', '\n'};
        int match = 0;
        // Read the header byte by byte until the blank line that ends it.
        while (match < terminator.length) {
            int next = input.read();
            if (next < 0 || header.size() >= 8192) throw new Exception("TRAINING_HTTP_HEADERS");
            if (next > 127 || next == 0) throw new Exception("TRAINING_HTTP_HEADERS");
            header.write(next);
            match = next == terminator[match] ? match + 1 : (next == '\r' ? 1 : 0);
        }
        // split drops trailing empty strings, so the blank final line yields no entry and every
        // remaining line must be a header field.
        String[] lines = new String(header.toByteArray(), StandardCharsets.US_ASCII).split("\r\n");
        if (lines.length < 1 || !lines[0].matches("HTTP/1\\.[01] [0-9]{3}(?: .*)?")) {
            throw new Exception("TRAINING_HTTP_HEADERS");
        }
        // The pattern fixes "HTTP/1.x " as 9 characters, so characters 9 to 11 are the three
        // status digits.
        int status = Integer.parseInt(lines[0].substring(9, 12));
        Map<String, String> fields = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // At most 32 fields, each with a non-empty name; a repeated name, compared
            // case-insensitively, is rejected because put returns the earlier value.
            if (colon <= 0 || fields.size() >= 32) throw new Exception("TRAINING_HTTP_HEADERS");
            String key = lines[i].substring(0, colon).toLowerCase(Locale.ROOT);
            if (!key.matches("[a-z0-9-]+") || fields.put(key, lines[i].substring(colon + 1).trim()) != null) {
                throw new Exception("TRAINING_HTTP_HEADERS");
            }
        }
        String contentLength = fields.get("content-length");
        String contentType = fields.get("content-type");
        // The body must use Content-Length with no Transfer-Encoding, and the media type must be
        // application/json, ignoring parameters such as charset.
        if (fields.containsKey("transfer-encoding") || contentLength == null
                || !contentLength.matches("[0-9]{1,8}") || contentType == null
                || !"application/json".equals(contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT))) {
            throw new Exception("TRAINING_HTTP_LENGTH");
        }
        int length = Integer.parseInt(contentLength);
        // Eight digits would allow up to 99,999,999, so the size is also capped at 4 MiB.
        if (length < 1 || length > 4_194_304) throw new Exception("TRAINING_LIMIT");
        byte[] body = new byte[length];
        int read = 0;
        // read may return fewer bytes than asked, so it loops; a return below 1 means the stream
        // ended before the declared length.
        while (read < length) {
            int count = input.read(body, read, length - read);
            if (count < 1) throw new Exception("TRAINING_HTTP_INCOMPLETE");
            read += count;
        }
        JSONObject response = TrainingSyncState.parse(TrainingSyncProtocol.strictUtf8(body), 4_194_304);
        if ((status < 200 || status > 299) && !"WP-TRAINING".equals(response.optString("family"))) {
            throw new Exception("TRAINING_REMOTE_REJECTED");
        }
        return response;
    }

    /**
     * Returns the normalized address of the first authenticated reply, or null when no usable
     * interface exists or none arrives within 5 seconds.
     */
    static String discoverEndpoint(JSONObject pairing, String deviceId) throws Exception {
        byte[] deviceKey = TrainingSyncProtocol.hex(pairing.getString("deviceKey"));
        try {
            String serverId = pairing.getString("serverId");
            // A fresh 16-byte random challenge ties replies to this request; the request MAC is
            // computed with port 0.
            String challenge = TrainingSyncProtocol.hex(TrainingSyncProtocol.random(16));
            JSONObject request = TrainingSyncState.object(
                    "family", "WP-TRAINING-DISCOVERY", "protocol", 1,
                    "serverId", serverId, "deviceId", deviceId, "challenge", challenge,
                    "mac", TrainingSyncProtocol.discoveryMac(
                            deviceKey, "request", serverId, deviceId, challenge, 0));
            byte[] payload = request.toString().getBytes(StandardCharsets.UTF_8);
            // Collect the broadcast addresses of all active private IPv4 interfaces.
            java.util.Set<java.net.InetAddress> broadcasts = new java.util.LinkedHashSet<>();
            java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                java.net.NetworkInterface network = interfaces.nextElement();
                // Interfaces that are down, loopback or point-to-point are skipped; the set
                // removes duplicate broadcast addresses.
                if (!network.isUp() || network.isLoopback() || network.isPointToPoint()) continue;
                for (java.net.InterfaceAddress address : network.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof java.net.Inet4Address
                            && address.getBroadcast() instanceof java.net.Inet4Address
                            && de.bangert.sharedlan.BangertLanClient.privateIPv4(address.getAddress().getHostAddress(), false)) {
                        broadcasts.add(address.getBroadcast());
                    }
                }
            }
            if (broadcasts.isEmpty()) return null;
            long deadline = System.nanoTime() + 5_000_000_000L;
            try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
                socket.setBroadcast(true);
                for (java.net.InetAddress broadcast : broadcasts) {
                    try {
                        socket.send(new java.net.DatagramPacket(payload, payload.length, broadcast, DISCOVERY_PORT));
                    } catch (Exception ignored) {
                    }
                }
                // Wait for the first authenticated answer until the deadline passes.
                while (System.nanoTime() < deadline && !Thread.currentThread().isInterrupted()) {
                    // The timeout is recomputed from the remaining time and kept at least 1 ms,
                    // because a socket timeout of 0 would mean waiting forever.
                    int timeout = (int) Math.max(1L, (deadline - System.nanoTime()) / 1_000_000L);
                    socket.setSoTimeout(timeout);
                    // A packet that fills the whole 2048-byte buffer may have been cut short, so
                    // it is skipped below.
                    java.net.DatagramPacket packet = new java.net.DatagramPacket(new byte[2048], 2048);
                    try {
                        socket.receive(packet);
                    } catch (java.net.SocketTimeoutException ignored) {
                        break;
                    }
                    if (packet.getLength() >= 2048 || packet.getPort() != DISCOVERY_PORT
                            || !(packet.getAddress() instanceof java.net.Inet4Address)
                            || !de.bangert.sharedlan.BangertLanClient.privateIPv4(packet.getAddress().getHostAddress(), false)) {
                        continue;
                    }
                    try {
                        JSONObject response = TrainingSyncState.parse(TrainingSyncProtocol.strictUtf8(Arrays.copyOfRange(
                                packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength())), 2048);
                        TrainingSyncState.onlyKeys(response, "family", "protocol", "serverId",
                                "deviceId", "challenge", "port", "mac");
                        int port = TrainingSyncState.integer(response, "port", 1, 65535);
                        // The response MAC covers the reply's port, so a reply whose port was
                        // altered fails the comparison.
                        if (!"WP-TRAINING-DISCOVERY".equals(response.optString("family"))
                                || TrainingSyncState.integer(response, "protocol", 1, 1) != 1
                                || !serverId.equals(response.optString("serverId"))
                                || !deviceId.equals(response.optString("deviceId"))
                                || !challenge.equals(response.optString("challenge"))
                                || !TrainingSyncProtocol.discoveryMacMatches(
                                TrainingSyncProtocol.discoveryMac(deviceKey, "response", serverId,
                                        deviceId, challenge, port), response.optString("mac"))) {
                            continue;
                        }
                        // The host is taken from the packet's source address, not from the reply
                        // body, and goes through address() again.
                        return address("http://" + packet.getAddress().getHostAddress() + ":" + port).normalized();
                    } catch (Exception ignored) {
                    }
                }
                return null;
            }
        } finally {
            // The device key copy is zeroed whether discovery succeeds, returns null or throws.
            Arrays.fill(deviceKey, (byte) 0);
        }
    }
}
