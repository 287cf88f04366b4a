/*
 * Serves one byte array over HTTP on the loopback interface, answering 200 with it at the given
 * path and an empty 404 anywhere else, and counting every request. Tests pass url(...) to the code
 * under test and close the server to stop it.
 */
package org.galdanor.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on this machine that serves one file at one path, and 404 elsewhere. */
public final class LocalServer implements AutoCloseable {
    /**
     * Counts every request, including 404s; tests assert 1 to prove that a saved file was reused
     * without a second download.
     */
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public LocalServer(String path, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; url() reads back the port that was chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals(path);
            byte[] reply = found ? body : new byte[0];
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? reply.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
