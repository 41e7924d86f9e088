/*
 * A minimal WebDAV client bound to one fixed host, used to list, read and create JSON files under
 * a validated base folder. The constructor validates the base URL and builds the Basic credential
 * once. Every operation builds its target through child() and goes through request(), which opens
 * its own TLS socket, writes a hand-built HTTP/1.1 request and parses the reply with
 * readResponse() under strict framing and size rules. PROPFIND replies are parsed as
 * namespace-aware DOM after a text scan for DOCTYPE and ENTITY declarations. Request and response
 * bodies are both capped at LIMIT bytes.
 */
package de.brivavio.trainingsschiessen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class OneDriveDav {
    /**
     * 26,214,400 bytes is 25 × 1024 × 1024; it bounds both outgoing bodies and buffered response
     * bodies.
     */
    public static final int LIMIT = 26_214_400;
    public static final String HOST = "d.docs.live.net";
    /**
     * base always ends with "/" and has the shape enforced by validateBase; authorization is the
     * complete header value.
     */
    private final URI base; private final String authorization;

    public OneDriveDav(String url, String login, String password) throws Exception {
        base = validateBase(url);
        // A colon in the login would shift the user/password split in Basic credentials, and CR or
        // LF would break the header line.
        if (login == null || login.isEmpty() || login.contains(":") || login.length() > 320 ||
            login.indexOf('\r') >= 0 || login.indexOf('\n') >= 0 || password == null || password.isEmpty() || password.length() > 4096)
            throw new IOException("CREDENTIALS_REQUIRED");
        authorization = "Basic " + base64((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Standard padded Base64 built by hand; e.g. "Ma" (77, 97) gives 77>>2=19 'T', (1<<4)|6=22
     * 'W', (1<<2)|0=4 'E', then '=', so "TWE=".
     */
    public static String base64(byte[] data) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder result = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += 3) {
            int first = data[offset] & 255;
            int second = offset + 1 < data.length ? data[offset + 1] & 255 : 0;
            int third = offset + 2 < data.length ? data[offset + 2] & 255 : 0;
            result.append(alphabet.charAt(first >> 2)).append(alphabet.charAt(((first & 3) << 4) | (second >> 4)))
                .append(offset + 1 < data.length ? alphabet.charAt(((second & 15) << 2) | (third >> 6)) : '=')
                .append(offset + 2 < data.length ? alphabet.charAt(third & 63) : '=');
        }
        return result.toString();
    }

    public static URI validateBase(String value) throws Exception {
        if (value == null || value.length() > 2048) throw new IOException("PATH_REQUIRED");
        URI uri;
        // Spaces are percent-encoded before parsing; any other character the URI parser refuses
        // becomes INVALID_PATH.
        try { uri = new URI(value.trim().replace(" ", "%20")); } catch (URISyntaxException exception) { throw new IOException("INVALID_PATH"); }
        // Only https to exactly HOST on the default port, with no user info, query or fragment, is
        // accepted.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !HOST.equalsIgnoreCase(uri.getHost()) ||
            (uri.getPort() != -1 && uri.getPort() != 443) || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw new IOException("ONEDRIVE_HTTPS_PATH_REQUIRED");
        String path = uri.getPath();
        // The decoded path must begin with one 16-hex-digit segment, may continue with segments
        // free of backslash, CR and LF, and must not contain NUL or "//".
        if (path == null || !path.matches("^/[a-fA-F0-9]{16}(?:/[^\\\\\\r\\n]*)?$") || path.indexOf('\0') >= 0 || path.contains("//"))
            throw new IOException("ONEDRIVE_CID_PATH_REQUIRED");
        // Checked on the decoded path, so "." or ".." segments and any literal percent (e.g. from
        // %25) are refused.
        for (String segment : path.split("/"))
            if (segment.equals(".") || segment.equals("..") || segment.indexOf('%') >= 0) throw new IOException("INVALID_PATH");
        // A trailing slash lets child() append suffixes directly.
        if (!path.endsWith("/")) path += "/";
        // Rebuilt from parts with the lowercase HOST constant; the multi-argument constructor
        // re-quotes characters such as spaces when the raw path is read.
        return new URI("https", null, HOST, -1, path, null, null);
    }

    private URI child(String suffix) throws Exception {
        // Permits only the M-Sync or M-Backups folder, optionally followed by one JSON file name
        // of letters, digits, "_" or "-", e.g. "M-Backups/backup-1.json".
        if (!suffix.matches("(?:M-Sync|M-Backups)(?:/[a-zA-Z0-9_-]+\\.json)?/?")) throw new IOException("INVALID_CHILD_PATH");
        return new URI("https", null, HOST, -1, base.getPath() + suffix, null, null);
    }

    private Response request(String method, URI uri, byte[] body, Map<String, String> headers) throws Exception {
        // The interrupt flag is only checked, not cleared, so an interrupted worker stops before
        // its next request.
        if (Thread.currentThread().isInterrupted()) throw new IOException("CANCELLED");
        // substring(0, 18) is "/" plus the 16 hex digits plus "/", e.g. "/0123456789abcdef/";
        // validateBase guarantees the base path is at least that long.
        if (!HOST.equals(uri.getHost()) || !uri.getPath().startsWith(base.getPath().substring(0, 18))) throw new IOException("INVALID_HOST");
        try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket()) {
            // Reads time out after 20 s; connecting is allowed 15 s below.
            socket.setSoTimeout(20_000);
            SSLParameters ssl = socket.getSSLParameters();
            // Hostname verification and SNI are set explicitly because the socket is created
            // unconnected, without a host name.
            ssl.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setServerNames(Collections.singletonList(new SNIHostName(HOST)));
            List<String> protocols = new ArrayList<>();
            // Keeps only TLS 1.2 and 1.3 from what the socket supports; if neither is offered, no
            // connection is made.
            for (String candidate : socket.getSupportedProtocols()) if (candidate.equals("TLSv1.3") || candidate.equals("TLSv1.2")) protocols.add(candidate);
            if (protocols.isEmpty()) throw new IOException("TLS_REQUIRED");
            ssl.setProtocols(protocols.toArray(new String[0]));
            socket.setSSLParameters(ssl);
            socket.connect(new InetSocketAddress(HOST, 443), 15_000);
            socket.startHandshake();
            OutputStream output = socket.getOutputStream();
            // A null body is sent as an empty body with Content-Length 0.
            if (body == null) body = new byte[0];
            // The size check happens before any request bytes are written.
            if (body.length > LIMIT) throw new IOException("FILE_TOO_LARGE");
            StringBuilder builder = new StringBuilder();
            // The raw path keeps its percent-encoding; Connection: close lets readResponse read a
            // body with no length header until end of stream, and identity encoding matches its
            // refusal of compressed bodies.
            builder.append(method).append(" ").append(uri.getRawPath()).append(" HTTP/1.1\r\n")
                .append("Host: ").append(HOST).append("\r\nConnection: close\r\nAccept-Encoding: identity\r\nUser-Agent: M-OneDrive-Test\r\n")
                .append("Authorization: ").append(authorization).append("\r\nContent-Length: ").append(body.length).append("\r\n");
            // Caller-supplied headers follow the fixed ones; the blank line that ends the header
            // block is appended when writing.
            for (Map.Entry<String, String> header : headers.entrySet())
                builder.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            output.write(builder.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            output.write(body);
            output.flush();
            Response response = readResponse(socket.getInputStream(), LIMIT);
            // Redirects are refused rather than followed; every other status is returned for the
            // caller to check.
            if (response.status >= 300 && response.status < 400) throw new IOException("HTTP_" + response.status + "_REDIRECT_BLOCKED");
            return response;
        }
    }

    /**
     * Reads one CRLF-terminated line and returns it without the CRLF; limit caps the stored bytes
     * including the CR, so line(input, 2) accepts only an empty line or a single byte before CRLF.
     */
    private static String line(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1) {
            if (value == '\n') {
                byte[] data = buffer.toByteArray();
                if (data.length == 0 || data[data.length - 1] != '\r') throw new IOException("HTTP_INVALID_LINE");
                return new String(data, 0, data.length - 1, StandardCharsets.US_ASCII);
            }
            if (buffer.size() >= limit) throw new IOException("HTTP_HEADER_LIMIT");
            buffer.write(value);
        }
        // End of stream before a line feed, even in the middle of a line, is an error.
        throw new IOException("HTTP_UNEXPECTED_EOF");
    }

    /**
     * Reads never ask for more than the remaining count, so bytes after the body, such as chunk
     * framing, stay in the stream.
     */
    private static void exact(InputStream input, OutputStream output, long count) throws IOException {
        byte[] buffer = new byte[16_384];
        while (count > 0) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read < 0) throw new IOException("HTTP_TRUNCATED");
            if (read == 0) continue;
            output.write(buffer, 0, read);
            count -= read;
        }
    }

    public static Response readResponse(InputStream input, int limit) throws IOException {
        int status = -1;
        // Allows at most five header blocks; each 1xx interim response uses one of them, and a
        // sixth is never read.
        for (int interim = 0; interim < 5; interim++) {
            String statusLine = line(input, 8192);
            if (!statusLine.matches("HTTP/1\\.[01] [0-9]{3}(?: .*)?")) throw new IOException("HTTP_INVALID_STATUS");
            // Characters 9 to 11 hold the code, e.g. "HTTP/1.1 207 Multi-Status" gives 207.
            status = Integer.parseInt(statusLine.substring(9, 12));
            Map<String, String> headers = new HashMap<>();
            int headerBytes = 0;
            while (true) {
                String header = line(input, 8192);
                // Adds 2 for the stripped CRLF, so the whole header block, blank line included, is
                // capped at 64 KiB.
                headerBytes += header.length() + 2;
                if (headerBytes > 65_536) throw new IOException("HTTP_HEADER_LIMIT");
                if (header.isEmpty()) break;
                int separator = header.indexOf(':');
                // A separator index below 1 rejects both a missing colon and an empty header name.
                if (separator < 1) throw new IOException("HTTP_INVALID_HEADER");
                String name = header.substring(0, separator).toLowerCase(Locale.ROOT);
                String value = header.substring(separator + 1).trim();
                // Repeating a framing header is rejected; any other repeated header keeps its last
                // value.
                if (headers.containsKey(name) && (name.equals("content-length") || name.equals("transfer-encoding")))
                    throw new IOException("HTTP_AMBIGUOUS_LENGTH");
                headers.put(name, value);
            }
            // 1xx responses are interim; the final response follows
            if (status >= 100 && status < 200) continue;
            if (headers.containsKey("content-encoding") && !headers.get("content-encoding").equalsIgnoreCase("identity"))
                throw new IOException("HTTP_UNSUPPORTED_ENCODING");
            if (headers.containsKey("content-length") && headers.containsKey("transfer-encoding"))
                throw new IOException("HTTP_AMBIGUOUS_LENGTH");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // 204 and 304 never carry a body, whatever their headers say.
            if (status == 204 || status == 304) return new Response(status, output.toByteArray());
            if (headers.containsKey("transfer-encoding")) {
                if (!headers.get("transfer-encoding").equalsIgnoreCase("chunked")) throw new IOException("HTTP_UNSUPPORTED_ENCODING");
                while (true) {
                    // Chunk extensions after ";" are dropped; at most 8 hex digits keep the size
                    // within 0xFFFFFFFF, so it fits a long.
                    String sizeLine = line(input, 8192).split(";", 2)[0].trim();
                    long size;
                    try {
                        if (!sizeLine.matches("[a-fA-F0-9]{1,8}")) throw new NumberFormatException();
                        size = Long.parseLong(sizeLine, 16);
                    } catch (NumberFormatException exception) { throw new IOException("HTTP_INVALID_CHUNK"); }
                    // Compares against the remaining room; e.g. with 26,000,000 bytes buffered
                    // only 214,400 remain, so a 0x40000 (262,144) chunk fails.
                    if (size > limit - output.size()) throw new IOException("FILE_TOO_LARGE");
                    // A zero-size chunk ends the body; trailers are read and discarded up to the
                    // blank line, under the same 64 KiB cap.
                    if (size == 0) {
                        int trailerBytes = 0;
                        while (true) {
                            String trailer = line(input, 8192);
                            if (trailer.isEmpty()) break;
                            trailerBytes += trailer.length() + 2;
                            if (trailerBytes > 65_536) throw new IOException("HTTP_HEADER_LIMIT");
                        }
                        break;
                    }
                    exact(input, output, size);
                    // Each chunk's data must be followed directly by a bare CRLF.
                    if (!line(input, 2).isEmpty()) throw new IOException("HTTP_INVALID_CHUNK");
                }
            } else if (headers.containsKey("content-length")) {
                long length;
                try {
                    String text = headers.get("content-length");
                    // Digits only, at most 12, so parseLong cannot overflow and signs are refused.
                    if (!text.matches("[0-9]{1,12}")) throw new NumberFormatException();
                    length = Long.parseLong(text);
                } catch (NumberFormatException exception) { throw new IOException("HTTP_INVALID_LENGTH"); }
                if (length > limit) throw new IOException("FILE_TOO_LARGE");
                exact(input, output, length);
            } else {
                // With neither framing header, the body runs until the server closes the
                // connection.
                byte[] buffer = new byte[16_384];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (read > limit - output.size()) throw new IOException("FILE_TOO_LARGE");
                    output.write(buffer, 0, read);
                }
            }
            return new Response(status, output.toByteArray());
        }
        throw new IOException("HTTP_TOO_MANY_INTERIM");
    }

    /**
     * The message carries the status, e.g. "HTTP_404", which list() tests for.
     */
    private static void requireStatus(Response response, int... allowed) throws IOException {
        for (int status : allowed) if (response.status == status) return;
        throw new IOException("HTTP_" + response.status);
    }

    /**
     * Requests resource type, content length and ETag; only 207 Multi-Status counts as success.
     */
    private Response propfind(URI uri, String depth) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Depth", depth); headers.put("Content-Type", "application/xml; charset=utf-8");
        Response response = request("PROPFIND", uri, ("<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\">" +
            "<d:prop><d:resourcetype/><d:getcontentlength/><d:getetag/></d:prop></d:propfind>").getBytes(StandardCharsets.UTF_8), headers);
        requireStatus(response, 207);
        return response;
    }

    private static Document xml(byte[] data) throws Exception {
        String text = new String(data, StandardCharsets.UTF_8);
        // Before parsing, any NUL, DOCTYPE or ENTITY text (in any letter case) is refused; the
        // parser settings below also disable external entities, and the resolver returns empty
        // input.
        if (text.indexOf('\0') >= 0 || text.toUpperCase(Locale.ROOT).contains("<!DOCTYPE") || text.toUpperCase(Locale.ROOT).contains("<!ENTITY")) throw new IOException("XML_UNSAFE");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        // Parses the original bytes; the decoded text above only serves the scan.
        return builder.parse(new ByteArrayInputStream(data));
    }

    public int test() throws Exception {
        // Depth 0 asks about the base folder alone; the reply must be a multistatus containing a
        // DAV collection element, and its status (207) is returned.
        Response response = propfind(base, "0");
        Document document = xml(response.body);
        if (!"multistatus".equals(document.getDocumentElement().getLocalName()) ||
            document.getElementsByTagNameNS("DAV:", "collection").getLength() == 0)
            throw new IOException("NOT_A_FOLDER");
        return response.status;
    }

    public void createBase() throws Exception {
        // parts[0] is the empty string before the leading slash, and parts[1], the 16-hex segment,
        // is never created; e.g. "/0123456789abcdef/a/b/" issues MKCOL for ".../a/" and then
        // ".../a/b/".
        String[] parts = base.getPath().split("/"); String current = "/" + parts[1] + "/";
        for (int index = 2; index < parts.length; index++) {
            current += parts[index] + "/";
            URI uri = new URI("https", null, HOST, -1, current, null, null);
            Response response = request("MKCOL", uri, null, Collections.emptyMap());
            // 405 means the folder already exists; a PROPFIND that must return 207 confirms it.
            if (response.status == 405) propfind(uri, "0"); else requireStatus(response, 201, 200, 204);
        }
        // Confirms the final folder responds as a collection.
        test();
    }

    public List<String> list(String subPath) throws Exception {
        // A folder that does not exist yet (HTTP_404) yields an empty list; every other failure
        // propagates.
        URI uri = child(subPath + "/"); Response response; try { response = propfind(uri, "1"); }
        catch (IOException exception) { if (exception.getMessage().equals("HTTP_404")) return Collections.emptyList(); throw exception; }
        NodeList responses = xml(response.body).getElementsByTagNameNS("DAV:", "response");
        // A Depth 1 listing includes the folder's own entry; more than 1025 entries in total are
        // rejected.
        if (responses.getLength() > 1025) throw new IOException("FOLDER_LIMIT");
        List<String> files = new ArrayList<>();
        for (int index = 0; index < responses.getLength(); index++) {
            Element item = (Element) responses.item(index);
            NodeList hrefs = item.getElementsByTagNameNS("DAV:", "href");
            if (hrefs.getLength() != 1) throw new IOException("INVALID_LISTING");
            // Each href is resolved against the folder URI, so relative and absolute hrefs both
            // work before scheme, host, user info and port are checked.
            URI entry = uri.resolve(hrefs.item(0).getTextContent());
            if (!"https".equalsIgnoreCase(entry.getScheme()) || !HOST.equalsIgnoreCase(entry.getHost()) ||
                entry.getRawUserInfo() != null || (entry.getPort() != -1 && entry.getPort() != 443))
                throw new IOException("INVALID_LISTING_HOST");
            String entryPath = entry.getPath(), folder = uri.getPath();
            // Skips the folder's own entry, with or without its trailing slash.
            if (entryPath.equals(folder) || (entryPath + "/").equals(folder)) continue;
            if (!entryPath.startsWith(folder)) throw new IOException("INVALID_LISTING_PATH");
            // The name is the decoded remainder after the folder path; nested paths and
            // sub-collections fail the checks below and are skipped, as are names outside the
            // sync-/backup-*.json pattern.
            String name = entryPath.substring(folder.length());
            if (item.getElementsByTagNameNS("DAV:", "collection").getLength() > 0 || !name.matches("(?:sync|backup)-[a-zA-Z0-9_-]+\\.json"))
                continue;
            files.add(name);
        }
        // Sorted as plain strings, so the order is lexicographic.
        Collections.sort(files);
        return files;
    }

    public byte[] read(String subPath, String name) throws Exception {
        if (!name.matches("(?:sync|backup)-[a-zA-Z0-9_-]+\\.json"))
            throw new IOException("INVALID_FILENAME");
        // Only 200 is accepted; the body is returned as read, at most LIMIT bytes.
        Response response = request("GET", child(subPath + "/" + name), null, Collections.emptyMap()); requireStatus(response, 200); return response.body;
    }

    public void writeNew(String subPath, String name, byte[] body) throws Exception {
        if (!name.matches("(?:sync|backup)-[a-zA-Z0-9_-]+\\.json"))
            throw new IOException("INVALID_FILENAME");
        // Creates the subfolder first; 405 means it exists and is confirmed by PROPFIND.
        URI folder = child(subPath + "/"); Response response = request("MKCOL", folder, null, Collections.emptyMap());
        if (response.status == 405) propfind(folder, "0"); else requireStatus(response, 201, 200, 204);
        Map<String, String> headers = new HashMap<>();
        // If-None-Match: * asks the server not to overwrite an existing file; a refusal surfaces
        // through requireStatus as an HTTP_ error.
        headers.put("Content-Type", "application/json; charset=utf-8"); headers.put("If-None-Match", "*");
        requireStatus(request("PUT", child(subPath + "/" + name), body, headers), 200, 201, 204);
        // Reads the file back and requires a byte-for-byte match with what was sent.
        if (!Arrays.equals(body, read(subPath, name))) throw new IOException("WRITE_NOT_VERIFIED");
    }

    /**
     * Holds the final status and the whole buffered body, exposed directly as final fields.
     */
    public static final class Response { public final int status; public final byte[] body; Response(int status, byte[] body) { this.status = status; this.body = body; } }
}
