package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.bangert.sharedlan.BangertLanClient;

import mwdevice.MwDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MwLanTest {
    private static final String SNAPSHOT = "{\"sessions\":[{\"shots\":[9.8,10.4]}]}";
    private MwDeviceStandIn device;
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back through device.port(). The code
        // 482913 is the one pair() sends.
        device = new MwDeviceStandIn(0, "482913", SNAPSHOT);
        device.start();
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private AppHarness.Reply connect() throws Exception {
        // info opens the connection to the given host:port and returns the device's info. Later
        // calls go over that connection.
        return app.call("MwLan", "info", "{\"address\":\"127.0.0.1:" + device.port() + "\"}");
    }

    /**
     * Pairing needs an open connection, so it connects first.
     */
    private void pair() throws Exception {
        connect();
        assertTrue(app.call("MwLan", "pair", "{\"code\":\"482913\"}").ok);
    }

    @Test
    public void connectReadsDeviceInfo() throws Exception {
        AppHarness.Reply info = connect();
        assertTrue(info.toString(), info.ok);
        assertEquals(1, info.data.getInt("protocol"));
        assertEquals("MW", info.data.getString("family"));
    }

    @Test
    public void pairRefusesWrongCodeAndUnpairedReads() throws Exception {
        connect();
        AppHarness.Reply wrong = app.call("MwLan", "pair", "{\"code\":\"000000\"}");
        assertFalse(wrong.ok);
        assertEquals("Kopplungscode falsch.", wrong.message);
        // After a wrong code the connection stays open but unpaired, so reads report that rather
        // than asking for a connect.
        assertEquals("Nicht gekoppelt.", app.call("MwLan", "snapshot", "{}").message);

        AppHarness.Reply right = app.call("MwLan", "pair", "{\"code\":\"482913\"}");
        assertTrue(right.toString(), right.data.getBoolean("paired"));
    }

    @Test
    public void snapshotCarriesItsSha256() throws Exception {
        pair();
        AppHarness.Reply snapshot = app.call("MwLan", "snapshot", "{}");
        assertEquals(SNAPSHOT, snapshot.data.getString("payload"));
        // The client library hashes the same string, so the plugin must hash exactly the payload
        // text it returns.
        assertEquals(BangertLanClient.sha256(SNAPSHOT), snapshot.data.getString("sha256"));
    }

    @Test
    public void submitThenStatusThenAckWithMatchingSha256() throws Exception {
        pair();
        String payload = "{\"sessions\":[{\"shots\":[10.9]}]}";
        AppHarness.Reply submitted = app.call("MwLan", "submit",
            new com.getcapacitor.JSObject().put("payload", payload).put("packetId", "p-1"));
        String pendingId = submitted.data.getString("pendingId");
        assertEquals("pending", submitted.data.getString("state"));
        // The JSON is left open so that ack can append a sha256 field.
        String ask = "{\"pendingId\":\"" + pendingId + "\"";
        assertEquals("pending", app.call("MwLan", "status", ask + "}").data.getString("state"));

        // An ack carrying the hash of the old snapshot instead of the submitted payload is
        // refused.
        AppHarness.Reply mismatch = app.call("MwLan", "ack", ask + ",\"sha256\":\"" + BangertLanClient.sha256(SNAPSHOT) + "\"}");
        assertEquals("Pruefsumme passt nicht.", mismatch.message);
        AppHarness.Reply acked = app.call("MwLan", "ack", ask + ",\"sha256\":\"" + BangertLanClient.sha256(payload) + "\"}");
        assertEquals("acked", acked.data.getString("state"));
        assertEquals("acked", app.call("MwLan", "status", ask + "}").data.getString("state"));
        // Once acked, the submitted payload is what the device serves as its snapshot.
        assertEquals(payload, app.call("MwLan", "snapshot", "{}").data.getString("payload"));
    }

    @Test
    public void callsAfterCloseOrAFailedConnectAreRefused() throws Exception {
        assertEquals("Bitte zuerst verbinden.", app.call("MwLan", "snapshot", "{}").message);
        pair();
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the connect below fails.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) { closedPort = socket.getLocalPort(); }
        assertFalse(app.call("MwLan", "info", "{\"address\":\"127.0.0.1:" + closedPort + "\"}").ok);
        // The failed connect also dropped the earlier paired connection.
        assertEquals("Bitte zuerst verbinden.", app.call("MwLan", "snapshot", "{}").message);
        pair();
        assertTrue(app.call("MwLan", "close", "{}").ok);
        assertEquals("Bitte zuerst verbinden.", app.call("MwLan", "snapshot", "{}").message);
    }
}
