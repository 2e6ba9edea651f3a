/*
 * Measures and frees app storage on disk. The size helpers recurse through directories and feed
 * the cache report and the freed-byte count that clearCache returns. Cache clearing empties the
 * cache and code-cache directories but keeps the directories themselves. Orphan deletion reads the
 * current selection from Prefs and deletes only listed .gguf names that are not in use.
 */
package com.bribeza.companion;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** 清理策略：安全地释放空间 */
public final class StorageCleaner {

    private StorageCleaner() {}

    /** 计算文件或目录总大小（字节） */
    public static long sizeOf(File f) {
        // A missing path or null counts as 0, and a directory whose listing returns null adds
        // nothing, so the total can undercount unreadable trees.
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long total = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) total += sizeOf(k);
        return total;
    }

    /** app 内部缓存大小 */
    public static long cacheSize(Context ctx) {
        return sizeOf(ctx.getCacheDir()) + sizeOf(ctx.getCodeCacheDir());
    }

    /** 清空应用缓存目录，返回释放字节。不影响 SharedPreferences 和数据库 */
    public static long clearCache(Context ctx) {
        long before = cacheSize(ctx);
        deleteChildren(ctx.getCacheDir());
        deleteChildren(ctx.getCodeCacheDir());
        // Freed bytes are measured, not assumed: if 5000 bytes existed and 1200 could not be
        // deleted, the result is 3800.
        return before - cacheSize(ctx);
    }

    private static void deleteChildren(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) deleteTree(k);
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; a failed delete is
     * ignored and leaves that entry behind.
     */
    private static void deleteTree(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * 删除模型目录里已不在使用的旧 .gguf。
     * 保守策略：只删「已知文件名、但当前未选中」的模型文件，不删用户导入的未知文件。
     * @return 删除的个数
     */
    public static int deleteOrphans(Context ctx, Prefs p) {
        File md = Models.dir(ctx);
        File[] files = md.listFiles();
        if (files == null) return 0;

        // 已知的模型文件名集合
        Set<String> known = new HashSet<>();
        known.add("qwen2.5-0.5b-instruct-q4_k_m.gguf");
        known.add("Qwen3-0.6B-Q4_K_M.gguf");
        known.add("qwen2.5-1.5b-instruct-q4_k_m.gguf");
        known.add("Qwen3.5-0.8B-Q4_K_M.gguf");
        known.add("Qwen3-4B-Instruct-2507-Q4_K_M.gguf");
        known.add("smolvlm500-ms.gguf");
        known.add("mmproj-smolvlm500-ms.gguf");
        known.add("qwen25vl3b-ms.gguf");
        known.add("mmproj-qwen25vl3b-ms.gguf");

        // 当前正在用的（绝不删）
        String current = p.presetFile();
        // 当前视觉模型的投影文件也要保护
        String currentMmproj = p.isVision() ? p.visionMmprojFile() : null;

        int deleted = 0;
        for (File f : files) {
            String n = f.getName();
            if (!f.isFile()) continue;
            // The extension check is case-insensitive, but the known-name and current-file matches
            // below are exact and case-sensitive.
            if (!n.toLowerCase().endsWith(".gguf")) continue;   // 只动模型文件
            if (n.equals(current)) continue;                    // 保护当前
            if (currentMmproj != null && n.equals(currentMmproj)) continue; // 保护当前视觉投影
            if (!known.contains(n)) continue;                   // 不认识的不删（可能是用户导入的）
            // Only successful deletes are counted, so the return value can be lower than the
            // number of candidates.
            if (f.delete()) deleted++;
        }
        return deleted;
    }
}
