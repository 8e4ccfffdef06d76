/*
 * Stand-in for the outside HTTP servers that the tracks' URLs name (podcast feed hosts, the live stream
 * server with its status page /7.html, the remote file host), which can't be had here.
 */
package com.mivorio.dev845013.app1028284;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A small HTTP server on 127.0.0.1 for the tests: each path answers with a fixed status, type and body. */
public class LocalHttpServer implements AutoCloseable {

    private static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final Map<String, Response> responses = new ConcurrentHashMap<>();
    /** The Accept header of the last request to each path. */
    public final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalHttpServer() throws IOException {
        this(0);
    }

    /** On the given port; 0 takes a free one. */
    public LocalHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            acceptHeaders.put(path, accept == null ? "" : accept);
            Response response = responses.get(path);
            if (response == null) {
                response = new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        });
        server.start();
    }

    public LocalHttpServer serve(String path, String contentType, byte[] body) {
        return serve(path, 200, contentType, body);
    }

    public LocalHttpServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public LocalHttpServer serve(String path, int status, String contentType, byte[] body) {
        responses.put(path, new Response(status, contentType, body));
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
