/*
 * Runs a bundled inference server executable as a child process on the loopback address and
 * watches it from two daemon threads until it answers its health check. start() stops any earlier
 * process, checks that the binary and the model file exist, and probes for a free port. It records
 * that port in the static ACTIVE_PORT, which healthy() later reads. It then launches the process
 * and reports progress through a Listener. One thread copies the process output into a ring of the
 * last 120 lines. The other polls /health every 600 ms for up to four minutes and reports ready,
 * exited or timed out, but stays silent once its process has been replaced.
 */
package com.bribeza.companion;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LlamaServer {
    /**
     * These values are the first argument to Listener.onState. In this class only STARTING, READY
     * and ERROR are passed.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_ERROR = 3;

    /**
     * Callbacks arrive on different threads. STARTING and early errors arrive on the thread
     * calling start(). onLog arrives on the "llama-log" thread, and later onState calls on the
     * "llama-health" thread. Implementers must cope with calls that do not come from the thread
     * that called start().
     */
    public interface Listener {
        void onState(int state, String message);
        void onLog(String line);
    }

    /**
     * This field is static, so every instance shares it. findFreePort() writes it before launch
     * and healthy() reads it, which is how the poll thread learns which port to query.
     */
    public static volatile int ACTIVE_PORT = Prefs.PORT;

    /**
     * This is a bounded ring of output lines, guarded by its own monitor because the reader thread
     * appends while other threads read it.
     */
    private final ArrayDeque<String> logs = new ArrayDeque<String>();
    /**
     * The field is volatile because the poll thread compares it against its captured process to
     * detect stop() or a newer start().
     */
    private volatile Process process;
    private Thread readerThread;
    private Thread pollThread;
    private volatile boolean ready;
    private volatile boolean stopping;
    /**
     * When this is non-null it is appended as "--mmproj <value>". It is read only while start()
     * builds the command, so a change takes effect on the next start.
     */
    public static volatile String MMPROJ;

    public boolean isReady() { return ready; }

    /**
     * The result is capped at the last 6000 characters. For example, 7000 characters of joined
     * lines returns substring(1000), which may begin mid-line.
     */
    public synchronized String getLogTail() {
        StringBuilder builder = new StringBuilder();
        synchronized (logs) {
            for (String line : logs) { builder.append(line).append('\n'); }
        }
        if (builder.length() > 6000) return builder.substring(builder.length() - 6000);
        return builder.toString();
    }

    /**
     * The listener is called outside the logs lock so a slow callback does not block readers of
     * the log.
     */
    private void log(String line, Listener listener) {
        synchronized (logs) {
            logs.addLast(line);
            while (logs.size() > 120) logs.removeFirst();
        }
        if (listener != null) listener.onLog(line);
    }

    /**
     * The listener must be non-null, because every failure path calls it directly. Failures are
     * reported through onState(STATE_ERROR, ...) and never thrown. The method is synchronized, so
     * it cannot interleave with stop() or restart() on the same instance.
     */
    public synchronized void start(Context context, String modelPath, int ctx, int threads, boolean vulkanRequested, final Listener listener) {
        stop();
        ready = false;
        stopping = false;
        File nativeDir = new File(context.getApplicationInfo().nativeLibraryDir);
        File executable = new File(nativeDir, "libllamaserver.so");
        if (!executable.exists()) {
            listener.onState(STATE_ERROR, "缺少推理引擎（libllamaserver.so）");
            return;
        }
        File model = new File(modelPath);
        if (!model.exists()) {
            listener.onState(STATE_ERROR, "模型文件不存在");
            return;
        }
        try {
            // GPU offload needs both the request and the presence of the Vulkan library. Otherwise
            // -ngl gets 0 and the Vulkan flag is silently dropped.
            boolean vulkan = vulkanRequested && new File(nativeDir, "libggml-vulkan.so").exists();
            List<String> command = new ArrayList<String>();
            // findFreePort() runs while this array is built, so ACTIVE_PORT already names the
            // chosen port before the process starts and before the poll thread begins checking it.
            String[] args = new String[] {
                executable.getAbsolutePath(),
                "-m", model.getAbsolutePath(),
                "-c", String.valueOf(ctx),
                "-t", String.valueOf(threads),
                "-b", "512",
                "-np", "1",
                "--host", "127.0.0.1",
                "--port", String.valueOf(findFreePort()),
                "--jinja",
                "-ngl", vulkan ? "99" : "0"
            };
            Collections.addAll(command, args);
            if (MMPROJ != null) { command.add("--mmproj"); command.add(MMPROJ); }
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(context.getFilesDir());
            // Merging stderr into stdout lets the single reader thread capture every line and
            // drain the only output pipe.
            builder.redirectErrorStream(true);
            Map<String, String> env = builder.environment();
            // LD_LIBRARY_PATH points at the app's native library directory so the executable can
            // load shared libraries that sit next to it there.
            env.put("LD_LIBRARY_PATH", nativeDir.getAbsolutePath());
            env.put("HOME", context.getFilesDir().getAbsolutePath());
            env.put("TMPDIR", context.getCacheDir().getAbsolutePath());
            process = builder.start();
            // The threads keep to this start's process; once stop() or a new start has replaced
            // it, they leave the new one alone.
            final Process proc = process;
            listener.onState(STATE_STARTING, "正在加载模型…");

            // This loop ends when readLine returns null, which happens when the process exits or
            // is destroyed. Read errors end it quietly.
            readerThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            log(line, listener);
                        }
                    } catch (Exception ignored) { }
                }
            }, "llama-log");
            readerThread.setDaemon(true);
            readerThread.start();

            pollThread = new Thread(new Runnable() {
                public void run() {
                    // The deadline is 240000 ms, which is four minutes. Each round sleeps 600 ms,
                    // and each health check can add up to 800 ms to connect plus 1200 ms to read.
                    long deadline = System.currentTimeMillis() + 240000;
                    while (!stopping && process == proc && !ready && System.currentTimeMillis() < deadline) {
                        // A dead process ends the wait at once, and the last three output lines
                        // are passed along so the cause shows in the error message.
                        if (!proc.isAlive()) {
                            listener.onState(STATE_ERROR, "模型进程已退出\n" + tail(3));
                            return;
                        }
                        if (healthy()) {
                            // ready is set before the callback so isReady() is already true when
                            // the listener hears STATE_READY.
                            ready = true;
                            listener.onState(STATE_READY, "模型就绪");
                            return;
                        }
                        try { Thread.sleep(600); } catch (InterruptedException e) { return; }
                    }
                    // No timeout error is reported once stop() has set stopping or the process was
                    // replaced.
                    if (!ready && !stopping && process == proc) listener.onState(STATE_ERROR, "模型加载超时\n" + tail(3));
                }
            }, "llama-health");
            pollThread.setDaemon(true);
            pollThread.start();
        } catch (Exception e) {
            listener.onState(STATE_ERROR, "启动失败：" + e.getMessage());
        }
    }

    private String tail(int lines) {
        String[] all = getLogTail().split("\n");
        StringBuilder builder = new StringBuilder();
        for (int i = Math.max(0, all.length - lines); i < all.length; i++) builder.append(all[i]).append('\n');
        return builder.toString().trim();
    }

    /**
     * Any failure, such as a refused connection while the model loads or a timeout, counts as not
     * healthy. Only an HTTP 200 response returns true.
     */
    private boolean healthy() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ACTIVE_PORT + "/health").openConnection();
            connection.setConnectTimeout(800);
            connection.setReadTimeout(1200);
            return connection.getResponseCode() == 200;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * This tries up to 12 ports from Prefs.PORT upward on the loopback address. The probe socket
     * is closed at once so the server can bind that port itself. For example, if Prefs.PORT and
     * Prefs.PORT + 1 are busy, it returns Prefs.PORT + 2. If all 12 are busy, it falls back to
     * Prefs.PORT.
     */
    private static int findFreePort() {
        for (int port = Prefs.PORT; port < Prefs.PORT + 12; port++) {
            ServerSocket socket = null;
            try {
                socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
                ACTIVE_PORT = port;
                return port;
            } catch (Exception ignored) {
                // 端口被占用，寻找下一个空闲端口。
            } finally {
                if (socket != null) {
                    try { socket.close(); } catch (Exception ignored) { }
                }
            }
        }
        ACTIVE_PORT = Prefs.PORT;
        return Prefs.PORT;
    }

    /**
     * Setting stopping and dropping the process make the poll thread exit silently. The threads
     * are not joined; their references are dropped and, being daemons, they end on their own.
     */
    public synchronized void stop() {
        // stopping is set before the process is cleared so the poll thread sees at least one exit
        // condition and skips its timeout error.
        stopping = true;
        ready = false;
        if (process != null) {
            try { process.destroy(); } catch (Exception ignored) { }
            process = null;
        }
        readerThread = null;
        pollThread = null;
    }

    /**
     * This takes the same arguments as start(), which also stops any running process first.
     */
    public synchronized void restart(Context context, String modelPath, int ctx, int threads, boolean vulkan, Listener listener) {
        stop();
        start(context, modelPath, ctx, threads, vulkan, listener);
    }
}
