package com.bribeza.companion;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * For the tests: a chat endpoint on loopback that keeps every request and answers with the next
 * queued SSE body ("好的" when none is queued). LlamaServer.ACTIVE_PORT points at it while it runs.
 */
final class FakeModel implements AutoCloseable {
    final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    final Queue<String> bodies = new ConcurrentLinkedQueue<>();
    volatile int status = 200;
    /** How long each answer waits, one request after the other. */
    volatile long delay;
    private final HttpServer server;

    FakeModel() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/chat/completions", ex -> {
            try {
                requests.add(new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                Thread.sleep(delay);
            } catch (Exception e) {
                throw new IOException(e);
            }
            String next = bodies.poll();
            byte[] body = (next != null ? next : sse("好的")).getBytes(UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        LlamaServer.ACTIVE_PORT = server.getAddress().getPort();
    }

    /** Server-sent events with one content delta per piece, then [DONE]. */
    static String sse(String... pieces) throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            for (String p : pieces) {
                JSONObject delta = new JSONObject().put("content", p);
                sb.append("data: ").append(new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("delta", delta)))).append("\n\n");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return sb.append("data: [DONE]\n\n").toString();
    }

    JSONArray messages(int request) throws Exception { return requests.get(request).getJSONArray("messages"); }

    String system(int request) throws Exception { return messages(request).getJSONObject(0).getString("content"); }

    @Override public void close() { server.stop(0); }
}
