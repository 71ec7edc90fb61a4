/*
 * Runs a local HTTP server for tests that answers every path with a fixed body. It sends headers
 * with the full length and the first 16 bytes, then holds the handler on a latch until release or
 * close, or at most 20 seconds, before sending the rest. A client therefore sees a download under
 * way with a known total size.
 */
package com.eltezo.freebooks;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Serves a file but holds back its rest until released: a download that a test catches under way. */
final class HeldFileServer implements AutoCloseable {
    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;

    HeldFileServer(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Content-Length is the full body size, so clients know the total at the start; the
            // body needs at least 16 bytes for the first write.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 16);
                out.flush();
                // If the wait times out, await returns false and the rest of the body is still
                // sent.
                released.await(20, TimeUnit.SECONDS);
                out.write(body, 16, body.length - 16);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // A cached pool gives each exchange its own thread, so one held response does not block
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void release() {
        released.countDown();
    }

    @Override
    public void close() {
        // Releasing first lets any held handler finish right away, instead of waiting out its 20
        // second timeout while the server stops.
        release();
        server.stop(0);
    }
}
