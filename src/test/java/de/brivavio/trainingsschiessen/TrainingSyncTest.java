package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.util.List;

import trainingserver.TrainingServerStandIn;

/** Training sync through the registered plugin against the club server stand-in on the private LAN. */
@RunWith(RobolectricTestRunner.class)
@Category(OnPrivateLan.class)
public class TrainingSyncTest {
    private static final String SESSIONS = "/wp-training/v1/sessions";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Path serverState;
    private TrainingServerStandIn server;
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        serverState = folder.getRoot().toPath().resolve("club.json");
        server = new TrainingServerStandIn(serverState, 0, "SV Seeblick");
        server.start();
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AppHarness.Reply pair(String invitation) {
        return app.call("TrainingSync", "pair", new JSObject().put("invitation", invitation).put("deviceName", "Pixel 8")
            .put("shooterId", "shooter-1").put("shooterName", "Anna Berg").put("homeClub", "SV Seeblick"));
    }

    /** Pairs with the stand-in and returns the club id. */
    private String paired() throws Exception {
        AppHarness.Reply reply = pair(server.invitation().toString());
        assertTrue(reply.toString(), reply.ok);
        return reply.data.getJSONArray("pairs").getJSONObject(0).getString("clubId");
    }

    private JSONObject club() throws Exception {
        return app.call("TrainingSync", "pairs", "{\"knownRevisions\":true}").data.getJSONArray("pairs").getJSONObject(0);
    }

    private String deviceId() throws Exception {
        return new TrainingSyncStore(app.activity).read().getString("deviceId");
    }

    /** A queue entry as TrainingSyncState.validateEntry demands: sha256 is the payload's. */
    static JSONObject session(String id) throws Exception {
        String payload = new JSONObject().put("Id", id).put("Type", "training").put("Date", "2026-12-20")
            .put("TrainingLocation", "Schießstand Seeblick").put("TrainingClub", "SV Seeblick").put("ShotCount", 2)
            .put("Total", 19.7).put("Revision", 1)
            .put("SessionSnapshot", new JSONObject().put("type", "training").put("uuid", id).put("revision", 1)).toString();
        return new JSONObject().put("trainingId", id).put("revision", 1).put("sha256", TrainingSyncProtocol.sha256(payload))
            .put("payload", payload);
    }

    private AppHarness.Reply queue(String clubId, JSONObject... sessions) throws Exception {
        return app.call("TrainingSync", "queue", new JSObject().put("clubId", clubId).put("sessions", new JSONArray(sessions)));
    }

    @Test
    public void pairFromPrintedInvitationListsTheClub() throws Exception {
        JSONObject invitation = server.invitation();
        assertTrue(pair(invitation.toString()).ok);
        JSONObject club = club();
        assertEquals(invitation.getString("clubId"), club.getString("clubId"));
        assertEquals("SV Seeblick", club.getString("clubName"));
        assertEquals("http://" + invitation.getString("address"), club.getString("address"));
    }

    @Test
    public void forgetRemovesTheClub() throws Exception {
        String clubId = paired();
        assertEquals(0, app.call("TrainingSync", "forget", "{\"clubId\":\"" + clubId + "\"}").data.getJSONArray("pairs").length());
        assertEquals(0, app.call("TrainingSync", "pairs", "{}").data.getJSONArray("pairs").length());
    }

    @Test
    public void expiredMalformedAndNonPrivateInvitationsAreRefused() throws Exception {
        String[][] refused = {
            {server.invitation().put("expiresAt", System.currentTimeMillis() - 1000).toString(), "TRAINING_INVITATION_EXPIRED"},
            {server.invitation().put("club", "x").toString(), "TRAINING_INVALID_RECORD"},
            {"{\"format\":\"WP-TRAINING-INVITATION\"", "TRAINING_INVALID_RECORD"},
            {server.invitation().put("address", "127.0.0.1:" + server.port()).toString(), "TRAINING_LAN_ADDRESS"},
        };
        for (String[] c : refused) assertEquals(c[0], c[1], pair(c[0]).code);
        assertEquals(0, server.requests());
    }

