package com.bribeza.companion;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Locale;

/** Device memory probing. */
public final class DeviceInfo {
    private DeviceInfo() {}

    /** Total physical RAM in bytes, or 0 if it can't be read. */
    public static long totalRam(Context ctx) {
        // Any failure here yields 0, which callers treat as "unknown".
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.totalMem;
        } catch (Exception e) {
            return 0;
        }
    }

    /** True when the device has under 8 GB of RAM. */
    public static boolean lowRam(Context ctx) {
        long total = totalRam(ctx);
        // An unreadable total (0) never counts as low. The 8L keeps the math in long, because 8
        // GiB is 8589934592 bytes and that exceeds int.
        return total > 0 && total < 8L * 1024 * 1024 * 1024;
    }

    public static String ramGb(Context ctx) {
        long total = totalRam(ctx);
        if (total <= 0) return "未知";
        // Binary gigabytes: 6442450944 bytes prints "6.0 GB". Locale.US keeps the decimal point as
        // a dot.
        double gb = total / (1024.0 * 1024.0 * 1024.0);
        return String.format(Locale.US, "%.1f GB", gb);
    }
}
