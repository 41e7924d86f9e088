/*
 * Pairs this device with club training servers and uploads queued training sessions to them. All
 * pairing data lives in one JSON state document kept by TrainingSyncStore, and every
 * read-modify-save of it happens under TrainingSyncStore.LOCK. Network exchanges run outside that
 * lock, so pair and flush re-read the state afterwards and drop their result if the device id or
 * the pairing changed meanwhile. flush also holds FLUSH_LOCK, so only one upload pass runs at a
 * time. Failures are reduced to TRAINING_* codes by safeMessage.
 */
package de.brivavio.trainingsschiessen;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrainingSyncEngine {
    private static final Object FLUSH_LOCK = new Object();

    /**
     * Called after a club's batch has been acknowledged and saved; sessions is the size of that
     * batch.
     */
    interface Listener {
        void committed(String clubId, int sessions);
    }

    private TrainingSyncEngine() { }

    /**
     * Passes through only messages shaped like a code, e.g. "TRAINING_PAIR_REVOKED". A null
     * message, lowercase text or any other exception text becomes TRAINING_UNAVAILABLE, so stored
     * lastError values hold codes only.
     */
    static String safeMessage(Exception error) {
        String code = error.getMessage();
        return code != null && code.matches("TRAINING_[A-Z0-9_]+")
                ? code : "TRAINING_UNAVAILABLE";
    }

    /**
     * Reads under the store lock so it does not interleave with another caller's read-modify-save.
     */
    static JSONObject pairs(Context context, boolean security) throws Exception {
        synchronized (TrainingSyncStore.LOCK) {
            return TrainingSyncState.publicPairs(new TrainingSyncStore(context).read(), security);
        }
    }

    static JSONObject forget(Context context, String clubId) throws Exception {
        synchronized (TrainingSyncStore.LOCK) {
            TrainingSyncStore store = new TrainingSyncStore(context);
            JSONObject state = store.read();
            // Writes only when a pair for clubId was present; an unknown club returns the current
            // pairs unchanged.
            if (state.getJSONObject("pairs").remove(clubId) != null) store.save(state);
            return TrainingSyncState.publicPairs(state, false);
        }
    }

    /**
     * Read, queue and save happen under one lock hold, so a concurrent flush or pair cannot save a
     * state that lacks these sessions.
     */
    static JSONObject queue(Context context, String clubId, JSONArray sessions) throws Exception {
        synchronized (TrainingSyncStore.LOCK) {
            TrainingSyncStore store = new TrainingSyncStore(context);
            JSONObject state = store.read();
            TrainingSyncState.queue(state, clubId, sessions);
            store.save(state);
            return TrainingSyncState.publicPairs(state, false);
        }
    }

    static JSONObject pair(
            Context context,
            String invitationText,
            String deviceName,
            String shooterId,
            String shooterName,
            String homeClub
    ) throws Exception {
        JSONObject invitation = TrainingSyncState.parse(invitationText, 16384);
        TrainingSyncState.onlyKeys(
                invitation,
                "format",
                "protocol",
                "address",
                "serverId",
                "clubId",
                "clubName",
                "invitationId",
                "secret",
                "expiresAt"
        );
        Object expiresAt = invitation.opt("expiresAt");
        // expiresAt must be a JSON integer (Long or Integer, not a double or a string) lying in
        // the future. A wrong format or a protocol other than 1 is also reported as
        // TRAINING_INVITATION_EXPIRED.
        if (!"WP-TRAINING-INVITATION".equals(invitation.optString("format"))
                || TrainingSyncState.integer(invitation, "protocol", 1, 1) != 1
                || (!(expiresAt instanceof Long) && !(expiresAt instanceof Integer))
                || ((Number) expiresAt).longValue() <= System.currentTimeMillis()) {
            throw new Exception("TRAINING_INVITATION_EXPIRED");
        }
        String serverId = TrainingSyncState.text(invitation, "serverId");
        String clubId = TrainingSyncState.text(invitation, "clubId");
        String invitationId = TrainingSyncState.text(invitation, "invitationId");
        // The shooter id comes from the caller, not from the invitation, but must pass the same id
        // check.
        if (!TrainingSyncProtocol.id(serverId)
                || !TrainingSyncProtocol.id(clubId)
                || !TrainingSyncProtocol.id(invitationId)
                || !TrainingSyncProtocol.id(shooterId)) {
            throw new Exception("TRAINING_IDENTITY");
        }
        String address = TrainingSyncTransport.address(
                TrainingSyncState.text(invitation, "address")
        ).normalized();
        JSONObject requestBody = TrainingSyncState.object(
                "deviceLabel",
                TrainingSyncState.clean(deviceName, 128, true),
                "shooterId",
                shooterId,
                "shooterName",
                TrainingSyncState.clean(shooterName, 240, false),
                "homeClub",
                TrainingSyncState.clean(homeClub, 240, false)
        );
        boolean alreadyPaired;
        String deviceId;
        // Refuses a club already paired to another server or another shooter; a stored pair
        // without shooterId accepts any shooter. If nothing is stored yet, the state is saved
        // first, so the deviceId sent to the server is the one kept on disk.
        synchronized (TrainingSyncStore.LOCK) {
            TrainingSyncStore store = new TrainingSyncStore(context);
            JSONObject preparation = store.read();
            JSONObject existingPair = preparation.getJSONObject("pairs").optJSONObject(clubId);
            alreadyPaired = existingPair != null;
            if (existingPair != null && (!serverId.equals(existingPair.optString("serverId"))
                    || existingPair.has("shooterId")
                    && !shooterId.equals(existingPair.optString("shooterId")))) {
                throw new Exception("TRAINING_ALREADY_PAIRED");
            }
            if (!store.exists()) {
                store.save(preparation);
            }
            deviceId = preparation.getString("deviceId");
        }
        // The invitation secret is zeroed in the finally block, whether the exchange succeeds or
        // throws.
        byte[] secret = TrainingSyncProtocol.hex(
                TrainingSyncState.text(invitation, "secret"));
        JSONObject response;
        try {
            response = TrainingSyncTransport.exchange(
                    address,
                    serverId,
                    deviceId,
                    invitationId,
                    "/wp-training/v1/pair",
                    requestBody,
                    secret
            );
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
        // The response must echo the same server, device and club, and carry a valid member id and
        // device key; otherwise nothing is stored.
        if (!"paired".equals(response.optString("status"))
                || !serverId.equals(response.optString("serverId"))
                || !deviceId.equals(response.optString("deviceId"))
                || !clubId.equals(response.optString("clubId"))
                || !TrainingSyncProtocol.id(response.optString("memberId"))
                || !TrainingSyncProtocol.hashText(response.optString("deviceKey"))) {
            throw new Exception("TRAINING_PAIR_BINDING");
        }
        String clubName = TrainingSyncState.clean(
                TrainingSyncState.text(response, "clubName"), 200, true);
        // The lock was released during the network call, so the state is re-read. A changed
        // deviceId, or a pair removed by forget since the first check, invalidates this result.
        synchronized (TrainingSyncStore.LOCK) {
            TrainingSyncStore store = new TrainingSyncStore(context);
            JSONObject state = store.read();
            if (!deviceId.equals(state.getString("deviceId"))) {
                throw new Exception("TRAINING_PAIR_BINDING");
            }
            JSONObject pair = state.getJSONObject("pairs").optJSONObject(clubId);
            if (alreadyPaired && pair == null) {
                throw new Exception("TRAINING_PAIR_BINDING");
            }
            // Re-pairing an existing club is accepted only if the server returns the same device
            // key and member id as before.
            if (pair != null && (!serverId.equals(pair.optString("serverId"))
                    || !response.getString("deviceKey").equals(pair.optString("deviceKey"))
                    || !response.getString("memberId").equals(pair.optString("memberId"))
                    || pair.has("shooterId") && !shooterId.equals(pair.optString("shooterId")))) {
                throw new Exception("TRAINING_ALREADY_PAIRED");
            }
            // An existing pair keeps its outbox, acknowledged and lastSync; a new pair starts
            // empty with lastSync 0. lastError is cleared in both cases.
            JSONObject updated = TrainingSyncState.object(
                    "clubId",
                    clubId,
                    "clubName",
                    clubName,
                    "serverId",
                    serverId,
                    "address",
                    address,
                    "deviceKey",
                    response.getString("deviceKey"),
                    "memberId",
                    response.getString("memberId"),
                    "shooterId",
                    shooterId,
                    "outbox",
                    pair == null ? new JSONObject() : pair.getJSONObject("outbox"),
                    "acknowledged",
                    pair == null ? new JSONObject() : pair.getJSONObject("acknowledged"),
                    "lastSync",
                    pair == null ? 0L : pair.optLong("lastSync"),
                    "lastError",
                    ""
            );
            state.getJSONObject("pairs").put(clubId, updated);
            store.save(state);
            return TrainingSyncState.publicPairs(state, false);
        }
    }

    /**
     * A null record on either side counts as a different binding, which is how flush notices a
     * pair that was forgotten.
     */
    private static boolean sameBinding(JSONObject a, JSONObject b) {
        return a != null && b != null
                && a.optString("serverId").equals(b.optString("serverId"))
                && a.optString("deviceKey").equals(b.optString("deviceKey"))
                && a.optString("memberId").equals(b.optString("memberId"));
    }

    /**
     * Sends at most one batch per paired club, in turn. FLUSH_LOCK is held for the whole pass, so
     * a second caller waits until the first finishes.
     */
    static void flush(Context context, Listener listener) throws Exception {
        synchronized (FLUSH_LOCK) {
            TrainingSyncStore store = new TrainingSyncStore(context);
            final List<String> clubIds;
            synchronized (TrainingSyncStore.LOCK) {
                // Nothing has ever been stored, so there is nothing to upload.
                if (!store.exists()) return;
                // The club ids are captured once. A club added during the pass waits for the next
                // flush; a removed club is skipped when its pair reads as null.
                clubIds = TrainingSyncState.keys(store.read().getJSONObject("pairs"));
            }
            for (String clubId : clubIds) {
                // Checked between clubs, so an interrupt ends the pass without starting the next
                // upload.
                if (Thread.currentThread().isInterrupted()) return;
                final JSONObject pair;
                final JSONArray batch;
                final String deviceId;
                synchronized (TrainingSyncStore.LOCK) {
                    JSONObject state = store.read();
                    pair = state.getJSONObject("pairs").optJSONObject(clubId);
                    // Revoked pairs are never retried, and a club with an empty batch sends no
                    // request.
                    if (pair == null || "TRAINING_PAIR_REVOKED".equals(
                            pair.optString("lastError"))) continue;
                    batch = TrainingSyncState.batch(pair);
                    if (batch.length() == 0) continue;
                    deviceId = state.getString("deviceId");
                }
                try {
                    // A 32-character hex id (a UUID without its four dashes). The same id is
                    // reused if the request is retried at a rediscovered address.
                    String batchId = UUID.randomUUID().toString().replace("-", "");
                    JSONObject requestBody = TrainingSyncState.object(
                            "clubId",
                            clubId,
                            "batchId",
                            batchId,
                            "sessions",
                            batch
                    );
                    JSONObject response;
                    String address = pair.getString("address");
                    // The decoded key is zeroed in the finally block after both exchange attempts.
                    byte[] deviceKey = TrainingSyncProtocol.hex(
                            pair.getString("deviceKey")
                    );
                    try {
                        response = TrainingSyncTransport.exchange(
                                address,
                                pair.getString("serverId"),
                                deviceId,
                                batchId,
                                "/wp-training/v1/sessions",
                                requestBody,
                                deviceKey
                        );
                    } catch (Exception firstFailure) {
                        String code = safeMessage(firstFailure);
                        // Protocol rejections are final; only other failures fall back
                        // to endpoint discovery.
                        if ("TRAINING_REVISION_CONFLICT".equals(code)
                                || "TRAINING_PAIR_REVOKED".equals(code)
                                || "TRAINING_REMOTE_REJECTED".equals(code)) throw firstFailure;
                        // A null from discovery means no other address was found, so the original
                        // failure is rethrown. A failure of the second attempt propagates to the
                        // outer catch.
                        String rediscovered = TrainingSyncTransport.discoverEndpoint(
                                pair,
                                deviceId
                        );
                        if (rediscovered == null) throw firstFailure;
                        // The new address is saved with the pair only if the retry succeeds.
                        address = rediscovered;
                        response = TrainingSyncTransport.exchange(
                                address,
                                pair.getString("serverId"),
                                deviceId,
                                batchId,
                                "/wp-training/v1/sessions",
                                requestBody,
                                deviceKey
                        );
                    } finally {
                        Arrays.fill(deviceKey, (byte) 0);
                    }
                    synchronized (TrainingSyncStore.LOCK) {
                        JSONObject state = store.read();
                        JSONObject currentPair = state.getJSONObject("pairs").optJSONObject(clubId);
                        // Skip if the pairing changed while the request was in flight.
                        if (!deviceId.equals(state.getString("deviceId"))
                                || !sameBinding(pair, currentPair)) continue;
                        // The acknowledgement is applied to the freshly read pair, not the
                        // snapshot taken before the request, so changes saved by queue in the
                        // meantime survive.
                        TrainingSyncState.acknowledge(currentPair, clubId, batchId, batch, response);
                        currentPair.put("address", address)
                                .put("lastSync", System.currentTimeMillis())
                                .put("lastError", "");
                        store.save(state);
                    }
                    // Runs after the save and outside the store lock.
                    if (listener != null) {
                        try {
                            listener.committed(clubId, batch.length());
                        } catch (RuntimeException ignored) {
                            // Listener failures must not affect the committed upload.
                        }
                    }
                } catch (Exception error) {
                    // The code is recorded only if the pairing is unchanged. A failing read here
                    // propagates out of flush and skips the remaining clubs.
                    synchronized (TrainingSyncStore.LOCK) {
                        JSONObject state = store.read();
                        JSONObject currentPair = state.getJSONObject("pairs").optJSONObject(clubId);
                        // Do not let an abandoned flush overwrite a newly stored pairing.
                        if (deviceId.equals(state.getString("deviceId"))
                                && sameBinding(pair, currentPair)) {
                            currentPair.put("lastError", safeMessage(error));
                            store.save(state);
                        }
                    }
                }
            }
        }
    }
}
