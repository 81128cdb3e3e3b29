// Stand-in for the ad SDK's server: a local HTTP server (127.0.0.1, free port) that keeps each
// request's path and decoded "ref" field and answers with a settable status.
package com.appfireworks.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServerStandIn {
    public final List<String[]> received = new CopyOnWriteArrayList<String[]>();
    public volatile int status = 200;
    private final HttpServer server;

    public AdServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String ref = null;
        for (String field : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
            if (ref == null && field.startsWith("ref=")) ref = URLDecoder.decode(field.substring(4), StandardCharsets.ISO_8859_1);
        }
        String path = ex.getRequestURI().getPath();
        received.add(new String[] { path, ref });
        byte[] body = status == 200 && (path.endsWith("/appmodule") || path.endsWith("/rg"))
                ? ("{\"path\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8) : new byte[0];
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
