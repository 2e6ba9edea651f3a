/*
 * Keeps the conversation as a list of Msg shared with a MessageAdapter, turns each send into a
 * chat request for HttpChat and fills the reply in as its pieces arrive. send builds the request
 * from the newest turns that fit the context, then adds the user bubble and an empty streaming AI
 * bubble and hands off to stream. The callbacks run on the UI thread and act only while
 * streamingMsg is still that AI bubble. finish, stop or onError ends a turn: finish and stop write
 * the finished messages to chat.json, which load reads back, while onError drops the turn. A reply
 * that opens like a refusal is asked for once more with the minimal prompt.
 */
package com.bribeza.companion;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对话控制：保存消息列表，经 HttpChat 把每一轮交给本地模型，流式回填到列表，结束后存档。
 *
 * Messages are changed on the main thread only; HttpChat's callbacks are posted there first.
 */
public class ChatController {

    /**
     * Told when a reply starts or ends (busy), and given error text to show.
     */
    public interface Host {
        void onBusyChanged(boolean busy);
        void onHint(String text);
    }

    /** One bubble. role "user" is the user; any other role is the AI. */
    public static class Msg {
        public String role;
        public String content;
        /**
         * Footer text, or null when absent; it is then left out of the saved JSON.
         */
        public String meta;
        /**
         * True only on the bubble being filled. save skips such messages, and the tests wait for
         * it to turn false.
         */
        public boolean streaming;

        Msg(String role, String content, String meta) {
            this.role = role;
            this.content = content;
            this.meta = meta;
        }
    }

    /** Room left in the context for the reply. */
    private static final int REPLY_TOKENS = 512;
    /**
     * Kept in the app's files dir; load, save and clear all use this one file.
     */
    private static final String FILE = "chat.json";

    private final Activity activity;
    private final Prefs prefs;
    private final Host host;
    /**
     * The adapter built in bind is given this same list, so changes here show after refreshUi.
     */
    private final List<Msg> messages = new ArrayList<Msg>();
    private MessageAdapter adapter;
    private ListView list;
    /** A fresh HttpChat per stream, so a cancelled one can't touch the next. */
    private HttpChat http;
    /**
     * The AI bubble being filled, or null when idle. Callbacks compare against it to drop output
     * from a stopped or replaced stream.
     */
    private Msg streamingMsg;

    /** `server` is the one the replies come from; HttpChat reaches it at LlamaServer.ACTIVE_PORT. */
    public ChatController(Activity activity, Prefs prefs, LlamaServer server, Host host) {
        this.activity = activity;
        this.prefs = prefs;
        this.host = host;
    }

    public void bind(ListView list, View empty, MessageAdapter.OnLongPress onLongPress) {
        adapter = new MessageAdapter(activity, messages, onLongPress);
        this.list = list;
        list.setAdapter(adapter);
        list.setEmptyView(empty);
        // 1.3.2：回复变长时跟随底部，用户上翻后不再拉回（发送时先回到底部）。
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    }

    /** Reads the saved conversation; a missing or unreadable file gives an empty one. */
    public void load() {
        messages.clear();
        try {
            FileInputStream in = new FileInputStream(new File(activity.getFilesDir(), FILE));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) bos.write(buf, 0, r);
            in.close();
            JSONArray a = new JSONArray(new String(bos.toByteArray(), "UTF-8"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // A missing role or content throws, and the catch then drops every message read so
                // far. A missing meta becomes null.
                messages.add(new Msg(o.getString("role"), o.getString("content"), o.optString("meta", null)));
            }
        } catch (Exception e) {
            messages.clear();
        }
        refreshUi();
    }

    public boolean isStreaming() { return streamingMsg != null; }

    public void send(String text) { send(text, null); }

