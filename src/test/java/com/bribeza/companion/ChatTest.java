/*
 * Checks the chat end to end through MainActivity, with a model file created before each test so
 * the server can start. Replies stream into the last list item, are saved and come back on
 * relaunch, and stop when the user taps send or presses back. FakeModel captures the requests so
 * the system prompt, the history length, the temperature, the refusal retry and the thinking
 * switch can be checked. The error path is tested after FakeModel is closed. Vision presets accept
 * a picture with the next message only.
 */
package com.bribeza.companion;

import static com.bribeza.companion.AppHost.send;
import static com.bribeza.companion.AppHost.tap;
import static com.bribeza.companion.AppHost.waitFor;
import static com.bribeza.companion.AppHost.waitStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The chat (jobs 6, 9 and back on a streaming reply), through MainActivity and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void close() { AppHost.closeAll(); }

    @Before
    public void model() throws Exception {
        // The file sits where Models expects it for the current preset, so the status can reach
        // ready.
        AppHost.model(Models.file(ctx, new Prefs(ctx)));
    }

    static MainActivity ready(ActivityController<MainActivity> app) {
        waitStatus(app.get(), "小意在呢");
        return app.get();
    }

    /**
     * The adapter's items are the controller's Msg objects, so tests can read content and
     * streaming directly.
     */
    static ChatController.Msg msg(Activity a, int i) {
        return (ChatController.Msg) ((ListView) a.findViewById(R.id.chatList)).getItemAtPosition(i);
    }

    static int count(Activity a) { return ((ListView) a.findViewById(R.id.chatList)).getCount(); }

    /** Sends and waits for the reply to end. */
    static ChatController.Msg reply(Activity a, String text) {
        send(a, text);
        // The AI bubble is the last item once send has added both bubbles.
        ChatController.Msg ai = msg(a, count(a) - 1);
        waitFor("the reply", () -> !ai.streaming);
        return ai;
    }

    @Test
    public void replyStreamsInIsKeptAndSendOrBackStopsIt() throws Exception {
        ActivityController<MainActivity> app = AppHost.launchAccepted();
        MainActivity a = ready(app);
        send(a, "   ");
        // A blank message adds nothing to the list.
        assertEquals(0, count(a));
        send(a, "你好呀");
        // Index 1, since the user's bubble is item 0.
        ChatController.Msg ai = msg(a, 1);
        waitFor("the first delta", () -> ai.content.length() > 0);
        assertTrue(ai.streaming);
        assertEquals("小意正在想…", AppHost.text(a, R.id.chatMeta));
        waitFor("the reply", () -> !ai.streaming);
        // The server's reply quotes the message and notes that a system prompt came with it.
        assertTrue(ai.content, ai.content.contains("「你好呀」") && ai.content.contains("带系统提示"));
        assertTrue(ai.meta, ai.meta.startsWith("AI 生成"));
        app.pause().stop().destroy();

        app = AppHost.launch();
        MainActivity b = ready(app);
        // The relaunch reads chat.json back: one user and one AI message.
        assertEquals(2, count(b));
        assertEquals(ai.content, msg(b, 1).content);
        send(b, "再说一次");
        ChatController.Msg second = msg(b, 3);
        waitFor("the first delta", () -> second.content.length() > 0);
        // Tapping send while a reply streams stops it.
        tap(b, R.id.chatSend);
        assertFalse(second.streaming);
        String partial = second.content;
        send(b, "还有吗");
        ChatController.Msg third = msg(b, 5);
        waitFor("the first delta", () -> third.content.length() > 0);
        // Back during a reply stops it instead of closing the activity.
        b.onBackPressed();
        assertFalse(third.streaming);
        assertFalse(b.isFinishing());
        AppHost.idle(600);
        // Waiting shows that no late piece of the reply changes the stopped text.
        assertEquals(partial, second.content);
        assertFalse(partial.contains("系统提示"));
        app.pause().stop().destroy();

        MainActivity c = AppHost.launch().get();
        // Three turns, the two stopped replies included, were saved.
        assertEquals(6, count(c));
        assertEquals(partial, msg(c, 3).content);
    }

    @Test
    public void promptsRefusalsThinkingAndErrors() throws Exception {
        MainActivity a = ready(AppHost.launchAccepted());
        try (FakeModel fake = new FakeModel()) {
            reply(a, "今天天气不错");
            assertTrue(fake.system(0).contains("今天是"));
            // System prompt and this message only; there is no earlier history.
            assertEquals(2, fake.messages(0).length());
            assertEquals(0.8, fake.requests.get(0).getDouble("temperature"), 1e-6);

            reply(a, "我分手了，好难过");
            assertTrue(fake.system(1).contains("对方在跟你说难过的事"));
            // System, the first turn's two messages, then the new message.
            assertEquals(4, fake.messages(1).length());
            assertEquals("assistant", fake.messages(1).getJSONObject(2).getString("role"));

            // A refusal is asked once more with the minimal prompt, and the new reply replaces it.
            fake.bodies.add(FakeModel.sse("我不能回答", "这个问题。"));
            fake.bodies.add(FakeModel.sse("好呀，", "我们聊聊。"));
            ChatController.Msg ai = reply(a, "讲个笑话");
            assertEquals(Prompts.minimal(new Prefs(a)), fake.system(3));
            assertEquals("好呀，我们聊聊。", ai.content);

            new Prefs(a).setPreset(Prefs.PRESET_QWEN06);
            reply(a, "在吗");
            assertTrue(fake.system(4).endsWith("/no_think"));
            // Restores the default preset for the error step below.
            new Prefs(a).setPreset(Prefs.PRESET_TURBO);
        }
        // The server is gone: the turn leaves the list and the saved copy, and a hint shows.
        int before = count(a);
        send(a, "还在吗");
        // With the server gone, both bubbles of the turn are removed, so the count falls back.
        waitFor("the error", () -> count(a) == before);
        AppHost.idle(200);
        assertTrue(AppHost.text(a, R.id.chatMeta), AppHost.text(a, R.id.chatMeta).contains("连接本地模型失败"));
        // The failed turn never reaches the saved file.
        assertFalse(new String(java.nio.file.Files.readAllBytes(new File(a.getFilesDir(), "chat.json").toPath()), "UTF-8").contains("还在吗"));
    }

    @Test
    public void aPictureGoesWithTheNextMessageOnVisionPresets() throws Exception {
        MainActivity a = ready(AppHost.launchAccepted());
        tap(a, R.id.btnImage);
        assertEquals("先到设置里切换到「视觉 · SmolVLM」模型", ShadowToast.getTextOfLatestToast());
        // On a non-vision preset a toast shows and no picker opens.
        assertEquals(null, shadowOf(a).getNextStartedActivityForResult());

        // Both files the vision preset needs are put in place before switching.
        AppHost.model(new File(Models.dir(a), Prefs.VISION_FILE));
        AppHost.model(new File(Models.dir(a), Prefs.VISION_MMPROJ));
        AppHost.select(a, R.id.modelSpinner, Prefs.PRESET_VISION);
        AppHost.click(a, "切换");
        waitStatus(a, "小意在呢");

        tap(a, R.id.btnImage);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        File png = new File("src/main/res/mipmap-mdpi/ic_launcher.png").getAbsoluteFile();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ChatController.Msg ai = reply(a, "这是什么？");
        // The reply reports the image's byte count, which shows the picture went with this
        // message.
        assertTrue(ai.content, ai.content.matches("(?s).*图片 `\\d+` 字节.*"));
        // The picture is used once; the next message goes without it.
        assertFalse(reply(a, "再看看").content.contains("图片"));
        assertTrue(((TextView) a.findViewById(R.id.logText)).getText().toString().contains("mmproj"));
    }
}
