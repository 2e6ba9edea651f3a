package com.bribeza.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The host's side, for the start and the tests: Robolectric is the phone, stubs/ the outside. */
final class AppHost {
    static final File STUBS = new File("stubs").getAbsoluteFile();
    /** The app's native library dir at the next launch. */
    static File nativeDir = STUBS;

    private AppHost() {}

    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** Launches the manifest's launcher activity, with the native library dir at stubs/. */
    static ActivityController<MainActivity> launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getApplicationInfo().nativeLibraryDir = nativeDir.getPath();
        Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        @SuppressWarnings("unchecked")
        Class<MainActivity> cls = (Class<MainActivity>) Class.forName(it.getComponent().getClassName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(cls, it).setup();
        launched.add(app);
        return app;
    }

    /** Ends every launched activity still alive, and with it its model server. */
    static void closeAll() {
        for (ActivityController<MainActivity> app : launched) {
            if (!app.get().isDestroyed()) app.pause().stop().destroy();
        }
        launched.clear();
    }

    /** Runs the main looper (and its clock) for about `ms` of real time. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(20);
        }
    }

    /** Launches, ticks the agreement and accepts it; the changelog is marked as seen. */
    static ActivityController<MainActivity> launchAccepted() throws Exception {
        new Prefs(RuntimeEnvironment.getApplication()).setLastVersion(Changelog.VERSION);
        ActivityController<MainActivity> app = launch();
        click(app.get(), "我已阅读并同意");
        click(app.get(), "同意并继续");
        return app;
    }

    /** The dialog on top: the last shown one that still shows. */
    static Dialog dialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    static String status(Activity a) { return ((TextView) a.findViewById(R.id.statusText)).getText().toString(); }

    static void waitStatus(Activity a, String status) { waitFor(status, () -> status.equals(status(a))); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(50);
    }

    /** Picks item `position` of a settings spinner, with the settings page showing. */
    static void select(Activity a, int spinner, int position) {
        tap(a, R.id.navSettings);
        page(a);
        ((Spinner) a.findViewById(spinner)).setSelection(position, false);
        idle(100);
    }

    /** Types into the chat input and taps send. */
    static void send(Activity a, String text) {
        ((TextView) a.findViewById(R.id.chatInput)).setText(text);
        tap(a, R.id.chatSend);
    }

    /** Index of the page that shows: 0 chat, 1 companion, 2 settings. */
    static int page(Activity a) {
        idle(150);
        ViewGroup content = a.findViewById(R.id.content);
        int shown = -1;
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i).getVisibility() == View.VISIBLE) shown = i;
        return shown;
    }

    /**
     * The shown view whose text (or content description) is `text`, else one whose text contains
     * it; the open dialog goes before the screen.
     */
    static View find(Activity a, String text) {
        Dialog d = dialog();
        View[] roots = d == null ? new View[]{a.getWindow().getDecorView()}
                : new View[]{d.getWindow().getDecorView(), a.getWindow().getDecorView()};
        for (boolean exact : new boolean[]{true, false}) {
            for (View root : roots) {
                View v = find(root, text, exact);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static View find(View v, String text, boolean exact) {
        if (!v.isShown()) return null;
        String shows = v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(v.getContentDescription());
        if (exact ? shows.equals(text) : shows.contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text, exact);
            if (hit != null) return hit;
        }
        return null;
    }

    static void click(Activity a, String text) {
        View v = find(a, text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"\n" + screen(a));
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
        idle(50);
    }

    /** The status line, the texts of the visible page and those of the open dialog. */
    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        sb.append("[status] ").append(((TextView) a.findViewById(R.id.statusText)).getText()).append('\n');
        ViewGroup content = a.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) texts(content.getChildAt(i), sb.append("[page]\n"));
        }
        if (dialog() != null) texts(dialog().getWindow().getDecorView(), sb.append("[dialog]\n"));
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : "";
        if (t.length() > 240) t = t.subSequence(0, 240) + "…";
        if (t.length() > 0) sb.append("  ").append(t.toString().replace("\n", "\n  ")).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The n-th shown view of that type below v (n counts down in place). */
    static View nth(View v, Class<?> type, int[] n) {
        if (!v.isShown()) return null;
        if (type.isInstance(v) && --n[0] == 0) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = nth(((ViewGroup) v).getChildAt(i), type, n);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Answers the picker the app opened last with `file`. */
    static void pick(Activity a, File file) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        idle(50);
    }

    /** A sparse model file: the GGUF magic, then zeros up to just over 32 MiB. */
    static File model(File f) throws IOException {
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.write("GGUF".getBytes());
            r.setLength(32L * 1024 * 1024 + 4096);
        }
        return f;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * Starts stubs/modelsite.py on `folder` and sends https://modelscope.cn/... to it; every other
     * https host is refused. The app's URLs stay as they are.
     */
    static void startModelSite(File folder) throws Exception {
        int port = freePort();
        Process p = new ProcessBuilder("python3", new File(STUBS, "modelsite.py").getPath(), folder.getPath(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        System.setProperty("modelsite.port", String.valueOf(port));
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; }
            catch (IOException e) { if (i > 100) throw e; Thread.sleep(50); }
        }
        if (System.getProperty("modelsite.handler") != null) return;
        System.setProperty("modelsite.handler", "set");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!"modelscope.cn".equals(u.getHost())) throw new IOException("no network here: " + u.getHost());
                return new URL("http://127.0.0.1:" + System.getProperty("modelsite.port") + u.getFile()).openConnection();
            }
        });
    }
}
