/*
 * Gates use of the app behind a full-screen consent dialog and lets the user read the agreement
 * and privacy texts bundled as assets. accepted compares the version stored in Prefs with VERSION.
 * show builds the consent dialog, whose accept button writes VERSION back into Prefs and runs the
 * callback only after the checkbox is ticked. The link views open showDoc, which uses the shared
 * static LANG to pick a language-suffixed asset. If that asset fails to load, showDoc falls back
 * to the base asset by matching readAsset's failure message.
 */
package com.bribeza.companion;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 用户协议 / 隐私政策 展示与同意。
 *
 * <p>用户须在此同意后才能使用 app。</p>
 *
 * <p>{@link #VERSION} 与已保存的同意版本不一致时，需重新同意。</p>
 */
public final class Agreement {

    /** 协议版本；改动后会让已同意旧版的用户再次弹出协议。 */
    public static final String VERSION = "2026-11-13";

    /** 当前界面语言（0 中文 / 1 English / 2 日本語），协议/政策按此语言读取 asset。 */
    public static volatile int LANG = 0;

    /**
     * The private constructor keeps this a holder of static members only, so it is never
     * instantiated.
     */
    private Agreement() {}

    /** 当前协议版本是否已被同意。 */
    public static boolean accepted(Prefs p) {
        // Null prefs count as not accepted. A stored version that differs from VERSION, or a null
        // from agreementVersion, also yields false, so any change to VERSION makes the dialog
        // appear again.
        return p != null && VERSION.equals(p.agreementVersion());
    }

    /**
     * 弹出协议对话框。
     *
     * @param a        宿主 Activity（弹窗与"不同意"时关闭应用用）
     * @param p        偏好存储
     * @param onAccept 同意后调用
     */
    public static void show(Activity a, Prefs p, Runnable onAccept) {
        // The dialog is built entirely in code with a no-action-bar theme. requestWindowFeature
        // has to run before setContentView, which comes near the end of this method.
        final Dialog dialog = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#080C0A"));
        // dp converts design units to pixels by truncating. For example, at density 2.75 the 22
        // becomes (int) 60.5 = 60.
        int pad = dp(a, 22);
        root.setPadding(pad, dp(a, 26), pad, dp(a, 16));

        TextView title = new TextView(a);
        title.setText("用户协议与隐私政策");
        title.setTextSize(19);
        title.setTextColor(Color.parseColor("#EEF6F0"));
        title.getPaint().setFakeBoldText(true);
        root.addView(title);

        TextView sub = new TextView(a);
        sub.setText("示例团队 · 生效日期 2026年11月13日");
        sub.setTextSize(10.5f);
        sub.setTextColor(Color.parseColor("#8FA398"));
        sub.setPadding(0, dp(a, 5), 0, dp(a, 10));
        root.addView(sub);

        TextView desc = new TextView(a);
        desc.setText("使用前请阅读并同意以下两份文件。本应用完全本地运行，不会上传你的代码与对话。");
        desc.setTextSize(12);
        desc.setTextColor(Color.parseColor("#C7D8CE"));
        desc.setLineSpacing(dp(a, 4), 1f);
        root.addView(desc);

        /* 两个可点链接 */
        LinearLayout links = new LinearLayout(a);
        links.setOrientation(LinearLayout.HORIZONTAL);
        links.setPadding(0, dp(a, 14), 0, dp(a, 8));
        // Each link passes only the base asset name; showDoc picks the language variant when the
        // link is tapped.
        links.addView(link(a, "《用户协议》", "user_agreement.txt", "用户协议"));
        TextView and = new TextView(a);
        and.setText("  和  ");
        and.setTextSize(12.5f);
        and.setTextColor(Color.parseColor("#8FA398"));
        links.addView(and);
        links.addView(link(a, "《隐私政策》", "privacy_policy.txt", "隐私政策"));
        root.addView(links);

        /* 要点摘要 */
        TextView bullets = new TextView(a);
        bullets.setText(
                "要点：AI 生成内容可能不准确，请自行审核；模型首次使用需联网下载；"
                        + "对话与代码仅保存在本机；4B 模型建议 8GB 以上内存。");
        bullets.setTextSize(11);
        bullets.setTextColor(Color.parseColor("#8FA398"));
        bullets.setLineSpacing(dp(a, 3), 1f);
        bullets.setPadding(0, 0, 0, dp(a, 8));
        root.addView(bullets);

        /* 中间留白，把复选框和按钮推到底部 */
        View spacer = new View(a);
        // A height of 0 with weight 1 makes the spacer take all leftover vertical space, which
        // pushes the checkbox and buttons to the bottom. The -1 width means match parent.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(spacer);

        /* 底部：同意复选 + 按钮 */
        final CheckBox agree = new CheckBox(a);
        agree.setText("我已阅读并同意《用户协议》和《隐私政策》");
        agree.setTextSize(12);
        agree.setTextColor(Color.parseColor("#C7D8CE"));
        agree.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#3DDC97")));
        agree.setPadding(0, dp(a, 8), 0, dp(a, 4));
        root.addView(agree);

        LinearLayout btns = new LinearLayout(a);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(0, dp(a, 8), 0, 0);

        TextView decline = new TextView(a);
        decline.setText("不同意");
        decline.setTextSize(13.5f);
        decline.setTextColor(Color.parseColor("#C7D8CE"));
        decline.setGravity(Gravity.CENTER);
        decline.setBackgroundResource(R.drawable.bg_btn_ghost);
        // A width of 0 with weights 1 and 1.3 splits the row, so decline gets 1/2.3 of the width
        // and accept gets 1.3/2.3, less accept's left margin.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, dp(a, 46), 1f);
        decline.setLayoutParams(lp1);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Declining saves nothing, so accepted stays false and the dialog returns the next
                // time it is checked. finishAffinity closes this activity and the ones below it in
                // the same task.
                dialog.dismiss();
                /* 不同意 → 退出应用 */
                a.finishAffinity();
            }
        });
        btns.addView(decline);

        final TextView accept = new TextView(a);
        accept.setText("同意并继续");
        accept.setTextSize(13.5f);
        accept.setTextColor(Color.parseColor("#04140D"));
        accept.setGravity(Gravity.CENTER);
        accept.setBackgroundResource(R.drawable.bg_btn_primary);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, dp(a, 46), 1.3f);
        lp2.leftMargin = dp(a, 8);
        accept.setLayoutParams(lp2);
        // Accept starts disabled and at 0.4 alpha. Only the checkbox listener below changes that
        // state.
        accept.setEnabled(false);
        accept.setAlpha(0.4f);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!agree.isChecked()) return;
                // The version is saved before dismiss and before the callback, so onAccept already
                // sees accepted(p) as true. Unlike accepted, this line needs p to be non-null.
                p.setAgreementVersion(VERSION);
                dialog.dismiss();
                if (onAccept != null) onAccept.run();
            }
        });
        btns.addView(accept);
        root.addView(btns);

        // This listener is attached after accept is created because it refers to accept. It keeps
        // the button's enabled state and alpha (1 or 0.4) in step with the checkbox.
        agree.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean ok = agree.isChecked();
                accept.setEnabled(ok);
                accept.setAlpha(ok ? 1f : 0.4f);
            }
        });

        dialog.setContentView(root);
        // Because the dialog is not cancelable, back presses and outside taps do nothing, and the
        // two buttons are the only way out.
        dialog.setCancelable(false);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#080C0A")));
            w.setStatusBarColor(Color.parseColor("#080C0A"));
            w.setNavigationBarColor(Color.parseColor("#080C0A"));
            w.setLayout(-1, -1);   // 铺满屏幕，像原生页面
        }
        dialog.show();
        // show() 后再强制一次铺满
        if (w != null) w.setLayout(-1, -1);
    }

    /** 单独查看一份文档（弹出可滚动只读窗口）。 */
    public static void showDoc(Activity a, String asset, String title) {
        // This dialog keeps the default cancelable setting, so the back key closes it as well as
        // the close button.
        final Dialog dialog = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#080C0A"));
        int pad = dp(a, 20);
        root.setPadding(pad, dp(a, 24), pad, dp(a, 14));

        TextView t = new TextView(a);
        t.setText(title);
        t.setTextSize(17);
        t.setTextColor(Color.parseColor("#EEF6F0"));
        t.getPaint().setFakeBoldText(true);
        root.addView(t);

        ScrollView sv = new ScrollView(a);
        // The scroll view uses the same 0-height, weight 1 trick, so long text scrolls while the
        // close button stays pinned at the bottom.
        sv.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1f));
        TextView body = new TextView(a);
        // 按语言读对应文本（中文 asset / English _en / 日本語 _ja），读不到时退回中文
        String lang_asset = asset;
        // The suffix comes from replacing ".txt". For example, with LANG 1, "privacy_policy.txt"
        // becomes "privacy_policy_en.txt". Any LANG value other than 1 or 2 keeps the base name.
        // String.replace changes every ".txt" it finds, not just the last one.
        if (LANG == 1) lang_asset = asset.replace(".txt", "_en.txt");
        else if (LANG == 2) lang_asset = asset.replace(".txt", "_ja.txt");
        String docText = readAsset(a, lang_asset);
        // readAsset reports failure by returning a fixed message instead of throwing. Comparing
        // against that exact text detects a missing translation and retries the base asset. The
        // two literals must stay identical for this to work, and if the base asset also fails, the
        // message itself is shown.
        if ("文档加载失败，请重新安装应用。".equals(docText)) docText = readAsset(a, asset);
        body.setText(docText);
        body.setTextSize(11.8f);
        body.setTextColor(Color.parseColor("#C7D8CE"));
        body.setLineSpacing(dp(a, 4), 1f);
        // Selectable text lets the reader copy passages from the document.
        body.setTextIsSelectable(true);
        body.setPadding(0, dp(a, 10), 0, dp(a, 10));
        sv.addView(body);
        root.addView(sv);

        TextView close = new TextView(a);
        close.setText("知道了");
        close.setTextSize(13.5f);
        close.setTextColor(Color.parseColor("#04140D"));
        close.setGravity(Gravity.CENTER);
        close.setBackgroundResource(R.drawable.bg_btn_primary);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(a, 46));
        close.setLayoutParams(lp);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss(); }
        });
        root.addView(close);

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#080C0A")));
            w.setStatusBarColor(Color.parseColor("#080C0A"));
            w.setLayout(-1, -1);   // 铺满屏幕，像原生页面
        }
        dialog.show();
        if (w != null) w.setLayout(-1, -1);
    }

    /* ---------- 工具 ---------- */

    private static TextView link(Activity a, String text, final String asset, final String title) {
        // The link is styled like the checkbox tint and opens showDoc with the captured asset and
        // title on each tap.
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTextColor(Color.parseColor("#3DDC97"));
        tv.getPaint().setFakeBoldText(true);
        tv.setPadding(0, dp(a, 4), 0, dp(a, 4));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showDoc(a, asset, title); }
        });
        return tv;
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks and decodes it as UTF-8. Any exception,
     * including a missing file, returns the failure message that showDoc checks for. The stream is
     * closed in finally, and errors from close are ignored.
     */
    private static String readAsset(Activity a, String name) {
        InputStream in = null;
        try {
            in = a.getAssets().open(name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int r;
            while ((r = in.read(tmp)) != -1) bos.write(tmp, 0, r);
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "文档加载失败，请重新安装应用。";
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }
    }

    private static int dp(Activity a, int v) {
        // The cast truncates toward zero rather than rounding, so small values at low density can
        // shrink. For example, 1 at density 0.75 becomes 0.
        return (int) (v * a.getResources().getDisplayMetrics().density);
    }
}
