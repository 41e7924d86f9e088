/*
 * Checks three input rules without an Android runtime: which WebDAV base addresses
 * OneDriveDav.validateBase accepts and how it normalises them, how readResponse frames HTTP
 * replies from a byte stream under a size limit, and which signatures
 * CatalogPublisherVerifier.verify rejects. Each refusal table pairs an input with the expected
 * exception message; the helpers turn a refusal into its message and success into "accepted", and
 * the input doubles as the assertion message so a failing row names itself.
 */
package de.brivavio.trainingsschiessen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CatalogAndDavRulesTest {
    /**
     * The path segment after the host has 16 characters; the table shows that one with 15 is
     * refused.
     */
    private static final String CID = "https://d.docs.live.net/0123456789abcdef";

    private static String davRefusal(String base) {
        try {
            OneDriveDav.validateBase(base);
            return "accepted";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static OneDriveDav.Response reply(String text, int limit) throws IOException {
        // ISO_8859_1 turns each character into one byte, so the lengths in the test texts are byte
        // counts.
        return OneDriveDav.readResponse(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), limit);
    }

    private static String replyRefusal(String text, int limit) {
        try {
            reply(text, limit);
            return "accepted";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void validateBaseAcceptsOnlyHttpsPathsOnTheHost() throws Exception {
        // Surrounding spaces are trimmed, the space inside the segment is percent-encoded and a
        // trailing slash is added.
        assertEquals(CID + "/Training%20Daten/", OneDriveDav.validateBase(" " + CID + "/Training Daten").toASCIIString());
        // Upper-case scheme and host are lowered and the default port 443 is dropped, while the
        // existing trailing slash stays single.
        assertEquals(CID + "/", OneDriveDav.validateBase("HTTPS://D.DOCS.LIVE.NET:443/0123456789abcdef/").toString());
        // Anything but plain https on this exact host, with no other port, user info or query,
        // gets the HTTPS code; a wrong first segment or an empty segment gets the CID code, and
        // dot segments, an encoded percent or a pipe get INVALID_PATH.
        String[][] refused = {
            {null, "PATH_REQUIRED"},
            {"http://d.docs.live.net/0123456789abcdef", "ONEDRIVE_HTTPS_PATH_REQUIRED"},
            {"https://docs.live.net.example/0123456789abcdef", "ONEDRIVE_HTTPS_PATH_REQUIRED"},
            {"https://d.docs.live.net:8443/0123456789abcdef", "ONEDRIVE_HTTPS_PATH_REQUIRED"},
            {"https://user@d.docs.live.net/0123456789abcdef", "ONEDRIVE_HTTPS_PATH_REQUIRED"},
            {CID + "?x=1", "ONEDRIVE_HTTPS_PATH_REQUIRED"},
            {"https://d.docs.live.net/0123456789abcde", "ONEDRIVE_CID_PATH_REQUIRED"},
            {CID + "//a", "ONEDRIVE_CID_PATH_REQUIRED"},
            {CID + "/a/../b", "INVALID_PATH"},
            {CID + "/100%25", "INVALID_PATH"},
            {CID + "/a|b", "INVALID_PATH"},
        };
        for (String[] c : refused) assertEquals(c[0], c[1], davRefusal(c[0]));
    }

    @Test
    public void readResponseReadsFramedRepliesAndRefusesMalformedOrOversizedOnes() throws Exception {
        // The interim 100 Continue reply is skipped and the body is the five bytes named by
        // Content-Length.
        OneDriveDav.Response fixed = reply("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 207 Multi-Status\r\nContent-Length: 5\r\n\r\nhallo", 100);
        assertEquals(207, fixed.status);
        assertArrayEquals("hallo".getBytes(), fixed.body);
        // Chunks of size 3 and 2 are joined into the five-byte body, and the zero chunk ends it.
        OneDriveDav.Response chunked = reply("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n", 100);
        assertArrayEquals("abcde".getBytes(), chunked.body);

        // With limit 10 the eleven-byte bodies are too large whether framed by length or as one
        // chunk of hex size b; bare LF line endings, a second length header or both framings at
        // once, a negative or unfilled length and a non-hex chunk size are each refused, and five
        // interim replies in a row are too many.
        String[][] refused = {
            {"HTTP/2 200 OK\r\n\r\n", "HTTP_INVALID_STATUS"},
            {"HTTP/1.1 200 OK\n\n", "HTTP_INVALID_LINE"},
            {"HTTP/1.1 200 OK\r\nContent-Length: 5\r\nContent-Length: 6\r\n\r\nhallo", "HTTP_AMBIGUOUS_LENGTH"},
            {"HTTP/1.1 200 OK\r\nContent-Length: 5\r\nTransfer-Encoding: chunked\r\n\r\n", "HTTP_AMBIGUOUS_LENGTH"},
            {"HTTP/1.1 200 OK\r\nContent-Length: -1\r\n\r\n", "HTTP_INVALID_LENGTH"},
            {"HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nhallo", "HTTP_TRUNCATED"},
            {"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n", "HTTP_INVALID_CHUNK"},
            {"HTTP/1.1 200 OK\r\nContent-Length: 11\r\n\r\nhallo welt!", "FILE_TOO_LARGE"},
            {"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nb\r\nhallo welt!\r\n0\r\n\r\n", "FILE_TOO_LARGE"},
            {"HTTP/1.1 100 Continue\r\n\r\n".repeat(5), "HTTP_TOO_MANY_INTERIM"},
        };
        for (String[] c : refused) assertEquals(c[0], c[1], replyRefusal(c[0], 10));
    }

    @Test
    public void catalogVerifierRefusesEmptyMisSizedAndNonMatchingSignatures() throws Exception {
        byte[] catalog = "{\"disciplines\":[]}".getBytes(StandardCharsets.UTF_8);
        // Of the shapes tried, an empty catalog and signatures of 256 or 385 bytes all fail as a
        // bad encoding, with the same message.
        Object[][] refused = {
            {new byte[0], new byte[384], "Ungueltige Signaturcodierung des Masterkatalogs."},
            {catalog, new byte[256], "Ungueltige Signaturcodierung des Masterkatalogs."},
            {catalog, new byte[385], "Ungueltige Signaturcodierung des Masterkatalogs."},
        };
        for (Object[] c : refused) {
            try {
                CatalogPublisherVerifier.verify((byte[]) c[0], (byte[]) c[1], CatalogPublisherVerifier.KEY_ID);
                fail("accepted");
            } catch (SecurityException e) {
                assertEquals(c[2], e.getMessage());
            }
        }
        byte[] wrong = new byte[384];
        // The fixed seed gives the same 384 bytes on every run.
        new java.util.Random(7).nextBytes(wrong);
        wrong[0] = 0x01;
        // Both key ids must reject it with the publisher-signature message rather than the
        // encoding one.
        for (String keyId : new String[] {CatalogPublisherVerifier.KEY_ID, CatalogPublisherVerifier.APP_KEY_ID}) {
            try {
                CatalogPublisherVerifier.verify(catalog, wrong, keyId);
                fail("accepted");
            } catch (SecurityException e) {
                assertEquals("Die Herausgebersignatur des Masterkatalogs ist ungueltig.", e.getMessage());
            }
        }
    }
}
