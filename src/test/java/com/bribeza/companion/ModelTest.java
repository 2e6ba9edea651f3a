/*
 * Exercises the model's life cycle through MainActivity: server start and the health poll, a load
 * that fails, a resumable download from a local site started by AppHost.startModelSite, and
 * importing a picked file. answers probes a loopback port's /health endpoint, and JobsTest uses it
 * too, to wait for a stopped server. Some tests replace the server executable or the download
 * site's port for a while, and the @After hook closes the activities and points nativeDir back at
 * AppHost.STUBS.
 */
package com.bribeza.companion;

import static com.bribeza.companion.AppHost.click;
import static com.bribeza.companion.AppHost.tap;
import static com.bribeza.companion.AppHost.text;
import static com.bribeza.companion.AppHost.waitFor;
import static com.bribeza.companion.AppHost.waitStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The model server, the download and the import (jobs 5, 19 and 20), with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Holds the replacement server script, the site folders and the picked files; each is deleted
     * after its test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test so the next test starts with no activities and the default native
     * folder.
     */
    @After
    public void close() {
        AppHost.closeAll();
        AppHost.nativeDir = AppHost.STUBS;
    }

    /** Whether a server answers /health on that loopback port. */
    static boolean answers(int port) {
        // Any failure, such as a refused connection or a timeout, counts as not answering.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/health").openConnection();
            // Only the connect wait is limited to 500 ms, which keeps a polling loop short while
            // the port is closed.
            c.setConnectTimeout(500);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void aReadyModelStartsTheServerAndEnablesTheInput() throws Exception {
        AppHost.model(Models.file(ctx, new Prefs(ctx)));
        MainActivity a = AppHost.launchAccepted().get();
        // Right after launch the status shows loading and the input is disabled; both change once
        // the server is healthy.
        assertTrue(AppHost.status(a), AppHost.status(a).startsWith("小意准备中"));
        assertFalse(a.findViewById(R.id.chatInput).isEnabled());
        waitStatus(a, "小意在呢");
        assertTrue(a.findViewById(R.id.chatInput).isEnabled());
        assertEquals("小意来啦", ShadowToast.getTextOfLatestToast());
        assertEquals("已就绪", text(a, R.id.modelBadge));
    }

    @Test
    public void aRestartWhileLoadingEndsTheFirstStartsHealthPoll() throws Exception {
        // A server that never answers keeps the model loading.
        File exe = new File(tmp.newFolder(), "libllamaserver.so");
        // A script that sleeps for 60 seconds never opens a port, so the health poll keeps
        // waiting. Running it needs /bin/sh on the test machine.
        Files.write(exe.toPath(), "#!/bin/sh\nexec sleep 60\n".getBytes());
        assertTrue(exe.setExecutable(true));
        AppHost.nativeDir = exe.getParentFile();
        AppHost.model(Models.file(ctx, new Prefs(ctx)));
        MainActivity a = AppHost.launchAccepted().get();
        List<Thread> polls = new ArrayList<>();
        // Collects the health poll threads by name before the restart, so the test can check that
        // these particular threads end.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("llama-health")) polls.add(t);
        assertFalse(polls.isEmpty());
        tap(a, R.id.btnRestart);
        // Leaves the first poll time to notice that it was replaced and exit.
        AppHost.idle(1500);
        for (Thread t : polls) assertFalse(t.isAlive());
        // The new start hangs the same way, so the status still shows loading.
        assertEquals("小意准备中…", AppHost.status(a));
    }

    @Test
    public void aModelWithoutTheMagicFailsWithOneDialogAndTheLog() throws Exception {
        File f = Models.file(ctx, new Prefs(ctx));
        AppHost.model(f);
        // Overwrites the first four bytes so the file no longer begins with the expected magic.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.write("XXXX".getBytes()); }
        MainActivity a = AppHost.launchAccepted().get();
        waitStatus(a, "没启动起来");
        // Waits a further 1.5 s so a second failure dialog, if one appeared, would be counted too.
        AppHost.idle(1500);
        int failures = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Counts only alert dialogs carrying the failure title; exactly one is expected, and
            // its message must quote the server's error.
            if (!(d instanceof AlertDialog) || !"小意没启动起来 [E-2001]".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) continue;
            failures++;
            assertTrue(shadowOf((AlertDialog) d).getMessage().toString().contains("not a GGUF file"));
        }
        assertEquals(1, failures);
        assertTrue(text(a, R.id.logText).contains("error: failed to load model"));
        assertFalse(a.findViewById(R.id.chatInput).isEnabled());
    }

    @Test
    public void downloadResumesThePartFileThenStartsTheServer() throws Exception {
        File site = tmp.newFolder();
        // The site serves the full model, which AppHost.model writes into the site folder.
        File remote = AppHost.model(new File(site, Prefs.TURBO_FILE));
        // An earlier attempt left 1 MiB; its marker survives only if the rest is asked for by Range.
        File part = new File(Models.dir(ctx), Prefs.TURBO_FILE + ".part");
        // An 8-byte marker padded to 1 MiB. A restart from byte 0 would overwrite the marker;
        // resuming keeps it.
        try (RandomAccessFile r = new RandomAccessFile(part, "rw")) {
            r.write("GGUFPART".getBytes());
            r.setLength(1024 * 1024);
        }
        AppHost.startModelSite(site);
        MainActivity a = AppHost.launchAccepted().get();
        // With no model present, the empty-state action starts the download.
        tap(a, R.id.emptyAction);
        waitStatus(a, "小意在呢");
        File model = Models.file(a, new Prefs(a));
        // The same length as the remote file means that only the bytes from 1 MiB on were
        // appended.
        assertEquals(remote.length(), model.length());
        byte[] head = new byte[8];
        try (RandomAccessFile r = new RandomAccessFile(model, "r")) { r.readFully(head); }
        assertArrayEquals("GGUFPART".getBytes(), head);
        // After completion the .part file is gone and both progress bars are hidden.
        assertFalse(part.exists());
        assertEquals(View.GONE, a.findViewById(R.id.modelProgress).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.emptyProgress).getVisibility());
    }

    @Test
    public void aVisionPresetAlsoFetchesItsProjectorAndAFailureShowsAToast() throws Exception {
        File site = tmp.newFolder();
        // The site has the vision model but not its projector, so the first download fails.
        AppHost.model(new File(site, "SmolVLM-500M-Instruct-Q8_0.gguf"));
        AppHost.startModelSite(site);
        MainActivity a = AppHost.launchAccepted().get();
        AppHost.select(a, R.id.modelSpinner, Prefs.PRESET_VISION);
        click(a, "切换");

        // The site has no projector yet: the download ends in a toast and hides the bars.
        tap(a, R.id.btnDownload);
        waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载中断"));
        assertEquals(View.GONE, a.findViewById(R.id.modelProgress).getVisibility());
        // After a failure the download button offers to retry.
        assertEquals("重新下载", text(a, R.id.btnDownload));

        // A projector cut off on the way is not kept as a finished one.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Declares 32 MiB + 4096 bytes for every request, but when the query names the projector
        // it sends only 11L << 20 = 11 MiB before closing, so that transfer ends short.
        cut.createContext("/", ex -> {
            long size = 32L * 1024 * 1024 + 4096;
            long sent = ex.getRequestURI().getQuery().contains("mmproj") ? 11L << 20 : size;
            ex.sendResponseHeaders(200, size);
            // A 64 KiB buffer that starts with the magic and is zero-filled; the last write is
            // clipped to the bytes still owed.
            byte[] buf = Arrays.copyOf("GGUF".getBytes(), 1 << 16);
            for (long n = 0; n < sent; n += buf.length) ex.getResponseBody().write(buf, 0, (int) Math.min(buf.length, sent - n));
            ex.close();
        });
        cut.start();
        String port = System.getProperty("modelsite.port");
        // Points the downloads at the cutting server and restores the old port afterwards, so
        // later downloads reach the real site again.
        System.setProperty("modelsite.port", String.valueOf(cut.getAddress().getPort()));
        tap(a, R.id.btnDownload);
        waitFor("the cut", () -> "下载中断：连接中断".equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("modelsite.port", port);
        cut.stop(0);
        // The short projector is not kept under its final name.
        assertFalse(new File(Models.dir(a), Prefs.VISION_MMPROJ).exists());

        // With the projector now on the site, the retry completes and the server loads it.
        AppHost.model(new File(site, "mmproj-SmolVLM-500M-Instruct-Q8_0.gguf"));
        tap(a, R.id.btnDownload);
        waitStatus(a, "小意在呢");
        // The projector must be larger than 32 MiB, the size that Models.ready requires of a model
        // file.
        assertTrue(new File(Models.dir(a), Prefs.VISION_MMPROJ).length() > 32L * 1024 * 1024);
        assertTrue(text(a, R.id.logText).contains("mmproj: loaded"));
    }

    @Test
    public void importCopiesThePickedFileOverThePresetsModel() throws Exception {
        File picked = AppHost.model(tmp.newFile("mine.gguf"));
        MainActivity a = AppHost.launchAccepted().get();
        tap(a, R.id.btnImport);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // Answers the picker with a file URI for the picked model, as a document picker would.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitStatus(a, "小意在呢");
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(Models.file(a, new Prefs(a)).toPath()));

        // An import while the server runs replaces the file; the one the server opened stays as it was.
        File second = AppHost.model(tmp.newFile("second.gguf"));
        try (RandomAccessFile r = new RandomAccessFile(second, "rw")) { r.write("GGUFNEW!".getBytes()); }
        // A handle opened before the second import still reads the old header afterwards. That
        // holds only if the import puts a new file in place instead of writing into the open one.
        try (RandomAccessFile loaded = new RandomAccessFile(Models.file(a, new Prefs(a)), "r")) {
            tap(a, R.id.btnImport);
            AppHost.pick(a, second);
            waitFor("the copy", () -> "导入完成".equals(ShadowToast.getTextOfLatestToast()));
            byte[] head = new byte[8];
            loaded.readFully(head);
            assertArrayEquals("GGUF\0\0\0\0".getBytes(), head);
        }
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(Models.file(a, new Prefs(a)).toPath()));

        // A picked file that can't be read ends in a toast.
        tap(a, R.id.btnImport);
        picker = shadowOf(a).getNextStartedActivityForResult();
        // A URI for a file that does not exist makes the copy fail, which ends in a toast.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(tmp.getRoot(), "gone.gguf"))));
        waitFor("the toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("导入失败"));
    }
}
