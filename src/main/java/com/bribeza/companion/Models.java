/*
 * Finds the model folder and files, tells whether a model is in place, formats byte counts, and
 * downloads the preset model on a thread named model-download. download streams into a .part file,
 * resumes it with HTTP Range over up to eight attempts, checks free space and final length, and
 * renames it to the name that file and ready look for. In vision mode it then fetches the mmproj
 * file the same way but in one attempt. Progress callbacks run on the download thread, and a run
 * ends by calling onDone or onError.
 */
package com.bribeza.companion;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在独立线程下载模型文件及 vision mmproj，支持 Range 续传与重试。
 */
public final class Models {
    private Models() {}

    /**
     * Prefers the app's external files folder and falls back to internal storage when it is null;
     * the models subfolder is created on demand.
     */
    public static File dir(Context ctx) {
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        File d = new File(base, "models");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File file(Context ctx, Prefs p) {
        return new File(dir(ctx), p.presetFile());
    }

    /**
     * The 32 MB floor matches the check applied before a finished download is renamed, so a
     * partial or tiny file never counts as ready.
     */
    public static boolean ready(Context ctx, Prefs p) {
        File f = file(ctx, p);
        return f.exists() && f.length() > 32L * 1024 * 1024;  // 至少 32 MB
    }

    /**
     * Divides by 1024 until below 1024 or at GB, e.g. 1536 gives "1.5 KB", 5,000,000 gives "4.8
     * MB", 500 gives "500 B".
     */
    public static String humanSize(long b) {
        if (b <= 0) return "0 B";
        double d = b;
        String[] u = {"B", "KB", "MB", "GB"};
        int i = 0;
        while (d >= 1024 && i < u.length - 1) { d /= 1024; i++; }
        // One decimal is shown only for scaled values under 10; bytes and larger values are
        // rounded to whole numbers.
        return d >= 10 || i == 0 ? String.format("%.0f %s", d, u[i])
                       : String.format("%.1f %s", d, u[i]);
    }

    /**
     * All three methods are called on the download thread, so implementations must post to the UI
     * thread themselves.
     */
    public interface Progress {
        void onProgress(long got, long total);
        void onDone(File f);
        void onError(String msg);
    }

    /**
     * 下载模型；视觉模式下另下载 mmproj（已存在且不小于 10 MB 则跳过）。
     */
    public static void download(final Context ctx, final Prefs p, final Progress cb) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                File outFile = file(ctx, p);
                // Bytes go to this .part file, which survives failed attempts and later calls so
                // the next run can resume from its length.
                File partTmp = new File(dir(ctx), p.presetFile() + ".part");

                int maxAttempt = 8;
                boolean ok = false;
                Exception lastExc = null;
                for (int attempt = 1; attempt <= maxAttempt && !ok; attempt++) {
                    HttpURLConnection conn = null;
                    FileOutputStream outFos = null;
                    try {
                        long got = partTmp.exists() ? partTmp.length() : 0;
                        URL u = new URL(p.presetUrl());
                        conn = (HttpURLConnection) u.openConnection();
                        conn.setConnectTimeout(20_000);
                        conn.setReadTimeout(45_000);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestProperty("User-Agent", "YifanAI/1.0 (Android)");
                        conn.setRequestProperty("Accept", "*/*");
                        // 禁用压缩，保证 Content-Length 与实际字节数一致
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        // A Range header is sent only when some bytes are already on disk, asking
                        // for the rest from that offset.
                        if (got > 0) conn.setRequestProperty("Range", "bytes=" + got + "-");

                        int code = conn.getResponseCode();
                        // 416 means the saved offset is no longer valid; the part file is deleted
                        // and the attempt fails, so the next attempt starts from zero.
                        if (code == 416) {
                            partTmp.delete();
                            throw new Exception("断点失效，重新下载");
                        }
                        if (code != 200 && code != 206) {
                            throw new Exception("HTTP " + code);
                        }
                        // On 206 the Content-Length covers only the rest, so total is got plus it,
                        // e.g. 100 MB saved plus 400 MB remote gives 500 MB; on 200 the server
                        // sent the whole file, so got is reset and total is the full length.
                        boolean resume = (code == 206);
                        long total;
                        long remote = conn.getContentLengthLong();
                        if (resume) {
                            total = got + (remote > 0 ? remote : 0);
                        } else {
                            got = 0;
                            total = remote;
                        }
                        // Without a usable length the preset's expected size stands in for
                        // progress and the completeness check.
                        if (total <= 0) total = p.presetBytes();

                        long avail = dir(ctx).getUsableSpace();
                        // Requires the remaining bytes plus a 150 MB margin; a usable space of 0
                        // skips the check, and a failure reports onError and ends the whole run
                        // without retrying.
                        if (avail > 0 && total - got + 150L * 1024 * 1024 > avail) {
                            cb.onError("存储空间不足，需要至少 " + humanSize(total - got + 150L * 1024 * 1024));
                            return;
                        }

                        InputStream in = conn.getInputStream();
                        // Appends only on 206; on 200 the part file is overwritten from the start
                        // to match got being reset.
                        outFos = new FileOutputStream(partTmp, resume);
                        byte[] buf = new byte[256 * 1024];
                        int read;
                        long lastPostMs = 0;
                        while ((read = in.read(buf)) != -1) {
                            outFos.write(buf, 0, read);
                            got += read;
                            long now = System.currentTimeMillis();
                            // Progress is posted at most about once per 200 ms so the callback is
                            // not flooded by each 256 KB read.
                            if (now - lastPostMs > 200) {
                                lastPostMs = now;
                                cb.onProgress(got, total);
                            }
                        }
                        outFos.flush();
                        outFos.close();
                        in.close();

                        // A short body throws, so the loop retries and resumes from the part
                        // file's new length.
                        if (total > 0 && partTmp.length() < total) {
                            throw new Exception("连接中断");
                        }
                        ok = true;
                    } catch (Exception e) {
                        lastExc = e;
                        // Waits 1.5 s between attempts but not after the last one.
                        if (attempt < maxAttempt) {
                            try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                        }
                    } finally {
                        if (outFos != null) try { outFos.close(); } catch (Exception ignored) {}
                        if (conn != null) conn.disconnect();
                    }
                }
                // After all attempts fail the part file is kept, so calling download again resumes
                // it.
                if (!ok) {
                    cb.onError("下载失败（已保留断点，可重试）：" +
                               (lastExc == null ? "未知错误" : lastExc.getMessage()));
                    return;
                }

                // Same 32 MB floor as ready, applied before the part file replaces any existing
                // model.
                if (partTmp.length() < 32L * 1024 * 1024) {
                    cb.onError("下载内容不完整，请重试");
                    return;
                }
                // The old model is deleted first, so renameTo sees no existing target.
                if (outFile.exists()) outFile.delete();
                if (!partTmp.renameTo(outFile)) {
                    cb.onError("无法写入模型文件");
                    return;
                }

                // 视觉模式：另下载 mmproj（已存在且不小于 10 MB 则跳过）
                if (p.isVision()) {
                    File mmproj = new File(dir(ctx), p.visionMmprojFile());
                    // The mmproj is fetched in a single attempt without resume. Any failure goes
                    // to the outer catch after the model file is already in place. Like the model,
                    // it is written to a .part file and renamed only when the whole body came, so
                    // a cut-off projector is never taken for a finished one.
                    if (!mmproj.exists() || mmproj.length() < 10L * 1024 * 1024) {
                        File mpart = new File(dir(ctx), p.visionMmprojFile() + ".part");
                        URL mu = new URL(p.visionMmprojUrl());
                        HttpURLConnection mc = (HttpURLConnection) mu.openConnection();
                        mc.setConnectTimeout(20_000);
                        mc.setReadTimeout(60_000);
                        mc.setInstanceFollowRedirects(true);
                        FileOutputStream mfos = null;
                        try {
                            InputStream min = mc.getInputStream();
                            mfos = new FileOutputStream(mpart);
                            byte[] bb = new byte[64 * 1024];
                            int rr;
                            while ((rr = min.read(bb)) != -1) mfos.write(bb, 0, rr);
                            mfos.close();
                            min.close();
                            // A negative Content-Length, meaning unknown, makes this check pass
                            // for any body length.
                            if (mpart.length() < mc.getContentLengthLong()) throw new Exception("连接中断");
                        } finally {
                            if (mfos != null) try { mfos.close(); } catch (Exception ignored) {}
                            mc.disconnect();
                        }
                        if (mmproj.exists()) mmproj.delete();
                        if (!mpart.renameTo(mmproj)) throw new Exception("无法写入模型文件");
                    }
                }
                // Runs only after the model and, in vision mode, the mmproj are both in place.
                cb.onDone(outFile);
            } catch (Exception e) {
                cb.onError("下载中断：" + e.getMessage());
            }
        }}, "model-download").start();
    }
}
