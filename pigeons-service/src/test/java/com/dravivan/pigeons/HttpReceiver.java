/*
 * Stands in for a receiving application in tests. A JDK HttpServer on a system-chosen loopback
 * port decodes each request body as a URL-encoded form, appends it to received, and answers "ok"
 * with the constructor's status. Tests build addresses with url and stop the server with close.
 */
package com.dravivan.pigeons;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** A receiving application's HTTP endpoint on 127.0.0.1 that records the form posts it gets. */
public class HttpReceiver implements AutoCloseable {

    /**
     * Copy-on-write because the server's handler thread adds forms while the test thread reads
     * them.
     */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public HttpReceiver(int status) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The lines are joined without separators, so any newline in the body is dropped
            // before parsing.
            String body = new java.io.BufferedReader(new java.io.InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .lines().collect(Collectors.joining());
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                // Pairs without '=' are dropped, and a later duplicate key overwrites the earlier
                // one.
                if (keyValue.length == 2) {
                    form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                }
            }
            received.add(form);
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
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
