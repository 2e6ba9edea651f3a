/*
 * Drives MainActivity under Robolectric through the AppHost helpers, with one test per user job,
 * and checks views, toasts, dialogs, Prefs and files after each step. Tests that need a running
 * model first call model(), which places the current preset's model file before launch, and
 * ChatTest.ready waits until the activity can chat. Where a test must inspect the request the app
 * sends, FakeModel takes over the chat endpoint. The @After hook closes every launched activity
 * and resets the native library folder, because the GPU test switches it.
 */
package com.bribeza.companion;

import static com.bribeza.companion.AppHost.click;
import static com.bribeza.companion.AppHost.find;
import static com.bribeza.companion.AppHost.idle;
import static com.bribeza.companion.AppHost.page;
import static com.bribeza.companion.AppHost.pick;
import static com.bribeza.companion.AppHost.status;
import static com.bribeza.companion.AppHost.tap;
import static com.bribeza.companion.AppHost.text;
import static com.bribeza.companion.AppHost.waitFor;
import static com.bribeza.companion.AppHost.waitStatus;
import static com.bribeza.companion.ChatTest.count;
import static com.bribeza.companion.ChatTest.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The jobs of shared/JOBS.md that the other tests don't drive, one test each, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Gives the GPU test a fresh folder for its copy of the server library; the rule deletes the
     * folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The path is relative to the module directory the tests run in. The launcher icon serves as
     * the image that the picker returns for both avatars and the background.
     */
    private static final File PNG = new File("src/main/res/mipmap-mdpi/ic_launcher.png");

    /**
     * Runs after every test, failing ones included, so activities launched by one test are closed
     * before the next test starts.
     */
    @After
    public void close() {
        AppHost.closeAll();
        // Required because the GPU test points nativeDir at a temporary folder that the rule
        // deletes; without this line, later launches would look for the server there.
        AppHost.nativeDir = AppHost.STUBS;
    }

    /**
     * Writes a model file for the preset that a fresh Prefs reports, so the launch finds a ready
     * model and starts loading it.
     */
    private void model() throws Exception { AppHost.model(Models.file(ctx, new Prefs(ctx))); }

    /**
     * String.valueOf turns a missing toast into "null", so the assertions still compare strings
     * and report a readable mismatch.
     */
    private static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    @Test
    public void startersAndTheEmptyStateAction() throws Exception {
        model();
        MainActivity a = AppHost.launchAccepted().get();
        // While the server is still loading, the empty-state action only shows a toast.
        tap(a, R.id.emptyAction);
        assertEquals("小意还在准备，稍等一下", toast());
        // Before the model is ready, a starter only fills the input and sends nothing, so the
        // message count stays 0.
        tap(a, R.id.starter1);
        assertEquals("陪我随便聊聊吧，今天有点空", text(a, R.id.chatInput));
        assertEquals(0, count(a));
        waitStatus(a, "小意在呢");
        // Once the status reads ready, the same action focuses the input instead of showing a
        // toast.
        tap(a, R.id.emptyAction);
        assertTrue(a.findViewById(R.id.chatInput).isFocused());
        // Now that the model is ready, starter 3 sends straight away, and its text becomes message
        // 0.
        tap(a, R.id.starter3);
        assertEquals("给我讲个冷知识吧", ChatTest.msg(a, 0).content);
    }

    @Test
    public void longPressRemembersOrCopiesAReplyAndClearEmptiesTheChat() throws Exception {
        model();
        MainActivity a = ready(AppHost.launchAccepted());
        ChatController.Msg ai = ChatTest.reply(a, "我喜欢猫");
        ListView list = a.findViewById(R.id.chatList);
        // getChildAt counts only visible rows, so adapter row 1 (the reply that follows the user's
        // message) is shifted by the first visible position.
        list.getChildAt(1 - list.getFirstVisiblePosition()).performLongClick();
        // Gives the long-press menu time to appear before click looks for its item by label.
        idle(100);
        click(a, "记住这条");
        assertEquals("记住啦", toast());
        // The memory keeps the reply trimmed, while the clipboard below gets it untrimmed.
        assertEquals(Arrays.asList(ai.content.trim()), new Prefs(a).memories());
        tap(a, R.id.navCompanion);
        page(a);
        // The companion page lists each memory as its own TextView with a "· " prefix.
        assertEquals("· " + ai.content.trim(), ((TextView) ((LinearLayout) a.findViewById(R.id.memoryBox)).getChildAt(0)).getText().toString());

        tap(a, R.id.navChat);
        page(a);
        // Reuses the list found earlier because it is the same activity; only the page has
        // changed.
        list.getChildAt(1 - list.getFirstVisiblePosition()).performLongClick();
        idle(100);
        click(a, "复制");
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ai.content, cb.getPrimaryClip().getItemAt(0).getText().toString());

        tap(a, R.id.btnClearChat);
        assertEquals(0, count(a));
        assertEquals("对话已清空", toast());
        // Clearing deletes the saved chat file as well as the rows, so the cleared chat does not
        // come back on the next launch.
        assertFalse(new File(a.getFilesDir(), "chat.json").exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.chatEmpty).getVisibility());
    }

    @Test
    public void companionPage() throws Exception {
        // No model is needed here, because this page works without the server.
        MainActivity a = AppHost.launchAccepted().get();
        tap(a, R.id.navCompanion);
        assertTrue(text(a, R.id.greetingText).endsWith("，我是小意"));
        tap(a, R.id.mood2);
        // Mood button 2 saves index 2 and switches the subtitle to the line for that mood.
        assertEquals(2, new Prefs(a).mood());
        assertEquals("今天有点累，那就慢慢说。", text(a, R.id.companionSub));
        tap(a, R.id.btnNewTopic);
        tap(a, R.id.btnNewFact);
        // New topics and facts are drawn from the CompanionContent arrays, so the test checks
        // membership rather than a fixed text.
        assertTrue(Arrays.asList(CompanionContent.TOPICS).contains(text(a, R.id.topicText)));
        assertTrue(Arrays.asList(CompanionContent.FACTS).contains(text(a, R.id.factText)));
        String topic = text(a, R.id.topicText);
        // Talking about the topic jumps to page 0 and prefills the input with a prefix and the
        // topic.
        tap(a, R.id.btnTalkTopic);
        assertEquals(0, page(a));
        assertEquals("想聊聊：" + topic, text(a, R.id.chatInput));

        Prefs prefs = new Prefs(a);
        // Nine memories written straight into Prefs; opening the page again rebuilds the box from
        // them.
        for (int i = 0; i < 9; i++) prefs.addMemory("记忆" + i);
        tap(a, R.id.navCompanion);
        page(a);
        LinearLayout box = a.findViewById(R.id.memoryBox);
        // The box shows the first six plus one line counting the rest: 9 − 6 = 3, so there are 7
        // children.
        assertEquals(7, box.getChildCount());
        assertEquals("· 记忆0", ((TextView) box.getChildAt(0)).getText().toString());
        assertEquals("还有 3 条，长按回复可继续添加", ((TextView) box.getChildAt(6)).getText().toString());
        // Both clear buttons ask to confirm first; cancelling keeps all 9 memories.
        tap(a, R.id.btnClearMemory2);
        click(a, "取消");
        assertEquals(9, prefs.memories().size());
        tap(a, R.id.btnClearMemory);
        click(a, "清空");
        assertEquals(0, prefs.memories().size());
        // The box found earlier is emptied in place, the empty notice shows, and the counter reads
        // 0.
        assertEquals(0, box.getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.memoryEmpty).getVisibility());
        assertEquals("0 条", text(a, R.id.memoryCount));
    }

    @Test
    public void replyLanguageToneAndPersonaReachTheSystemPrompt() throws Exception {
        model();
        MainActivity a = ready(AppHost.launchAccepted());
        // Language index 1 puts the English rule at the start of the prompt, and tone index 1 adds
        // its trait line.
        AppHost.select(a, R.id.langSpinner, 1);
        AppHost.select(a, R.id.toneSpinner, 1);
        ((EditText) a.findViewById(R.id.personaInput)).setText("爱看电影的学姐");
        ((EditText) a.findViewById(R.id.toneInput)).setText("多用比喻");
        // Runs pending main-looper work so the edited persona and tone are taken up before the
        // reply is sent.
        idle(100);
        // Started after ready, so the chat request goes to the fake model, whose constructor moved
        // LlamaServer.ACTIVE_PORT to itself.
        try (FakeModel fake = new FakeModel()) {
            ChatTest.reply(a, "周末干嘛");
            // Content of message 0 in the first request the fake received.
            String system = fake.system(0);
            assertTrue(system, system.startsWith("Always answer in English"));
            assertTrue(system, system.contains("你的性格：幽默、会接梗"));
            // The custom persona and tone are joined by a newline in a single section.
            assertTrue(system, system.contains("你的人设：爱看电影的学姐\n语气要求：多用比喻"));
        }
    }

    @Test
    public void aiNameIsSavedAndRefusedOnASensitiveWord() throws Exception {
        MainActivity a = AppHost.launchAccepted().get();
        EditText name = a.findViewById(R.id.aiNameInput);
        // The name applies as it is typed; the header follows at once.
        name.setText("阿青");
        assertEquals("阿青", text(a, R.id.headerTitle));
        // The sensitive-word check looks past spaces, so this name is refused: a toast appears,
        // the field reverts to the last accepted name, and both the header and Prefs keep it.
        name.setText("s b同学");
        assertEquals("名称包含敏感词，请换一个", toast());
        assertEquals("阿青", name.getText().toString());
        assertEquals("阿青", text(a, R.id.headerTitle));
        assertEquals("阿青", new Prefs(a).aiName());
    }

    @Test
    public void englishUiAfterTheRecreate() throws Exception {
        ActivityController<MainActivity> app = AppHost.launchAccepted();
        MainActivity zh = app.get();
        // Picking UI language 1 recreates the activity; idle lets the recreate finish, and the
        // controller then returns the new instance.
        AppHost.select(zh, R.id.uiLangSpinner, 1);
        idle(200);
        MainActivity a = app.get();
        assertTrue(a != zh);
        assertEquals("Chat", text(a, R.id.navChatText));
        assertEquals("Settings", text(a, R.id.navSettingsText));
        // The default AI name is translated along with the other views.
        assertEquals("Xiaoyi", text(a, R.id.headerTitle));
        assertEquals("Restart", text(a, R.id.btnRestart));
        assertEquals("Clear chat", text(a, R.id.btnClearChat));
        assertTrue(text(a, R.id.aboutText).startsWith("Xiaoyi · AI Companion"));
        tap(a, R.id.btnAgreement);
        // The agreement body is not translated; the test finds its original heading.
        assertNotNull(find(a, "一、服务内容"));
        click(a, "知道了");
        tap(a, R.id.btnChangelog);
        // The changelog, by contrast, shows its English entry.
        assertNotNull(find(a, "Full trilingual release"));
    }

    @Test
    public void avatarsAndBackgroundArePickedShownAndDeleted() throws Exception {
        MainActivity a = AppHost.launchAccepted().get();
        Prefs prefs = new Prefs(a);
        ImageView header = a.findViewById(R.id.headerAvatar);
        tap(a, R.id.btnAiAvatar);
        // Each pick answers the image picker that the preceding tap opened, returning the launcher
        // icon.
        pick(a, PNG);
        tap(a, R.id.btnUserAvatar);
        pick(a, PNG);
        tap(a, R.id.btnBackground);
        pick(a, PNG);
        // Every saved pref is a path to a file that now exists.
        for (String f : new String[]{prefs.aiAvatar(), prefs.userAvatar(), prefs.background()}) assertTrue(f, new File(f).isFile());
        assertEquals(new File(a.getFilesDir(), "ai_avatar.jpg").getPath(), prefs.aiAvatar());
        // A custom AI avatar removes the header's tint; once the avatar is deleted, the tint comes
        // back.
        assertNull(header.getImageTintList());
        // A background image makes the content background a LayerDrawable; after deletion it is a
        // plain ColorDrawable again.
        assertTrue(a.findViewById(R.id.content).getBackground() instanceof LayerDrawable);

        tap(a, R.id.delAi);
        tap(a, R.id.delUser);
        tap(a, R.id.delBg);
        // Concatenating the three prefs checks in one assertion that each one is empty.
        assertEquals("", prefs.aiAvatar() + prefs.userAvatar() + prefs.background());
        // Deleting also removes the saved .jpg files from the files directory.
        assertEquals(0, a.getFilesDir().list((d, n) -> n.endsWith(".jpg")).length);
        assertNotNull(header.getImageTintList());
        assertTrue(a.findViewById(R.id.content).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void themeColourIsSavedAndTheAccentViewsFollow() throws Exception {
        model();
        ActivityController<MainActivity> app = AppHost.launchAccepted();
        tap(app.get(), R.id.btnCustomColor);
        View box = AppHost.dialog().getWindow().getDecorView();
        int[] rgb = {255, 128, 0};
        // Sets the dialog's red, green and blue bars to 255, 128 and 0.
        for (int i = 0; i < 3; i++) ((SeekBar) AppHost.nth(box, SeekBar.class, new int[]{i + 1})).setProgress(rgb[i]);
        click(app.get(), "确定");
        MainActivity a = app.get();
        // The colour 255, 128, 0 with full alpha gives 0xFFFF8000.
        int theme = 0xFFFF8000;
        assertEquals(theme, new Prefs(a).themeColorValue());
        assertEquals(theme, ((TextView) a.findViewById(R.id.btnNewFact)).getCurrentTextColor());
        assertEquals(theme, ((TextView) a.findViewById(R.id.navChatText)).getCurrentTextColor());
        assertEquals(0xFF402608, ((ColorDrawable) a.findViewById(R.id.content).getBackground()).getColor());
        waitStatus(a, "小意在呢");
        // The status dot's tint has no public getter, so the private mTint field of the drawable's
        // constant state is read by reflection.
        Object dot = a.findViewById(R.id.statusDot).getBackground().getConstantState();
        java.lang.reflect.Field tint = dot.getClass().getDeclaredField("mTint");
        tint.setAccessible(true);
        assertEquals(theme, ((android.content.res.ColorStateList) tint.get(dot)).getDefaultColor());
    }

    @Test
    public void switchingPresetStopsTheServerAndCancelRestoresTheSpinner() throws Exception {
        model();
        MainActivity a = ready(AppHost.launchAccepted());
        Spinner presets = a.findViewById(R.id.modelSpinner);
        // Choosing another preset first asks for confirmation; nothing changes until the user
        // confirms.
        AppHost.select(a, R.id.modelSpinner, Prefs.PRESET_LIGHT);
        assertNotNull(find(a, "切换到均衡 · 1.5B（约 1GB）？"));
        click(a, "切换");
        assertEquals(Prefs.PRESET_LIGHT, new Prefs(a).preset());
        // The new preset has no file, so the status, input and badge all fall back to the
        // not-downloaded state.
        assertEquals("还没下载模型 [E-1001]", status(a));
        assertFalse(a.findViewById(R.id.chatInput).isEnabled());
        assertEquals("未下载", text(a, R.id.modelBadge));
        assertTrue(text(a, R.id.aboutText).contains("Qwen2.5-1.5B-Instruct（均衡）"));
        // Polls /health on the old port until it stops answering, which proves the running server
        // was stopped.
        waitFor("the server to stop", () -> !ModelTest.answers(LlamaServer.ACTIVE_PORT));

        AppHost.select(a, R.id.modelSpinner, Prefs.PRESET_QWEN08);
        // Cancelling puts the spinner back on the saved preset, leaves Prefs unchanged and closes
        // the dialog.
        click(a, "算了");
        assertEquals(Prefs.PRESET_LIGHT, presets.getSelectedItemPosition());
        assertEquals(Prefs.PRESET_LIGHT, new Prefs(a).preset());
        assertNull(AppHost.dialog());

        // With 4 GB, 4B is left out of the list, so the vision rows sit one above their presets.
        ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
        // 4L << 30 gives 4 GiB of total RAM; the fresh launch below reads this value when it
        // builds the preset list.
        ram.totalMem = 4L << 30;
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(ram);
        MainActivity b = AppHost.launch().get();
        // With one row missing, spinner row PRESET_VISION − 1 maps to preset PRESET_VISION.
        AppHost.select(b, R.id.modelSpinner, Prefs.PRESET_VISION - 1);
        click(b, "切换");
        assertEquals(Prefs.PRESET_VISION, new Prefs(b).preset());
        AppHost.select(b, R.id.modelSpinner, 0);
        click(b, "算了");
        Spinner lowPresets = b.findViewById(R.id.modelSpinner);
        // After the cancel, the spinner shows the vision row again, found by its label.
        assertEquals("视觉 · SmolVLM（约 0.6GB · 看图片）", lowPresets.getSelectedItem());
        assertEquals(Prefs.PRESET_VISION, new Prefs(b).preset());
        assertNull(AppHost.dialog());
    }

    @Test
    public void deleteModelAfterTheConfirm() throws Exception {
        model();
        MainActivity a = ready(AppHost.launchAccepted());
        // Deleting the model takes a confirmation, after which the UI returns to the
        // not-downloaded state.
        tap(a, R.id.btnDelete);
        click(a, "删除");
        assertFalse(Models.file(a, new Prefs(a)).exists());
        assertEquals("还没下载模型 [E-1001]", status(a));
        assertFalse(a.findViewById(R.id.chatInput).isEnabled());
        assertEquals("未下载", text(a, R.id.modelBadge));
    }

    @Test
    public void clearCacheAndDeleteOldModelFiles() throws Exception {
        // A 1000-byte file in the cache directory, so the cache size is known.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getCacheDir(), "tile.bin"))) { out.write(new byte[1000]); }
        File dir = Models.dir(ctx);
        // Ten bytes each. The current default preset's file and an unknown name must survive; the
        // other three counted below are removed.
        for (String f : new String[]{Prefs.TURBO_FILE, Prefs.LIGHT_FILE, Prefs.QUALITY_FILE, Prefs.VISION_MMPROJ, "mine.gguf"}) {
            Files.write(new File(dir, f).toPath(), new byte[10]);
        }
        MainActivity a = AppHost.launchAccepted().get();
        assertEquals("缓存 1000 B", text(a, R.id.cacheInfo));
        tap(a, R.id.btnClearCache);
        assertEquals("已清理 1000 B", toast());
        assertEquals("缓存 0 B", text(a, R.id.cacheInfo));
        // Removes the model files of other presets and reports how many it deleted, 3 here.
        tap(a, R.id.btnCleanOld);
        assertEquals("已删除 3 个旧模型文件", toast());
        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("mine.gguf", Prefs.TURBO_FILE), Arrays.asList(left));
    }

    @Test
    public void contextLengthRestartsTheServerAndTemperatureDoesNot() throws Exception {
        model();
        MainActivity a = ready(AppHost.launchAccepted());
        ((SeekBar) a.findViewById(R.id.tempSeek)).setProgress(50);
        assertEquals("活泼程度 0.50", text(a, R.id.tempLabel));
        // Only the temperature changed, so saving does not restart the server, and the status is
        // still ready after the idle.
        tap(a, R.id.btnApplyParams);
        assertEquals("设置已保存", toast());
        assertEquals(0.5f, new Prefs(a).temperature(), 1e-6);
        idle(300);
        assertEquals("小意在呢", status(a));

        // Context spinner index 1 is 4096; changing it makes the save restart the server.
        AppHost.select(a, R.id.ctxSpinner, 1);
        tap(a, R.id.btnApplyParams);
        assertEquals("设置已保存，正在重启模型", toast());
        assertEquals(4096, new Prefs(a).ctx());
        assertTrue(status(a).startsWith("小意准备中"));
        waitStatus(a, "小意在呢");
        // The new server's log reports the new context size.
        waitFor("the new log", () -> text(a, R.id.logText).contains("n_ctx = 4096"));
    }

    @Test
    public void gpuNeedsTheVulkanBackendAndRestartShowsInTheLog() throws Exception {
        model();
        MainActivity a = ready(AppHost.launchAccepted());
        Switch gpu = a.findViewById(R.id.gpuSwitch);
        // With no Vulkan library in the native folder, the switch springs back, a dialog explains
        // why, and the pref stays off.
        tap(a, R.id.gpuSwitch);
        assertFalse(gpu.isChecked());
        assertNotNull(find(a, "当前版本没有 Vulkan 后端"));
        assertFalse(new Prefs(a).gpuEnabled());
        click(a, "知道了");
        tap(a, R.id.btnRestart);
        assertTrue(status(a).startsWith("小意准备中"));
        waitStatus(a, "小意在呢");
        // Three pieces mean the zero-layer line appears twice, once from each server start.
        waitFor("the log", () -> text(a, R.id.logText).split("n_gpu_layers = 0").length == 3);

        // With the Vulkan library beside the server, the switch saves and restarts with -ngl 99.
        File dir = tmp.newFolder();
        // Places a copy of the server next to an empty Vulkan library file and launches from that
        // folder, so the backend counts as present.
        Files.copy(new File(AppHost.STUBS, "libllamaserver.so").toPath(), new File(dir, "libllamaserver.so").toPath());
        assertTrue(new File(dir, "libggml-vulkan.so").createNewFile());
        AppHost.nativeDir = dir;
        MainActivity b = ready(AppHost.launch());
        tap(b, R.id.gpuSwitch);
        assertTrue(new Prefs(b).gpuEnabled());
        // With the library present, the switch saves the pref and the restarted server offloads 99
        // layers.
        waitFor("the GPU log", () -> text(b, R.id.logText).contains("n_gpu_layers = 99"));
    }

    @Test
    public void aboutTextDocumentsAndWebsite() throws Exception {
        MainActivity a = AppHost.launchAccepted().get();
        // The about text names the default preset's model.
        assertTrue(text(a, R.id.aboutText).contains("模型：Qwen2.5-0.5B-Instruct（极速）"));
        tap(a, R.id.btnPrivacy);
        assertNotNull(find(a, "我们不收集你的信息"));
        click(a, "知道了");
        tap(a, R.id.btnWebsite);
        // The website button starts an ACTION_VIEW intent for the site address.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://companion.example/app", browser.getDataString());
    }
}
