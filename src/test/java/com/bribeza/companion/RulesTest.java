/*
 * Checks the rules the jobs rest on, mostly by calling the classes directly without an activity.
 * Stored values are set up by writing raw entries into the xiaoyi_prefs SharedPreferences and
 * reading them back through a new Prefs. The HttpChat tests run against FakeModel: send turns each
 * callback into a string, and stream collects those strings until the first callback that is not a
 * delta, or until a 10-second wait runs out.
 */
package com.bribeza.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Raw access to the preferences, used to store old or bad values that Prefs must cope with.
     */
    private final SharedPreferences sp = ctx.getSharedPreferences("xiaoyi_prefs", Context.MODE_PRIVATE);

    @Test
    public void prefsMigrateOldPresetsOnce() {
        // Each pair maps a stored old preset number to the preset Prefs now reports.
        int[][] cases = {{1, Prefs.PRESET_LIGHT}, {2, Prefs.PRESET_QUALITY}, {3, Prefs.PRESET_TURBO}};
        for (int[] c : cases) {
            // Clearing first keeps one case from leaking into the next.
            sp.edit().clear().putInt("preset", c[0]).commit();
            assertEquals(c[1], new Prefs(ctx).preset());
        }
        // A preset saved by the current code reads back unchanged and is not remapped.
        new Prefs(ctx).setPreset(Prefs.PRESET_QWEN06);
        assertEquals(Prefs.PRESET_QWEN06, new Prefs(ctx).preset());
    }

    @Test
    public void memoriesAreTrimmedDedupedCutAndCapped() {
        Prefs p = new Prefs(ctx);
        // Leading and trailing spaces are trimmed, a duplicate after trimming is dropped, and a
        // blank entry is ignored.
        p.addMemory("  喜欢猫 ");
        p.addMemory("喜欢猫");
        p.addMemory("   ");
        assertEquals(Arrays.asList("喜欢猫"), p.memories());
        char[] longOne = new char[250];
        Arrays.fill(longOne, '长');
        // 250 characters are cut to 200.
        p.addMemory(new String(longOne));
        assertEquals(200, p.memories().get(1).length());
        // That makes 22 entries in all, capped at 20; the oldest two go, so "事0" comes first.
        for (int i = 0; i < 20; i++) p.addMemory("事" + i);
        assertEquals(20, p.memories().size());
        assertEquals("事0", p.memories().get(0));
        // A stored value that is not JSON reads as an empty list instead of throwing.
        sp.edit().putString("memories", "not json").commit();
        assertTrue(p.memories().isEmpty());
    }

    @Test
    public void aiNameRefusesSensitiveWordsAndFallsBack() {
        Prefs p = new Prefs(ctx);
        assertEquals("小意", p.aiName());
        // The name is trimmed when saved; a refused name returns false and leaves the old one.
        assertTrue(p.setAiName("  阿青 "));
        assertEquals("阿青", p.aiName());
        assertFalse(p.setAiName("操你"));
        assertEquals("阿青", p.aiName());
        // A stored name that hits a sensitive word reads as the default, and the key is removed.
        sp.edit().putString("ai_name", "代练小号").commit();
        assertEquals("小意", p.aiName());
        assertFalse(sp.contains("ai_name"));
    }

    @Test
    public void systemPromptSectionsFollowTheMessageAndThePrefs() {
        Prefs p = new Prefs(ctx);
        // For a plain message, the prompt starts with the language rule, carries the default trait
        // and has none of the optional sections.
        String plain = Prompts.system(p, "今天吃什么");
        assertTrue(plain.startsWith(p.languageRule()));
        assertTrue(plain.contains("温柔、耐心"));
        assertFalse(plain.contains("这一轮") || plain.contains("安全优先") || plain.contains("你的人设") || plain.contains("你记得"));

        // The breakup section takes the place of the bad-mood section; a crisis word adds the
        // safety section as well.
        String breakup = Prompts.system(p, "我分手了，好难过");
        assertTrue(breakup.contains("【这一轮：对方在说分手/失恋】"));
        assertFalse(breakup.contains("【这一轮：对方情绪不太好】"));
        assertTrue(Prompts.system(p, "压力好大").contains("【这一轮：对方情绪不太好】"));
        String crisis = Prompts.system(p, "分手了，想死");
        assertTrue(crisis.contains("【这一轮：对方在说分手/失恋】") && crisis.contains("【安全优先】"));

        // Tone 2, a persona, mood 3, one memory and language 2. With no tone text set, the tone
        // line is left out.
        p.setTone(2);
        p.setPersona("学姐");
        p.setMood(3);
        p.addMemory("养了一只猫");
        p.setLanguage(2);
        String custom = Prompts.system(p, "嗨");
        assertTrue(custom.startsWith("常に日本語で答えてください。"));
        assertTrue(custom.contains("你的性格：简洁直接") && custom.contains("你的人设：学姐\n") && !custom.contains("语气要求"));
        assertTrue(custom.contains("「有点烦」") && custom.contains("\n- 养了一只猫\n"));
    }

    @Test
    public void emotionalTurnsGetTheShortPromptWithSafetyOnlyOnACrisis() {
        Prefs p = new Prefs(ctx);
        assertTrue(Prompts.isEmotional("我好累") && Prompts.isEmotional("前任又找我") && Prompts.isEmotional("不想活了"));
        assertFalse(Prompts.isEmotional("今天吃什么") || Prompts.isEmotional(null));
        // Only the message with a crisis word brings in the text containing 12356.
        assertFalse(Prompts.emotionalSystem(p, "我失恋了").contains("12356"));
        assertTrue(Prompts.emotionalSystem(p, "我不想活了").contains("12356"));
        // The minimal prompt also begins with the language rule.
        assertTrue(Prompts.minimal(p).startsWith(p.languageRule()));
    }

    @Test
    public void markdownStylesHeadersBoldAndCode() {
        // Covers a level-1 header, a level-4 header, inline bold and code, a fenced block, and an
        // unclosed bold marker.
        Spanned out = (Spanned) Markdown.render("# 标题\n#### 四级\n**粗**和`码`\n```java\nint a;\n```\n**未闭合");
        // The "# " marker is removed, but "####" stays literal; the fence lines are dropped, and
        // an unclosed "**" stays as typed.
        assertEquals("标题\n#### 四级\n粗和码\nint a;\n**未闭合\n", out.toString());
        List<String> bold = new ArrayList<>();
        for (StyleSpan s : out.getSpans(0, out.length(), StyleSpan.class)) {
            if (s.getStyle() == Typeface.BOLD) bold.add(out.subSequence(out.getSpanStart(s), out.getSpanEnd(s)).toString());
        }
        // Bold spans cover both header lines and the closed bold text.
        assertEquals(Arrays.asList("标题", "#### 四级", "粗"), bold);
        List<String> code = new ArrayList<>();
        for (TypefaceSpan s : out.getSpans(0, out.length(), TypefaceSpan.class)) {
            code.add(out.subSequence(out.getSpanStart(s), out.getSpanEnd(s)).toString());
        }
        // Monospace spans cover the inline code and the body of the block.
        assertEquals(Arrays.asList("码", "int a;"), code);
    }

    @Test
    public void sizesAndTheReadyModelFile() throws Exception {
        // 1536 bytes gives 1.5 KB, a whole value drops ".0" (10 MiB gives "10 MB"), and 2 TiB
        // stays in GB as 2048 GB.
        assertEquals("0 B", Models.humanSize(0));
        assertEquals("500 B", Models.humanSize(500));
        assertEquals("1.5 KB", Models.humanSize(1536));
        assertEquals("10 MB", Models.humanSize(10485760));
        assertEquals("2048 GB", Models.humanSize(2L << 40));
        Prefs p = new Prefs(ctx);
        assertFalse(Models.ready(ctx, p));
        File f = Models.file(ctx, p);
        // A file of exactly 32 MiB is not ready; one byte more is.
        try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(f, "rw")) { r.setLength(32L * 1024 * 1024); }
        assertFalse(Models.ready(ctx, p));
        try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(f, "rw")) { r.setLength(32L * 1024 * 1024 + 1); }
        assertTrue(Models.ready(ctx, p));
    }

    @Test
    public void sensitiveWordsSeeThroughSpacesAndPunctuation() {
        // Spaces, case and punctuation between the characters are looked through.
        assertTrue(SensitiveWords.hits("s b") && SensitiveWords.hits("S.B") && SensitiveWords.hits("傻，逼"));
        assertTrue(SensitiveWords.hits("小sb") && SensitiveWords.hits("13"));
        // The same letters or digits inside a longer Latin word or number do not count.
        assertFalse(SensitiveWords.hits("Lisbeth") || SensitiveWords.hits("Agent 2013") || SensitiveWords.hits("Physics"));
        // Null, an ordinary name and punctuation alone all pass.
        assertFalse(SensitiveWords.hits("小意") || SensitiveWords.hits(null) || SensitiveWords.hits("，。 "));
    }

    @Test
    public void translatorRewritesKnownTextsInTheTree() {
        LinearLayout root = new LinearLayout(ctx);
        LinearLayout inner = new LinearLayout(ctx);
        TextView known = new TextView(ctx);
        TextView unknown = new TextView(ctx);
        known.setText("重启");
        unknown.setText("没有这条");
        inner.addView(known);
        root.addView(inner);
        root.addView(unknown);
        // Language 0 leaves the text as written; language 2 reaches the nested view and leaves
        // unknown text alone.
        UiTranslator.apply(root, 0);
        assertEquals("重启", known.getText().toString());
        UiTranslator.apply(root, 2);
        assertEquals("再起動", known.getText().toString());
        assertEquals("没有这条", unknown.getText().toString());
        assertEquals("Restart", UiTranslator.tr(1, "重启"));
        assertEquals("没有这条", UiTranslator.tr(1, "没有这条"));
    }

    @Test
    public void oldModelsGoButTheCurrentOneItsProjectorAndUnknownFilesStay() throws Exception {
        Prefs p = new Prefs(ctx);
        // With the second vision preset current, its model and projector must stay.
        p.setPreset(Prefs.PRESET_VISION3B);
        File dir = Models.dir(ctx);
        for (String f : new String[]{Prefs.VISION3B_FILE, Prefs.VISION3B_MMPROJ, Prefs.VISION_MMPROJ, Prefs.TURBO_FILE, "mine.gguf", "notes.txt"}) {
            Files.write(new File(dir, f).toPath(), new byte[1]);
        }
        // A directory under a model's file name is not deleted.
        assertTrue(new File(dir, Prefs.LIGHT_FILE).mkdir());
        // Only the other preset's projector and the turbo model go, so the count is 2.
        assertEquals(2, StorageCleaner.deleteOrphans(ctx, p));
        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("mine.gguf", "mmproj-qwen25vl3b-ms.gguf", "notes.txt", Prefs.LIGHT_FILE, Prefs.VISION3B_FILE), Arrays.asList(left));
    }

    /** Sends, with the callbacks going to `events` as "delta:…", "done:<chars>" and "error:…". */
    private static void send(HttpChat chat, Collection<String> events) {
        // An empty message list is enough here, because the tests check only how the reply stream
        // is read.
        chat.send(new JSONArray(), 0.5f, 64, new HttpChat.Callback() {
            @Override public void onDelta(String text) { events.add("delta:" + text); }
            @Override public void onDone(long ms, int chars) { events.add("done:" + chars); }
            @Override public void onError(String message) { events.add("error:" + message); }
        });
    }

    /** Sends and collects the stream's callbacks up to the first that isn't a delta. */
    private static List<String> stream(HttpChat chat) throws Exception {
        // A blocking queue lets the test thread wait for callbacks that come from another thread.
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        send(chat, events);
        List<String> got = new ArrayList<>();
        String e;
        do {
            // A wait of up to 10 seconds; a timeout adds null and ends the loop, so a hang shows
            // as a trailing null.
            e = events.poll(10, TimeUnit.SECONDS);
            got.add(e);
        } while (e != null && e.startsWith("delta:"));
        return got;
    }

    @Test
    public void httpChatReadsContentDeltasAndReportsErrors() throws Exception {
        try (FakeModel fake = new FakeModel()) {
            // Comment and event lines, a role-only delta, null content, non-JSON data and empty
            // choices must all be skipped. "data:" without a space still counts, and nothing after
            // [DONE] is read.
            fake.bodies.add(": comment\nevent: chunk\n"
                    + "data: {\"choices\":[{\"delta\":{\"role\":\"assistant\"}}]}\n\n"
                    + "data: {\"choices\":[{\"delta\":{\"content\":null}}]}\n\n"
                    + "data: not json\n\ndata: {\"choices\":[]}\n\n"
                    + "data:{\"choices\":[{\"delta\":{\"content\":\"你好\"}}]}\n\n"
                    + "data: {\"choices\":[{\"delta\":{\"content\":\"呀\"}}]}\n\n"
                    + "data: [DONE]\n\ndata: {\"choices\":[{\"delta\":{\"content\":\"后来\"}}]}\n\n");
            // done reports characters: "你好" plus "呀" is 3.
            assertEquals(Arrays.asList("delta:你好", "delta:呀", "done:3"), stream(new HttpChat()));
            assertEquals(true, fake.requests.get(0).getBoolean("stream"));
            fake.status = 500;
            // A non-200 status ends in a single error that carries the code.
            assertEquals(Arrays.asList("error:推理服务返回 HTTP 500"), stream(new HttpChat()));
        }
        // Once the fake is closed, connecting fails, and only a single error is reported.
        List<String> gone = stream(new HttpChat());
        assertTrue(gone.toString(), gone.size() == 1 && gone.get(0).startsWith("error:连接本地模型失败："));
    }

    @Test
    public void aCancelledStreamStaysQuietAndAnEarlierOneLeavesTheNextConnectionAlone() throws Exception {
        try (FakeModel fake = new FakeModel()) {
            HttpChat chat = new HttpChat();
            List<String> cancelled = new CopyOnWriteArrayList<>();
            send(chat, cancelled);
            // Cancelling right after the send: the next stream on the same chat still gets the
            // whole answer.
            chat.cancel();
            assertEquals(Arrays.asList("delta:好的", "done:2"), stream(chat));
            // Allows time for any late callback from the cancelled send, which must never arrive.
            Thread.sleep(300);
            assertEquals(Arrays.asList(), cancelled);

            // The next send goes out while the earlier stream still waits for its answer.
            fake.delay = 500;
            int before = fake.requests.size();
            LinkedBlockingQueue<String> earlier = new LinkedBlockingQueue<>();
            send(chat, earlier);
            while (fake.requests.size() == before) Thread.sleep(10);
            assertEquals(Arrays.asList("delta:好的", "done:2"), stream(chat));
            // The earlier stream still gets its own callbacks; the next send does not cut it off.
            assertEquals(Arrays.asList("delta:好的", "done:2"), new ArrayList<>(earlier));
        }
    }

    @Test
    public void knowledgeCatalogue() {
        List<Knowledge.Entry> all = Knowledge.all();
        assertTrue(all.size() >= 5);
        // Every entry has a non-empty title, tag, summary and body.
        for (Knowledge.Entry e : all) assertFalse(e.title.isEmpty() || e.tag.isEmpty() || e.summary.isEmpty() || e.body.isEmpty());
        // Each call returns a new list object.
        assertNotSame(all, Knowledge.all());
    }
}