    public void send(String text, String imageBase64) {
        try {
            // Earlier completed turns, newest first, while they fit the context beside the system
            // prompt, this turn and the reply (one token per character, on the safe side).
            String system = Prompts.isEmotional(text) ? Prompts.emotionalSystem(prefs, text) : Prompts.system(prefs, text);
            // Example: with ctx 2048, a 300-char system prompt and a 36-char message, room is
            // 2048-512-300-36=1200. Newest messages of 200, 600 and 500 chars leave 1000, then
            // 400, then -100, so only the newest two go in.
            int room = prefs.ctx() - REPLY_TOKENS - system.length() - text.length();
            List<JSONObject> history = new ArrayList<JSONObject>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Msg m = messages.get(i);
                room -= m.content.length();
                // Stops at the first turn that doesn't fit, so no older turn is taken past a gap.
                if (room < 0) break;
                // Inserting at 0 keeps the turns that are taken oldest first.
                history.add(0, new JSONObject().put("role", "user".equals(m.role) ? "user" : "assistant").put("content", m.content));
            }
            Object content = text;
            if (imageBase64 != null) {
                // 视觉档：文字 + 图片两段（服务端带 --mmproj 启动）
                content = new JSONArray()
                        .put(new JSONObject().put("type", "text").put("text", text))
                        .put(new JSONObject().put("type", "image_url").put("image_url",
                                new JSONObject().put("url", "data:image/jpeg;base64," + imageBase64)));
            }
            // The new turn goes last, after the history.
            history.add(new JSONObject().put("role", "user").put("content", content));

            // The bubbles are added only after the request is built, so they are not counted as
            // history. If an exception comes before this point, the list is unchanged.
            Msg user = new Msg("user", text, null);
            Msg ai = new Msg("assistant", "", null);
            ai.streaming = true;
            messages.add(user);
            messages.add(ai);
            streamingMsg = ai;
            refreshUi();
            // Jumps to the bottom on send, even if the user had scrolled up.
            if (list != null) list.setSelection(messages.size() - 1);
            host.onBusyChanged(true);
            stream(system, history, user, ai, true);
        } catch (Exception e) {
            host.onHint(e.getMessage());
        }
    }

    private void stream(String system, final List<JSONObject> turns, final Msg user, final Msg ai, final boolean firstTry) throws Exception {
        // 1.5.0：Qwen3-0.6B 关闭思考模式
        if (prefs.preset() == Prefs.PRESET_QWEN06) system += "\n/no_think";
        JSONArray body = new JSONArray().put(new JSONObject().put("role", "system").put("content", system));
        for (JSONObject t : turns) body.put(t);
        // Each stream gets its own HttpChat, and stop cancels only the current one.
        http = new HttpChat();
        // REPLY_TOKENS is passed as the reply limit, matching the room kept free for it in send.
        http.send(body, prefs.temperature(), REPLY_TOKENS, new HttpChat.Callback() {
            @Override public void onDelta(final String text) {
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    // Output from a stream that was stopped or replaced lands here after
                    // streamingMsg has moved on, and is ignored.
                    if (streamingMsg != ai) return;
                    ai.content += text;
                    refreshUi();
                }});
            }
            @Override public void onDone(final long elapsedMs, final int charCount) {
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    if (streamingMsg != ai) return;
                    // 1.3.0：检测到拒答，换简短提示重答一次
                    if (firstTry && isRefusal(ai.content)) {
                        ai.content = "";
                        refreshUi();
                        // return skips finish, so busy stays on until the retry ends.
                        try { stream(Prompts.minimal(prefs), turns, user, ai, false); return; }
                        catch (Exception e) { /* keep the refusal */ }
                    }
                    // Example: 120 characters in 3456 ms gives "… 120 字 · 3.5 秒".
                    ai.meta = String.format(java.util.Locale.US, "AI 生成 · %d 字 · %.1f 秒", charCount, elapsedMs / 1000f);
                    finish();
                }});
            }
            @Override public void onError(final String message) {
                activity.runOnUiThread(new Runnable() { @Override public void run() {
                    if (streamingMsg != ai) return;
                    // 1.2.3：失败的一轮不进上下文也不存档
                    messages.remove(user);
                    messages.remove(ai);
                    streamingMsg = null;
                    refreshUi();
                    host.onBusyChanged(false);
                    host.onHint(message + " [" + Err.MODEL_ERROR + "]");
                }});
            }
        });
    }

    private static boolean isRefusal(String reply) {
        String t = reply.trim();
        // trim lets a reply with leading whitespace still match the prefix check.
        return t.startsWith("我不能") || t.startsWith("抱歉，我无法");
    }

    /** The streaming reply stays as it is, is saved, and busy ends. */
    private void finish() {
        // Callers have checked that streamingMsg is not null.
        streamingMsg.streaming = false;
        streamingMsg = null;
        refreshUi();
        save();
        host.onBusyChanged(false);
    }

    public void stop() {
        if (streamingMsg == null) return;
        // Once finish clears streamingMsg, any piece of the reply already posted is dropped by the
        // guard in the callbacks.
        http.cancel();
        // The partial content stays and is saved with this footer.
        streamingMsg.meta = "AI 生成 · 已停止";
        finish();
    }

    public void refreshUi() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public void clear() {
        // stop ends any stream and saves it; the delete below then removes that save too.
        stop();
        messages.clear();
        refreshUi();
        new File(activity.getFilesDir(), FILE).delete();
    }

    private void save() {
        try {
            JSONArray a = new JSONArray();
            for (Msg m : messages) {
                if (m.streaming) continue;
                // org.json drops a key that is put with null, so a null meta is saved as absent
                // and load reads it back as null.
                a.put(new JSONObject().put("role", m.role).put("content", m.content).put("meta", m.meta));
            }
            FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), FILE));
            out.write(a.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            host.onHint(e.getMessage());
        }
    }
}
