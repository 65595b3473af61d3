/* Stand-in for the game's update server (not rebuilt here): a plain static file server over a folder, on this
 * machine at the port that strings login_url0 and app_version_uri0 name. The JDK's own HTTP server does the work;
 * a query string is ignored and a missing file answers 404. */
package com.rendarex.phone;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateServer {
    public static final int PORT = 8765;

    private static HttpServer server;
    private static volatile File root;

    /** Serves folder from now on; the server starts at the first call and runs until the JVM ends. */
    public static synchronized void serve(File folder) throws IOException {
        root = folder;
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }
}
