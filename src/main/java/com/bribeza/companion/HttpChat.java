package com.bribeza.companion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Streams a chat completion from the local llama-server over SSE
 * (OpenAI-compatible API on 127.0.0.1:<port>).
 *
 * Each content delta is delivered via Callback.onDelta on a background
 * thread; UI-thread marshalling is the caller's job. Cancellation closes
 * the connection.
 */
public class HttpChat {
    /**
     * Per send, onError or onDone fires at most once, never both. After cancel() neither fires,
     * though onDelta may have fired earlier.
     */
    public interface Callback {
        void onDelta(String text);
        void onDone(long elapsedMs, int charCount);
        void onError(String message);
    }

    private volatile HttpURLConnection conn;
    /** The flag of the stream in flight; each send gets its own. */
    private volatile AtomicBoolean cancelled = new AtomicBoolean();

    /** Stop the in-flight stream; safe to call from any thread. */
    public void cancel() {
        cancelled.set(true);
        // Reads conn once into a local, so the worker clearing it concurrently cannot cause a null
        // dereference here.
        HttpURLConnection c = conn;
        if (c != null) {
            try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    public void send(final JSONArray messages, final float temperature, final int maxTokens, final Callback cb) {
        // A fresh flag, so a cancel() only affects the stream in flight and an earlier, cancelled
        // worker keeps its own raised flag.
        final AtomicBoolean cancelled = this.cancelled = new AtomicBoolean();
        new Thread(new Runnable() { @Override public void run() {
            long start = System.currentTimeMillis();
            // This stream's own connection; the field only lets cancel() reach it.
            HttpURLConnection conn = null;
            try {
                JSONObject req = new JSONObject();
                req.put("model", "local");
                req.put("messages", messages);
                req.put("stream", true);
                req.put("temperature", temperature);
                req.put("max_tokens", maxTokens);
                // Lets llama-server reuse the cached prompt prefix across turns.
                req.put("cache_prompt", true);
                byte[] body = req.toString().getBytes("UTF-8");

                // The port is read when the request starts, so the value LlamaServer.ACTIVE_PORT
                // holds at that moment is used.
                URL url = new URL("http://127.0.0.1:" + LlamaServer.ACTIVE_PORT + "/v1/chat/completions");
                conn = (HttpURLConnection) url.openConnection();
                HttpChat.this.conn = conn;
                conn.setConnectTimeout(8000);
                // The read timeout bounds each wait for data, not the whole generation. A slow
                // stream survives as long as some line arrives every 180 s.
                conn.setReadTimeout(180000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "text/event-stream");

                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                if (code != 200) {
                    cb.onError("推理服务返回 HTTP " + code);
                    return;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                int chars = 0;
                while ((line = reader.readLine()) != null) {
                    // Checked once per line. disconnect() can also make readLine throw, and that
                    // exception is ignored because cancelled is set.
                    if (cancelled.get()) break;
                    if (!line.startsWith("data:")) continue;
                    // Strips the "data:" prefix, e.g. "data: {...}" becomes "{...}". Blank lines,
                    // event lines and comment lines are skipped.
                    String data = line.substring(5).trim();
                    if (data.length() == 0) continue;
                    if ("[DONE]".equals(data)) break;
                    try {
                        JSONObject json = new JSONObject(data);
                        JSONArray choices = json.optJSONArray("choices");
                        if (choices == null || choices.length() == 0) continue;
                        JSONObject delta = choices.getJSONObject(0).optJSONObject("delta");
                        // Skips deltas with no content, such as a role-only chunk. A JSON null
                        // here would otherwise come through optString as the text "null".
                        if (delta == null || delta.isNull("content")) continue;
                        String content = delta.optString("content", "");
                        if (content.length() > 0) {
                            // Counts UTF-16 chars, not tokens.
                            chars += content.length();
                            cb.onDelta(content);
                        }
                    } catch (Exception ignored) {
                        // Skip malformed SSE frames instead of ending the stream.
                    }
                }
                reader.close();
                if (!cancelled.get()) cb.onDone(System.currentTimeMillis() - start, chars);
            } catch (Exception e) {
                if (!cancelled.get()) {
                    String message = e.getMessage();
                    // A null, blank or literal "null" message is replaced by the class name, e.g.
                    // "SocketTimeoutException".
                    if (message == null || message.trim().length() == 0 || "null".equalsIgnoreCase(message.trim())) {
                        message = e.getClass().getSimpleName();
                    }
                    cb.onError("连接本地模型失败：" + message);
                }
            } finally {
                // Always runs, so a cancel() after the stream ends finds no connection to close; a
                // newer stream's connection is left to that stream.
                if (conn != null) conn.disconnect();
                if (HttpChat.this.conn == conn) HttpChat.this.conn = null;
            }
        }}, "chat-stream").start();
    }
}