    @Test
    public void replyWithAChangedEnvelopeIsRefused() throws Exception {
        byte[] key = TrainingSyncProtocol.random(32);
        JSONObject reply = new JSONObject(TrainingSyncProtocol.seal(key, "srv-1", "dev-1", "batch-1", "response", SESSIONS,
            "{\"status\":\"committed\"}", null)).put("protocol", 1);
        assertEquals("committed", TrainingSyncTransport.openResponse(new JSONObject(reply.toString()), "srv-1", "dev-1",
            "batch-1", SESSIONS, key).getString("status"));
        String data = reply.getString("data");
        // Each frame with the route it is opened for; the last is the unchanged reply on another route.
        Object[][] changed = {
            {new JSONObject(reply.toString()).put("data", (data.charAt(0) == '0' ? "1" : "0") + data.substring(1)), SESSIONS},
            {new JSONObject(reply.toString()).put("deviceId", "dev-2"), SESSIONS},
            {new JSONObject(reply.toString()).put("direction", "request"), SESSIONS},
            {new JSONObject(reply.toString()).put("protocol", "1"), SESSIONS},
            {reply, "/wp-training/v1/pair"},
        };
        for (Object[] c : changed) {
            try {
                TrainingSyncTransport.openResponse((JSONObject) c[0], "srv-1", "dev-1", "batch-1", (String) c[1], key);
                throw new AssertionError("opened " + c[0] + " for " + c[1]);
            } catch (Exception error) {
                assertEquals("TRAINING_AUTH", error.getMessage());
            }
        }
    }

    @Test
    public void queuedSessionsGoOutOnFlush() throws Exception {
        String clubId = paired();
        List<AppHarness.Reply> events = app.listen("TrainingSync", "committed");
        assertEquals(2, queue(clubId, session("t-1"), session("t-2")).data.getJSONArray("pairs").getJSONObject(0).getInt("pending"));
        AppHarness.Reply flushed = app.call("TrainingSync", "flush", "{}");
        assertEquals(0, flushed.data.getJSONArray("pairs").getJSONObject(0).getInt("pending"));

        JSONObject held = server.sessions(deviceId());
        assertEquals(session("t-1").getString("payload"), held.getJSONObject("t-1").getString("payload"));
        assertEquals(session("t-2").getString("sha256"), held.getJSONObject("t-2").getString("sha256"));
        JSONObject club = club();
        assertEquals(1, club.getJSONObject("knownRevisions").getInt("t-1"));
        assertEquals(1, club.getJSONObject("knownRevisions").getInt("t-2"));
        assertEquals("", club.getString("lastError"));
        app.waitFor(() -> !events.isEmpty());
        assertEquals(clubId, events.get(0).data.getString("clubId"));
        assertEquals(2, events.get(0).data.getInt("sessions"));
    }

    @Test
    public void queuedSessionsGoOutWhenTheScheduledJobRuns() throws Exception {
        String clubId = paired();
        queue(clubId, session("t-1"));
        android.app.job.JobInfo job = app.activity.getSystemService(android.app.job.JobScheduler.class).getPendingJob(TrainingSyncPlugin.JOB_ID);
        assertEquals(android.app.job.JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(List.of(".TrainingSyncJobService"), app.runScheduledJobs());
        assertTrue(server.sessions(deviceId()).has("t-1"));
        assertEquals(0, club().getInt("pending"));
    }

    @Test
    public void flushFindsTheServerOnItsNewPortByDiscovery() throws Exception {
        String clubId = paired();
        queue(clubId, session("t-1"));
        server.stop();
        server = new TrainingServerStandIn(serverState, 0, "SV Seeblick");
        server.start();
        app.call("TrainingSync", "flush", "{}");
        JSONObject club = club();
        assertTrue(club.toString(), club.getString("address").endsWith(":" + server.port()));
        assertEquals(0, club.getInt("pending"));
        assertTrue(server.sessions(deviceId()).has("t-1"));
    }

    @Test
    public void badSessionIsRefusedAndARevokedPairIsNotRetried() throws Exception {
        String clubId = paired();
        JSONObject changed = session("t-1").put("sha256", session("t-2").getString("sha256"));
        assertEquals("TRAINING_INVALID_RECORD", queue(clubId, changed).code);

        queue(clubId, session("t-1"));
        server.revoke(deviceId());
        app.call("TrainingSync", "flush", "{}");
        assertEquals("TRAINING_PAIR_REVOKED", club().getString("lastError"));
        int requests = server.requests();
        app.call("TrainingSync", "flush", "{}");
        assertEquals(requests, server.requests());
        assertEquals(1, club().getInt("pending"));
        assertFalse(server.sessions(deviceId()).has("t-1"));
    }
}
