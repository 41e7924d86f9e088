// Stand-in for the app's update server (another program, not rebuilt here): serves the APK file it
// is given at /updates/ma.apk, read afresh on each request; 404 while the file does not exist.
// Start: java stubs/updateserver/updateserver/UpdateServerStandIn.java <apk-file> [port]
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class UpdateServerStandIn {
    private final HttpServer server;

    public UpdateServerStandIn(Path apk, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/updates/ma.apk", exchange -> {
            byte[] body = Files.isRegularFile(apk) ? Files.readAllBytes(apk) : null;
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        UpdateServerStandIn server = new UpdateServerStandIn(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8788);
        server.start();
        System.out.println("Update server stand-in: http://127.0.0.1:" + server.port() + "/updates/ma.apk");
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }
}
