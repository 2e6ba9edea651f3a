/*
 * Runs the app's single screen: three pages (chat, companion, settings) live in one FrameLayout,
 * and a bottom bar switches between them with an animated hand-over. User choices are stored
 * through Prefs. The local model process is driven through LlamaServer, and conversations through
 * ChatController, which reports back via the Host callbacks. At startup, once the agreement is
 * accepted, the server starts only if the model file is ready; otherwise the download, import and
 * preset flows write the model file and then call startServer. Callbacks from the server, the
 * download, the import thread and the chat controller all post to the main-thread Handler before
 * touching any view.
 */
package com.bribeza.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Implements ChatController.Host so the controller can push busy-state changes and hint text back
 * here; both callbacks repost to the main handler, so they may be called from any thread.
 */
public class MainActivity extends Activity implements ChatController.Host {

    /**
     * Request codes for the document pickers; onActivityResult checks them one by one and returns
     * after each match, so every code must stay distinct.
     */
    private static final int REQ_IMPORT = 5101;
    private static final int REQ_IMAGE = 5201;
    private static final int REQ_BG = 5303;
    private static final int REQ_USER_AVATAR = 5302;
    private static final int REQ_AI_AVATAR = 5301;
    /**
     * Base64 JPEG of the picture chosen for the next message, or null; set in onActivityResult,
     * sent with the next typed message, then cleared, and replaced if the user picks again first.
     */
    private String pendingImage;

    private Prefs prefs;
    private LlamaServer server;
    private ChatController chat;

    private FrameLayout content;
    private View chatView, companionView, settingsView;
    private View navChat, navCompanion, navSettings;
    private ImageView navChatIcon, navCompanionIcon, navSettingsIcon;
    private TextView navChatText, navCompanionText, navSettingsText;

    // header
    private TextView statusText;
    private View statusDot;

    // chat tab
    private ListView chatList;
    private EditText chatInput;
    private ImageButton chatSend, btnImage;
    private TextView chatMeta, emptyAction, emptyHint;
    private ProgressBar emptyProgress;

    // companion tab
    private TextView greetingText, companionSub, topicText, factText, memoryCount, memoryEmpty;
    private TextView btnNewTopic, btnTalkTopic, btnNewFact, btnClearMemory;
    private LinearLayout memoryBox;
    private final TextView[] moodChips = new TextView[4];

    // settings tab
    private TextView modelBadge, modelSize, modelProgressText, logText, aboutText, cacheInfo;
    private EditText personaInput, toneInput;
    private SeekBar tempSeek;
    private TextView tempLabel;
    private Spinner toneSpinner, langSpinner, ctxSpinner, uiLangSpinner, modelSpinner;
    private TextView btnDownload, btnImport, btnDelete, btnRestart, btnChangelog;
    private EditText aiNameInput;
    private TextView btnAiAvatar, btnUserAvatar, btnBackground;
    private Switch gpuSwitch;
    private TextView gpuHint, deviceTip;
    /**
     * Set around programmatic setChecked calls so the GPU switch listener ignores them and neither
     * saves a pref nor restarts the server.
     */
    private boolean suppressGpu;
    private TextView btnClearCache, btnCleanOld, btnApplyParams, btnClearMemory2;
    private TextView btnAgreement, btnPrivacy, btnWebsite, btnClearChat, delAi, delUser, delBg;
    /**
     * Set while the model spinner selection is changed in code, so its listener does not open the
     * switch-model dialog for a change the user did not make.
     */
    private boolean suppressPreset;
    private ProgressBar modelProgress;

    /**
     * True from startDownload until onDone or onError; it blocks a second concurrent download and
     * keeps updateModelUi from hiding the progress bars mid-download.
     */
    private boolean downloading;
    /**
     * Makes the startup-failure dialog appear at most once; the user actions that start a fresh
     * attempt (restart, context change, preset switch, delete, finished download or import) reset
     * it to false.
     */
    private boolean errorShown;
    /**
     * Index of the visible page: 0 chat, 1 companion, 2 settings. showTab reads it as the outgoing
     * page before overwriting it, and onBackPressed uses it to return to chat.
     */
    private int tab = 0;
    /**
     * Main-looper handler that every background callback posts through; onDestroy clears all of
     * its pending work, including logTicker.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        prefs = new Prefs(this);
        server = new LlamaServer();

        content = findViewById(R.id.content);
        LayoutInflater inf = getLayoutInflater();
        // The pages are added at fixed indices 0, 1 and 2 and read back with getChildAt, so this
        // order has to match the tab indices used by showTab and the bottom bar.
        content.addView(inf.inflate(R.layout.view_chat, content, false), 0);
        content.addView(inf.inflate(R.layout.view_companion, content, false), 1);
        content.addView(inf.inflate(R.layout.view_settings, content, false), 2);
        chatView = content.getChildAt(0);
        companionView = content.getChildAt(1);
        settingsView = content.getChildAt(2);

        // bindSettings ends by retinting the whole content tree and applyUiLanguage translates it,
        // so all three pages must be inflated and bound before these two run.
        bindHeader();
        bindNav();
        bindChat();
        bindCompanion();
        bindSettings();
        applyUiLanguage();          // 静态控件统一翻译（免逐个写硬编码）
        Agreement.LANG = prefs.uiLanguage();   // 协议弹窗语言跟随设置

        // The controller is built only after bindChat, because bind needs the list and the empty
        // view; until then chat is null, which is why updateSendButton, onHint and onBackPressed
        // check for null.
        chat = new ChatController(this, prefs, server, this);
        chat.bind(chatList, chatView.findViewById(R.id.chatEmpty), new MessageAdapter.OnLongPress() {
            @Override public void onLongPress(ChatController.Msg m) { showMessageActions(m); }
        });
        chat.load();

        // Selecting in code would fire the spinner listener and open the confirm dialog, so the
        // flag is raised around the call.
        suppressPreset = true;
        modelSpinner.setSelection(presetRow(prefs.preset()));
        suppressPreset = false;

        // tab is still 0 here, so showTab takes its prev == target branch: no animation, chat
        // shown, the other two pages set to GONE.
        showTab(0);
        updateModelUi();
        updateSendButton();
        updateCompanion();

        // Starts the log refresh loop: the first run comes after 1000 ms, then logTicker re-posts
        // itself every 1200 ms until onDestroy removes it.
        ui.postDelayed(logTicker, 1000);

        // 首次启动：先展示用户协议，同意后再启动服务；已同意则直接走原流程。
        final Runnable afterAgree = new Runnable() {
            @Override public void run() {
                // Runs either at once, when the agreement was already accepted, or later as the
                // agreement dialog's callback, so the model server never starts before the user
                // agrees; the changelog check follows 800 ms after that.
                if (Models.ready(MainActivity.this, prefs)) startServer();
                else { setStatus("还没下载模型 [" + Err.MODEL_MISSING + "]", R.drawable.bg_dot_warn); setInputEnabled(false); }
                // 协议通过之后再检查并弹出更新日志
                ui.postDelayed(new Runnable() { @Override public void run() {
                    Changelog.showIfUpdated(MainActivity.this, prefs);
                } }, 800);
            }
        };
        if (Agreement.accepted(prefs)) afterAgree.run();
        else Agreement.show(this, prefs, afterAgree);
    }

    private void bindHeader() {
        statusText = findViewById(R.id.statusText);
        statusDot = findViewById(R.id.statusDot);
        // Tapping the status chip opens settings, where restart, download and logs live.
        findViewById(R.id.statusChip).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showTab(2); }
        });
    }

    private void bindNav() {
        navChat = findViewById(R.id.navChat);
        navCompanion = findViewById(R.id.navCompanion);
        navSettings = findViewById(R.id.navSettings);
        navChatIcon = findViewById(R.id.navChatIcon);
        navCompanionIcon = findViewById(R.id.navCompanionIcon);
        navSettingsIcon = findViewById(R.id.navSettingsIcon);
        navChatText = findViewById(R.id.navChatText);
        navCompanionText = findViewById(R.id.navCompanionText);
        navSettingsText = findViewById(R.id.navSettingsText);
        navChat.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ showTab(0);} });
        navCompanion.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ showTab(1);} });
        navSettings.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v){ showTab(2);} });
    }

    private void showTab(final int index) {
        // Page views in tab-index order; index 0, 1 and 2 must match the order used when the pages
        // were added in onCreate.
        final View[] tabs = new View[]{chatView, companionView, settingsView};
        // prev is read from tab before tab is updated at the end, so it is the page being left.
        final View prev = tabs[tab];
        final View target = tabs[index];

        // 先结束旧动画，并把所有页面恢复到稳定状态。
        for (int i = 0; i < tabs.length; i++) {
            // Cancelling a running animation does not run its withEndAction, so every page is
            // reset to full alpha, no offset and scale 1 here; a page left mid-animation would
            // otherwise keep half-faded values.
            View v = tabs[i];
            v.animate().cancel();
            v.setAlpha(1f);
            v.setTranslationY(0f);
            v.setScaleX(1f);
            v.setScaleY(1f);
        }

        // 除当前页与目标页外全部隐藏。
        for (int i = 0; i < tabs.length; i++) {
            // Any page other than prev and target is hidden here, including one whose hide-on-end
            // action was skipped by the cancel above during quick repeated taps.
            View v = tabs[i];
            if (v != prev && v != target) v.setVisibility(View.GONE);
        }

        if (prev != target) {
            // 旧页上移淡出，新页从下方浮起并轻微放大到正常尺寸；动画结束后隐藏旧页并复位。
            prev.setVisibility(View.VISIBLE);
            // Outgoing page fades out and moves up 16dp over 300 ms, accelerating.
            prev.animate().alpha(0f).translationY(-dp(16)).setDuration(300)
                    .setInterpolator(new AccelerateInterpolator()).start();

            // Incoming page starts invisible, 28dp lower and at 98.5% scale, then settles to its
            // normal state over 420 ms, decelerating.
            target.setAlpha(0f);
            target.setTranslationY(dp(28));
            target.setScaleX(0.985f);
            target.setScaleY(0.985f);
            target.setVisibility(View.VISIBLE);
            // Only when the incoming animation ends normally is prev set to GONE and its alpha and
            // offset restored, so it is ready for the next time it is shown.
            target.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(420)
                    .setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
                @Override public void run() {
                    prev.setVisibility(View.GONE);
                    prev.setAlpha(1f);
                    prev.setTranslationY(0f);
                }
            }).start();
        } else {
            target.setVisibility(View.VISIBLE);
        }
        tab = index;

        // applyNavTheme tints the icons with the stored theme color; the lines below then set
        // color filters, text colors and backgrounds from the theme color and the muted resource
        // color, so the selected tab follows the theme.
        applyNavTheme(index); // 导航图标/文字跟随主题色
        int accent = prefs.themeColorValue();
        int muted = getResources().getColor(R.color.muted);
        navChatIcon.setColorFilter(index == 0 ? accent : muted);
        navCompanionIcon.setColorFilter(index == 1 ? accent : muted);
        navSettingsIcon.setColorFilter(index == 2 ? accent : muted);
        navChatText.setTextColor(index == 0 ? accent : muted);
        navCompanionText.setTextColor(index == 1 ? accent : muted);
        navSettingsText.setTextColor(index == 2 ? accent : muted);
        navChat.setBackgroundResource(index == 0 ? R.drawable.bg_nav_active : 0);
        navCompanion.setBackgroundResource(index == 1 ? R.drawable.bg_nav_active : 0);
        navSettings.setBackgroundResource(index == 2 ? R.drawable.bg_nav_active : 0);
        // Page data is refreshed 120 ms later, after the transition has begun, and only for the
        // page being shown: companion content, model and memory state plus the log, or the send
        // button.
        ui.postDelayed(new Runnable() { @Override public void run() {
            if (index == 1) updateCompanion();
            if (index == 2) { updateModelUi(); updateMemoryCount(); if (logText != null) logText.setText(server.getLogTail()); }
            if (index == 0) updateSendButton();
        }}, 120);
    }

    // ---------------- chat tab ----------------

    private void bindChat() {
        chatList = chatView.findViewById(R.id.chatList);
        chatInput = chatView.findViewById(R.id.chatInput);
        chatSend = chatView.findViewById(R.id.chatSend);
        btnImage = chatView.findViewById(R.id.btnImage);
        chatMeta = chatView.findViewById(R.id.chatMeta);
        emptyAction = chatView.findViewById(R.id.emptyAction);
        emptyHint = chatView.findViewById(R.id.emptyHint);
        emptyProgress = chatView.findViewById(R.id.emptyProgress);

        // 🖼 选图：仅视觉模型可用；其它模型给出引导
        btnImage.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Attaching a picture is allowed only when the current preset is a vision model;
            // otherwise a toast points the user to the model setting and no picker opens.
            if (!prefs.isVision()) {
                Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "先到设置里切换到「视觉 · SmolVLM」模型"), Toast.LENGTH_LONG).show();
                return;
            }
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("image/*");
            startActivityForResult(it, REQ_IMAGE);
        }});

        chatSend.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // While a reply is streaming, the send button works as a stop button and nothing is
            // sent.
            if (chat != null && chat.isStreaming()) { chat.stop(); return; }
            String t = chatInput.getText().toString();
            // Blank or whitespace-only input is ignored; the raw text, not the trimmed one, is
            // what gets sent.
            if (t.trim().length() == 0) return;
            chatInput.setText("");
            // The picked picture goes with this message only; clearing pendingImage afterwards
            // means the next message has no picture unless a new one is picked.
            chat.send(t, pendingImage);   // pendingImage 一并交给模型看
            pendingImage = null;
        }});

        emptyAction.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The empty-state button has three outcomes: start a download when the model file is
            // not ready and none is running, show a wait message when the server is not up yet, or
            // focus the input.
            if (!Models.ready(MainActivity.this, prefs)) {
                if (!downloading) startDownload();
            } else if (!server.isReady()) {
                Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "小意还在准备，稍等一下"), Toast.LENGTH_SHORT).show();
            } else {
                chatInput.requestFocus();
            }
        }});

        chatInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Re-evaluates the send button on every keystroke, since whether it is enabled depends
            // on the input being non-blank.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { updateSendButton(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        int[] starters = {R.id.starter1, R.id.starter2, R.id.starter3, R.id.starter4};
        final String[] prompts = {
                "陪我随便聊聊吧，今天有点空",
                "我有点烦，想找个人说说话",
                "给我讲个冷知识吧",
                "陪我玩个游戏吧，不用道具的那种"
        };
        for (int i = 0; i < starters.length; i++) {
            // Copied into a final local so each click listener keeps its own prompt.
            final String prompt = prompts[i];
            chatView.findViewById(starters[i]).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // If the server is not ready, the prompt is put into the input with the cursor
                    // at the end instead of being sent, so the user can send it later.
                    if (!server.isReady()) { chatInput.setText(prompt); chatInput.setSelection(chatInput.getText().length()); return; }
                    chat.send(prompt);
                }});
        }
    }

    // ---------------- companion tab (陪伴) ----------------

    private void bindCompanion() {
        greetingText = companionView.findViewById(R.id.greetingText);
        companionSub = companionView.findViewById(R.id.companionSub);
        moodChips[0] = companionView.findViewById(R.id.mood0);
        moodChips[1] = companionView.findViewById(R.id.mood1);
        moodChips[2] = companionView.findViewById(R.id.mood2);
        moodChips[3] = companionView.findViewById(R.id.mood3);
        topicText = companionView.findViewById(R.id.topicText);
        btnNewTopic = companionView.findViewById(R.id.btnNewTopic);
        btnTalkTopic = companionView.findViewById(R.id.btnTalkTopic);
        factText = companionView.findViewById(R.id.factText);
        btnNewFact = companionView.findViewById(R.id.btnNewFact);
        memoryBox = companionView.findViewById(R.id.memoryBox);
        memoryEmpty = companionView.findViewById(R.id.memoryEmpty);
        btnClearMemory = companionView.findViewById(R.id.btnClearMemory);

        for (int i = 0; i < moodChips.length; i++) {
            // Final copy of the loop index so each chip's listener stores its own mood value.
            final int idx = i;
            moodChips[i].setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                prefs.setMood(idx);
                updateCompanion();
                Toast.makeText(MainActivity.this, "记下啦：" + CompanionContent.moodLabel(idx), Toast.LENGTH_SHORT).show();
            }});
        }

        // A topic and a fact are filled in once when the page is bound; the two buttons below
        // replace them on demand.
        topicText.setText(CompanionContent.randomTopic());
        factText.setText(CompanionContent.randomFact());
        btnNewTopic.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            topicText.setText(CompanionContent.randomTopic());
        }});
        btnNewFact.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            factText.setText(CompanionContent.randomFact());
        }});
        btnTalkTopic.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Prefills the chat input with the current topic, moves the cursor to the end,
            // switches to the chat tab and focuses the input; nothing is sent automatically.
            String topic = topicText.getText().toString();
            chatInput.setText("想聊聊：" + topic);
            chatInput.setSelection(chatInput.getText().length());
            showTab(0);
            chatInput.requestFocus();
        }});
        btnClearMemory.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { confirmClearMemory(); } });
    }

    private void updateCompanion() {
        // greetingText is null until bindCompanion has run, so early calls do nothing.
        if (greetingText == null) return;
        greetingText.setText(CompanionContent.greeting(""));
        int mood = prefs.mood();
        // A negative stored mood means none has been chosen, which shows the default subtitle and
        // leaves every chip unselected in the loop below.
        if (mood >= 0) companionSub.setText("今天" + CompanionContent.moodLabel(mood) + "，那就慢慢说。");
        else companionSub.setText("我是小意，无聊或想说点什么都可以");
        for (int i = 0; i < moodChips.length; i++) {
            boolean sel = (i == mood);
            // Only the chip whose index equals the stored mood gets the active background and
            // accent text; with mood -1 none match.
            moodChips[i].setBackgroundResource(sel ? R.drawable.bg_nav_active : R.drawable.bg_chip);
            moodChips[i].setTextColor(getResources().getColor(sel ? R.color.accent : R.color.text2));
        }
        refreshMemories();
    }

    private void refreshMemories() {
        if (memoryBox == null) return;
        // The box is rebuilt from scratch on each call, so repeated refreshes never stack
        // duplicate rows.
        memoryBox.removeAllViews();
        List<String> list = prefs.memories();
        memoryEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        // At most six memories are listed, followed by a count of the rest; for example 9 stored
        // memories give 6 rows and a line saying 3 more remain.
        int show = Math.min(6, list.size());
        for (int i = 0; i < show; i++) {
            TextView tv = new TextView(this);
            tv.setText("· " + list.get(i));
            tv.setTextSize(11.5f);
            tv.setTextColor(getResources().getColor(R.color.text2));
            tv.setLineSpacing(5, 1);
            tv.setPadding(0, dp(3), 0, dp(3));
            memoryBox.addView(tv);
        }
        if (list.size() > show) {
            TextView more = new TextView(this);
            more.setText("还有 " + (list.size() - show) + " 条，长按回复可继续添加");
            more.setTextSize(10.5f);
            more.setTextColor(getResources().getColor(R.color.muted2));
            more.setPadding(0, dp(4), 0, 0);
            memoryBox.addView(more);
        }
        // The settings page shows the same count, so it is kept in step whenever the list is
        // redrawn.
        updateMemoryCount();
    }

    private void updateMemoryCount() {
        // memoryCount belongs to the settings page and is null before bindSettings runs.
        if (memoryCount != null) memoryCount.setText(prefs.memories().size() + " 条");
    }

    private void confirmClearMemory() {
        // Asks for confirmation first; only the positive button clears the memories and redraws
        // the list.
        new AlertDialog.Builder(this)
                .setTitle("清空记忆？")
                .setMessage("小意会忘记你之前让它记住的事情，聊天记录不受影响。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        prefs.clearMemories();
                        refreshMemories();
                        Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "记忆已清空"), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    // ---------------- settings tab (UI) ----------------

    private void showMessageActions(final ChatController.Msg msg) {
        // The item index picks the action: 0 saves the message text as a memory, 1 copies it to
        // the clipboard, and 2 (cancel) matches neither branch and just closes the dialog.
        String[] options = {"记住这条", "复制", "取消"};
        new AlertDialog.Builder(this)
                .setTitle("这条回复")
                .setItems(options, new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int which) {
                        if (which == 0) {
                            prefs.addMemory(msg.content);
                            refreshMemories();
                            Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "记住啦"), Toast.LENGTH_SHORT).show();
                        } else if (which == 1) {
                            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            cb.setPrimaryClip(ClipData.newPlainText("小意", msg.content));
                            Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "已复制"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    // 有背景图时铺满并加半透明遮罩；无背景时用按主题色调暗的纯色底。
    private void applyBackground() {
        // Background goes on the content FrameLayout that holds all three pages, so it shows
        // behind every tab.
        View root = findViewById(R.id.content);
        if (root == null) return;
        String path = prefs.background();
        if (path != null && path.length() > 0) {
            // If the stored path cannot be decoded (for example the file was deleted), decodeFile
            // returns null and the code falls through to the tinted solid color.
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp != null) {
                BitmapDrawable bd = new BitmapDrawable(getResources(), bmp);
                bd.setGravity(android.view.Gravity.FILL);
                // Black at alpha 0x66 (about 40%) is layered over the picture so text on top stays
                // readable.
                android.graphics.drawable.ColorDrawable scrim =
                        new android.graphics.drawable.ColorDrawable(0x66000000);
                android.graphics.drawable.LayerDrawable ld = new android.graphics.drawable.LayerDrawable(
                        new Drawable[]{bd, scrim});
                root.setBackground(ld);
                root.setForeground(null);
                return;
            }
        }
        // 无背景文件：深底 + 主题色染色（约 22% 强度）
        int c = prefs.themeColorValue();
        // Each channel is a dark base plus 22% of the theme channel, truncated; for theme
        // 0xFF3366CC this gives rgb(8+11, 10+22, 8+44) = rgb(19, 32, 52).
        int dark = Color.rgb(
                8 + (int) (Color.red(c) * 0.22f),
                10 + (int) (Color.green(c) * 0.22f),
                8 + (int) (Color.blue(c) * 0.22f));
        root.setBackgroundColor(dark);
        root.setForeground(null);
    }

    private void updateCacheInfo() {
        if (cacheInfo != null) cacheInfo.setText("缓存 " + Models.humanSize(StorageCleaner.cacheSize(this)));
    }

    // 头部头像：有自定义 AI 头像时裁成圆形显示，否则显示默认图标。
    private void applyHeaderAvatar() {
        // Shown in the header; called at bind time, after a new AI avatar is picked, and when it
        // is deleted.
        final ImageView img = findViewById(R.id.headerAvatar);
        if (img == null) return;
        String path = prefs.aiAvatar();
        if (path != null && path.length() > 0) {
            Bitmap src = BitmapFactory.decodeFile(path);
            if (src != null) {
                // The tint and color filter used for the default icon are removed first, otherwise
                // the photo would be drawn tinted.
                img.setImageTintList(null);
                img.clearColorFilter();
                img.setPadding(0, 0, 0, 0);
                // 以短边为直径画圆
                int size = Math.min(src.getWidth(), src.getHeight());
                // The output is a square with the shorter side's length; the shader maps the
                // source from its top-left corner, so a 300x200 image gives a 200x200 circle cut
                // from its left 200 columns.
                Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(out);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                cv.drawCircle(size / 2f, size / 2f, size / 2f, p);
                img.setImageBitmap(out);
                return;
            }
        }
        // Fallback when no avatar is set or it fails to decode: the heart icon tinted with the ink
        // color and 8dp of padding on every side.
        img.setImageResource(R.drawable.ic_heart);
        img.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ink)));
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        img.setPadding(pad, pad, pad, pad);
    }

    private TextWatcher simpleWatcher(final boolean persona) {
        // Writes every edit straight to Prefs, persona or custom tone depending on the flag; there
        // is no save button for these two fields.
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (persona) prefs.setPersona(s.toString());
                else prefs.setCustomTone(s.toString());
            }
        };
    }

    // 自定义主题色：R/G/B 滑块 + 实时预览，确定后保存并重建界面。
    private void showColorPicker() {
        final int current = prefs.themeColorValue();
        // Splits the stored ARGB color into 0-255 channels; for 0xFFFF8000 that is R 255, G 128, B
        // 0.
        final int[] rgb = {(current >> 16) & 0xff, (current >> 8) & 0xff, current & 0xff};
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (18 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        final View sample = new View(this);
        sample.setBackgroundColor(current);
        // Preview strip: full width, with a height equal to the 18dp padding value.
        root.addView(sample, new LinearLayout.LayoutParams(-1, pad));

        final String[] names = {"R", "G", "B"};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView label = new TextView(this);
            // The label shows only the starting value; it does not change while the slider moves.
            label.setText(names[i] + "  " + rgb[i]);
            root.addView(label);
            SeekBar sb = new SeekBar(this);
            sb.setMax(255);
            sb.setProgress(rgb[i]);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    // Updates only the local array and the preview; nothing is stored until the
                    // positive button is pressed.
                    rgb[idx] = p;
                    sample.setBackgroundColor(0xff000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2]);
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
            root.addView(sb);
        }

        new AlertDialog.Builder(this)
                .setTitle("自定义主题色")
                .setView(root)
                .setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        // Rebuilds the color as opaque ARGB, for example R 255, G 128, B 0 becomes
                        // 0xFFFF8000, then recreates the activity so onCreate repaints everything
                        // with the new color.
                        prefs.setThemeColorValue(0xff000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2]);
                        recreate();   // 重建应用新主题（recreate 后底色按新主色生成）
                    }
                }).setNegativeButton("取消", null).show();
    }

    // 遍历 View 树：accent 色文字、滑块、状态点和已知背景统一换成用户自定义主色。
    private void applyThemeColor(View root) {
        // Walks the view tree and swaps the accent resource color for the user's theme color on
        // matching views.
        if (root == null) return;
        int tc = prefs.themeColorValue();
        int accent = getResources().getColor(R.color.accent);
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            // A ViewGroup is only descended into; its own text color or background is not checked
            // because of the return below.
            for (int i = 0; i < vg.getChildCount(); i++) applyThemeColor(vg.getChildAt(i));
            return;
        }
        // 文字（accent主色）
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            // Only text whose current color equals the accent resource exactly is recolored; any
            // other color is left alone.
            if (tv.getCurrentTextColor() == accent) tv.setTextColor(tc);
        }
        // 滑块进度/拇指
        if (root instanceof SeekBar) {
            SeekBar sb = (SeekBar) root;
            sb.setProgressTintList(ColorStateList.valueOf(tc));
            sb.setThumbTintList(ColorStateList.valueOf(tc));
        }
        // 头部状态点按ID改背景色
        if (root.getId() == R.id.statusDot && root.getBackground() != null) {
            // mutate gives this view its own drawable state, so tinting the status dot does not
            // change other views that share the same background resource.
            Drawable d = root.getBackground().mutate();
            d.setTint(tc);
            root.setBackground(d);
        }
        // 带背景的view：背景是按钮/卡片/气泡资源之一时染成主色
        Drawable bg = root.getBackground();
        // A background counts as one of the known resources when its constant state equals that
        // resource's; the first match is mutated and tinted, and the method returns.
        if (bg != null && bg.getConstantState() != null) {
            int[] known = {R.drawable.bg_btn_primary, R.drawable.bg_btn_ghost, R.drawable.bg_card,
                    R.drawable.bg_bubble_ai, R.drawable.bg_bubble_user};
            for (int k : known) {
                Drawable ref = getResources().getDrawable(k);
                if (ref.getConstantState() != null && bg.getConstantState().equals(ref.getConstantState())) {
                    Drawable nb = bg.mutate();
                    nb.setTint(tc);
                    root.setBackground(nb);
                    return;
                }
            }
        }
    }

    // 底栏图标/文字跟随主题色：选中用主色，未选用暗灰。
    private void applyNavTheme(int sel) {
        // Looks the bar views up by id on each call, so it works whether or not bindNav has stored
        // them in fields yet.
        int tc = prefs.themeColorValue();
        int muted = getResources().getColor(R.color.muted);
        int[] icons = {R.id.navChatIcon, R.id.navCompanionIcon, R.id.navSettingsIcon};
        int[] texts = {R.id.navChatText, R.id.navCompanionText, R.id.navSettingsText};
        for (int i = 0; i < 3; i++) {
            ImageView ic = findViewById(icons[i]);
            if (ic != null) ic.setImageTintList(ColorStateList.valueOf(i == sel ? tc : muted));
            TextView tv = findViewById(texts[i]);
            if (tv != null) tv.setTextColor(i == sel ? tc : muted);
        }
    }

    // 应用语言：按设置把静态控件翻译掉硬编码中文（动态设置处另刷）
    private void applyUiLanguage() {
        // Index 0, 1 or 2 selects Chinese, English or Japanese, matching the argument order of
        // Lang.t below.
        int lang = prefs.uiLanguage();
        UiTranslator.apply(findViewById(R.id.content), lang);
        // 底部导航文字 + 顶部标题/副标题：按语言精校，免翻译兜底的生硬句
        TextView nc = findViewById(R.id.navChatText);
        TextView np = findViewById(R.id.navCompanionText);
        TextView ns = findViewById(R.id.navSettingsText);
        if (nc != null) nc.setText(Lang.t(lang, "聊天", "Chat", "チャット"));
        if (np != null) np.setText(Lang.t(lang, "陪伴", "Companion", "パートナー"));
        if (ns != null) ns.setText(Lang.t(lang, "设置", "Settings", "設定"));
        TextView ht = findViewById(R.id.headerTitle);
        TextView hs = findViewById(R.id.headerSub);
        // The default name is swapped for its localized form; any custom name is shown exactly as
        // the user typed it.
        if (ht != null) { String n = prefs.aiName(); ht.setText("小意".equals(n) ? Lang.t(lang, "小意", "Xiaoyi", "小意") : n); }
        if (hs != null) hs.setText(Lang.t(lang, "示例工坊 · 本地 AI 伙伴",
                "Sample Works · Local AI Companion", "サンプル工房 · ローカルAIパートナー"));
    }

    private void bindSettings() {
        toneSpinner = settingsView.findViewById(R.id.toneSpinner);
        langSpinner = settingsView.findViewById(R.id.langSpinner);
        uiLangSpinner = settingsView.findViewById(R.id.uiLangSpinner);
        aiNameInput = settingsView.findViewById(R.id.aiNameInput);
        personaInput = settingsView.findViewById(R.id.personaInput);
        toneInput = settingsView.findViewById(R.id.toneInput);
        btnAiAvatar = settingsView.findViewById(R.id.btnAiAvatar);
        btnUserAvatar = settingsView.findViewById(R.id.btnUserAvatar);
        btnBackground = settingsView.findViewById(R.id.btnBackground);
        delAi = settingsView.findViewById(R.id.delAi);
        delUser = settingsView.findViewById(R.id.delUser);
        delBg = settingsView.findViewById(R.id.delBg);
        modelSpinner = settingsView.findViewById(R.id.modelSpinner);
        modelBadge = settingsView.findViewById(R.id.modelBadge);
        modelSize = settingsView.findViewById(R.id.modelSize);
        deviceTip = settingsView.findViewById(R.id.deviceTip);
        // GPU mode is allowed only when this install's native library directory contains the
        // Vulkan backend library.
        final boolean hasVulkan = new File(getApplicationInfo().nativeLibraryDir, "libggml-vulkan.so").exists();
        // 只有本包真的内置了 Vulkan 后端才允许开启 GPU；否则开关保持关闭并说明原因。
        gpuSwitch = settingsView.findViewById(R.id.gpuSwitch);
        gpuHint = settingsView.findViewById(R.id.gpuHint);
        if (gpuHint != null) gpuHint.setText(hasVulkan
                ? "已内置 Vulkan 后端，开启后重启模型生效"
                : "当前是 CPU 版，未内置 Vulkan 后端；开启不会生效");
        // Sets the initial state without triggering the listener; the switch shows on only when
        // the backend exists and the pref is enabled.
        suppressGpu = true;
        gpuSwitch.setChecked(hasVulkan && prefs.gpuEnabled());
        suppressGpu = false;
        gpuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { @Override public void onCheckedChanged(CompoundButton b, boolean c) {
            if (suppressGpu) return;
            // Turning it on without the backend flips it back off (suppressed so the listener does
            // not run again) and explains why, without saving anything.
            if (c && !hasVulkan) {
                suppressGpu = true; b.setChecked(false); suppressGpu = false;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("当前版本没有 Vulkan 后端")
                        .setMessage("这个安装包内置的是 CPU 推理，开启开关也不会生效。\n\nVulkan 需要单独的 GPU 版安装包；拿到之后，这里可以直接切换。")
                        .setPositiveButton("知道了", null).show();
                return;
            }
            // Saves the choice and restarts the server right away; startServer itself returns
            // early if no model file is ready.
            prefs.setGpuEnabled(c);
            Toast.makeText(MainActivity.this, c ? "已开启，重启模型后生效" : "已切回 CPU", Toast.LENGTH_SHORT).show();
            startServer();
        }});
        modelProgress = settingsView.findViewById(R.id.modelProgress);
        modelProgressText = settingsView.findViewById(R.id.modelProgressText);
        btnDownload = settingsView.findViewById(R.id.btnDownload);
        btnImport = settingsView.findViewById(R.id.btnImport);
        btnDelete = settingsView.findViewById(R.id.btnDelete);
        cacheInfo = settingsView.findViewById(R.id.cacheInfo);
        btnClearCache = settingsView.findViewById(R.id.btnClearCache);
        btnCleanOld = settingsView.findViewById(R.id.btnCleanOld);
        btnApplyParams = settingsView.findViewById(R.id.btnApplyParams);
        memoryCount = settingsView.findViewById(R.id.memoryCount);
        btnClearMemory2 = settingsView.findViewById(R.id.btnClearMemory2);
        ctxSpinner = settingsView.findViewById(R.id.ctxSpinner);
        tempSeek = settingsView.findViewById(R.id.tempSeek);
        tempLabel = settingsView.findViewById(R.id.tempLabel);
        logText = settingsView.findViewById(R.id.logText);
        btnRestart = settingsView.findViewById(R.id.btnRestart);
        aboutText = settingsView.findViewById(R.id.aboutText);
        btnChangelog = settingsView.findViewById(R.id.btnChangelog);
        btnAgreement = settingsView.findViewById(R.id.btnAgreement);
        btnPrivacy = settingsView.findViewById(R.id.btnPrivacy);
        btnWebsite = settingsView.findViewById(R.id.btnWebsite);
        btnClearChat = settingsView.findViewById(R.id.btnClearChat);

        // 语言
        String[] langs = {"中文", "English", "日本語"};
        langSpinner.setAdapter(spinnerAdapter(langs));
        // On first layout a Spinner reports the initial selection to its listener, so this stores
        // the same value again, which has no effect.
        langSpinner.setSelection(prefs.language());
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { prefs.setLanguage(pos); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        // 头像/背景图片的选择与删除
        btnAiAvatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The three pickers differ only in request code, which is how onActivityResult routes
            // the chosen picture.
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE); it.setType("image/*");
            startActivityForResult(it, REQ_AI_AVATAR);
        }});
        btnUserAvatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE); it.setType("image/*");
            startActivityForResult(it, REQ_USER_AVATAR);
        }});
        btnBackground.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE); it.setType("image/*");
            startActivityForResult(it, REQ_BG);
        }});
        delAi.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Clears the pref, deletes the stored copy, and refreshes both the header and the chat
            // list so the default avatar shows again.
            prefs.setAiAvatar(""); new File(getFilesDir(), "ai_avatar.jpg").delete(); applyHeaderAvatar(); chat.refreshUi();
        }});
        delUser.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            prefs.setUserAvatar(""); new File(getFilesDir(), "user_avatar.jpg").delete(); chat.refreshUi();
        }});
        delBg.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            prefs.setBackground(""); new File(getFilesDir(), "background.jpg").delete(); applyBackground();
        }});
        // Draws the stored background and header avatar once the settings views are bound.
        applyBackground();
        applyHeaderAvatar();
        // 自定义主题色按钮绑定 + 启动立即应用用户主色（文字/按钮/状态点）
        findViewById(R.id.btnCustomColor).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showColorPicker(); } });
        // Recolors every view present in the tree at this moment; views created later are not
        // retinted by this call.
        applyThemeColor(findViewById(R.id.content));
        // Stored text is set before the watchers are attached, so filling in the fields does not
        // write back to Prefs.
        personaInput.setText(prefs.persona());
        toneInput.setText(prefs.customTone());
        personaInput.addTextChangedListener(simpleWatcher(true));
        toneInput.addTextChangedListener(simpleWatcher(false));
        aiNameInput.setText(prefs.aiName());
        aiNameInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // setAiName returns false when it rejects the name; the field is then reset to the
                // stored name, which calls this watcher again with that value.
                boolean ok = prefs.setAiName(s.toString());
                if (!ok) {
                    Toast.makeText(MainActivity.this, "名称包含敏感词，请换一个", Toast.LENGTH_SHORT).show();
                    aiNameInput.setText(prefs.aiName());
                    aiNameInput.setSelection(aiNameInput.getText().length());
                } else {
                    TextView ht = findViewById(R.id.headerTitle);   // 头部大字同步改名
                    // Header title follows an accepted name right away, without waiting for a
                    // recreate.
                    if (ht != null) ht.setText(prefs.aiName());
                }
            }
        });
        String[] ui = {"中文", "English", "日本語"};
        uiLangSpinner.setAdapter(spinnerAdapter(ui));
        uiLangSpinner.setSelection(prefs.uiLanguage());
        uiLangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Recreates only when the choice really differs, so the listener call on first
                // layout does not start an endless recreate loop.
                if (pos != prefs.uiLanguage()) { prefs.setUiLanguage(pos); recreate(); }
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        toneSpinner.setAdapter(spinnerAdapter(new String[]{"温柔陪伴", "幽默损友", "简洁直接"}));
        toneSpinner.setSelection(prefs.tone());
        toneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { prefs.setTone(pos); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        // 模型：低内存设备隐藏 4B
        boolean low = DeviceInfo.lowRam(this);
        // On low-memory devices a stored preset of 4 or higher is pulled back to 2 before the list
        // is built.
        if (low && prefs.preset() == Prefs.PRESET_QUALITY) prefs.setPreset(Prefs.PRESET_LIGHT);   // 低内存机选了 4B 则退回均衡档
        if (low && prefs.preset() >= Prefs.PRESET_QUALITY) prefs.setPreset(Prefs.PRESET_LIGHT);   // 低内存机存到 4B 及以上档位则退回均衡档
        // Spinner positions map to preset ids through this array; on low-memory devices preset 4
        // is left out, so position 4 holds preset 5.
        final int[] order = low ? new int[]{Prefs.PRESET_TURBO, Prefs.PRESET_QWEN06, Prefs.PRESET_LIGHT, Prefs.PRESET_QWEN08, Prefs.PRESET_VISION, Prefs.PRESET_VISION3B}
                                : new int[]{Prefs.PRESET_TURBO, Prefs.PRESET_QWEN06, Prefs.PRESET_LIGHT, Prefs.PRESET_QWEN08, Prefs.PRESET_QUALITY, Prefs.PRESET_VISION, Prefs.PRESET_VISION3B};
        String[] presets = new String[order.length];
        for (int i = 0; i < order.length; i++) presets[i] = presetLabel(order[i]);
        modelSpinner.setAdapter(spinnerAdapter(presets));
        int sel = 0;
        // Finds the spinner position of the stored preset; if it is not in the list, the first
        // entry stays selected.
        for (int i = 0; i < order.length; i++) if (order[i] == prefs.preset()) sel = i;
        modelSpinner.setSelection(sel);
        if (deviceTip != null) {
            deviceTip.setVisibility(low ? View.VISIBLE : View.GONE);
            if (low) {
                String ramStr = DeviceInfo.ramGb(this);
                // Tip text follows the interface language: 1 English, 2 Japanese, anything else
                // Chinese.
                deviceTip.setText(prefs.uiLanguage()==1
                   ? "RAM "+ramStr+": 4B hidden; Turbo 0.5B is fast and low-power."
                   : prefs.uiLanguage()==2
                   ? "メモリ "+ramStr+"：4B非表示。極速0.5Bは軽量で高速。"
                   : "检测到内存 " + ramStr + "，4B 已隐藏；极速版下载快、低功耗，适合所有机型");
            }
        }
        modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (suppressPreset) return;
                // Converts the spinner position back to a preset id; reselecting the current
                // preset does nothing.
                int newPreset = order[pos];
                if (newPreset == prefs.preset()) return;
                confirmPreset(newPreset);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        btnDownload.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Blocks a second download while one is running.
            if (downloading) { Toast.makeText(MainActivity.this, "正在下载中…", Toast.LENGTH_SHORT).show(); return; }
            startDownload();
        }});
        btnImport.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("*/*");
            // Opening the picker is wrapped so a device with no app to handle it gets a toast
            // instead of a crash.
            try { startActivityForResult(it, REQ_IMPORT); }
            catch (Exception e) { Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "打不开文件选择器"), Toast.LENGTH_SHORT).show(); }
        }});

        // 缓存：显示 + 一键清理；老旧模型只在用户点按钮时删
        updateCacheInfo();
        btnClearCache.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Shows the number of bytes freed and updates the cache line.
            long freed = StorageCleaner.clearCache(MainActivity.this);
            updateCacheInfo();
            Toast.makeText(MainActivity.this, "已清理 " + Models.humanSize(freed), Toast.LENGTH_SHORT).show();
        }});
        btnCleanOld.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Old model files are removed only on this button press, then the model badge and
            // cache size are refreshed.
            int n = StorageCleaner.deleteOrphans(MainActivity.this, prefs);
            updateModelUi();
            updateCacheInfo();
            Toast.makeText(MainActivity.this, "已删除 " + n + " 个旧模型文件", Toast.LENGTH_SHORT).show();
        }});
        btnDelete.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("删除本地模型？")
                    .setMessage("删除后需要重新下载。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {
                        @Override public void onClick(android.content.DialogInterface d, int w) {
                            // The server is stopped before the file it has loaded is deleted, then
                            // the page switches to the not-downloaded state with input disabled.
                            server.stop();
                            File f = Models.file(MainActivity.this, prefs);
                            if (f.exists()) f.delete();
                            errorShown = false;
                            updateModelUi();
                            setStatus("还没下载模型 [" + Err.MODEL_MISSING + "]", R.drawable.bg_dot_warn);
                            setInputEnabled(false);
                        }
                    }).show();
        }});

        // 推理
        String[] ctxList = {"2048", "4096", "8192"};
        ctxSpinner.setAdapter(spinnerAdapter(ctxList));
        // If the stored context length is not one of the three options, indexOf gives -1 and max
        // picks index 0; a stored 3000 shows as 2048.
        ctxSpinner.setSelection(Math.max(0, java.util.Arrays.asList(ctxList).indexOf(String.valueOf(prefs.ctx()))));
        // The slider holds temperature times 100; a stored 0.75 becomes progress 75, and the label
        // shows two decimals.
        tempSeek.setProgress((int) (prefs.temperature() * 100));
        tempLabel.setText(String.format("活泼程度 %.2f", prefs.temperature()));
        tempSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean f) { tempLabel.setText(String.format("活泼程度 %.2f", p / 100f)); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        btnApplyParams.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The selected item is one of the option strings, so parsing it always gives 2048,
            // 4096 or 8192.
            int newCtx = Integer.parseInt((String) ctxSpinner.getSelectedItem());
            boolean ctxChanged = newCtx != prefs.ctx();
            prefs.setCtx(newCtx);
            prefs.setTemperature(tempSeek.getProgress() / 100f);
            Toast.makeText(MainActivity.this, ctxChanged ? "设置已保存，正在重启模型" : "设置已保存", Toast.LENGTH_SHORT).show();
            // Temperature is saved without a restart; only a changed context length restarts the
            // server, after resetting errorShown so a new failure is reported.
            if (ctxChanged) { errorShown = false; startServer(); }   // 仅上下文长度变更才重启
        }});
        btnClearMemory2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { confirmClearMemory(); } });

        // ops
        btnRestart.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Manual restart also resets errorShown, so a failure on this attempt shows its dialog
            // again.
            errorShown = false; startServer();
        }});
        btnChangelog.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Changelog.show(MainActivity.this, prefs.uiLanguage());
        }});
        btnAgreement.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Agreement.showDoc(MainActivity.this, "user_agreement.txt", "用户协议");
        }});
        btnWebsite.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Opens the site in a browser; if no activity can handle the intent, a toast is shown
            // instead of crashing.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://companion.example/app"))); }
            catch (Exception e) { Toast.makeText(MainActivity.this, "无法打开浏览器", Toast.LENGTH_SHORT).show(); }
        }});
        btnPrivacy.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Agreement.showDoc(MainActivity.this, "privacy_policy.txt", "隐私政策");
        }});
        btnClearChat.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Clears the conversation through the controller; saved memories are not touched.
            chat.clear();
            Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "对话已清空"), Toast.LENGTH_SHORT).show();
        }});
        updateAbout();
    }

    private void updateAbout() {
        if (aboutText == null) return;
        String modelName;
        // Preset 0 and any unknown value fall to the default model name.
        switch (prefs.preset()) {
            case Prefs.PRESET_QWEN06: modelName = "Qwen3-0.6B（轻量）"; break;
            case Prefs.PRESET_LIGHT: modelName = "Qwen2.5-1.5B-Instruct（均衡）"; break;
            case Prefs.PRESET_QWEN08: modelName = "Qwen3.5-0.8B（0.8B）"; break;
            case Prefs.PRESET_QUALITY: modelName = "Qwen3-4B-Instruct-2507（4B）"; break;
            case Prefs.PRESET_VISION: modelName = "SmolVLM-500M-Instruct（视觉）"; break;
            case Prefs.PRESET_VISION3B: modelName = "Qwen2.5-VL-3B-Instruct（中文视觉）"; break;
            default: modelName = "Qwen2.5-0.5B-Instruct（极速）"; break; // 0.5B默认
        }
        // 按界面语言显示模型来源、隐私说明等关于信息
        if (prefs.uiLanguage() == 1) {
            // About text in the interface language, 1 English, 2 Japanese, otherwise Chinese, with
            // the model name placed into each.
            aboutText.setText("Xiaoyi · AI Companion v2.4.5\nModel: " + modelName + "\nInference: llama.cpp b12110, on this device\nModel source: Alibaba Qwen open-source models, Apache 2.0\nReplies are labeled AI-generated; for reference only\nPrivacy: chats, names and memories stay on this phone\n4B model needs 6GB+ RAM; low memory may fail to start\n\nXiaoyi is an AI, not a human, and cannot replace counseling.\nIf you are in distress, call the support hotline 12356.");
        } else if (prefs.uiLanguage() == 2) {
            aboutText.setText("小意 · AIコンパニオン v2.4.5\nモデル：" + modelName + "\n推論：llama.cpp b12110（端末上）\nモデル提供：Alibaba Qwen オープンソース（Apache 2.0）\n返答は「AI生成」と表示され、参考情報です\nプライバシー：会話・呼称・記憶は端末内のみ\n4Bは6GB以上のメモリ推奨。不足時は起動失敗の可能性\n\n小意はAIであり、人間でも心理カウンセリングの代替でもありません。\nつらい状況では相談窓口 12356 に連絡してください。");
        } else {
            aboutText.setText("小意 · AI陪伴 v2.4.5\n模型：" + modelName
                    + "\n推理：llama.cpp b12110，运行在本机\n模型来源：阿里通义千问（Qwen）开源模型，遵循 Apache 2.0\n回复均标注「AI 生成」，仅供参考\n隐私：对话、称呼、记忆都只保存在这台手机\n4B 模型建议 6GB 以上内存，内存不足时可能启动失败\n\n小意是一个 AI，不是真人，也不能替代心理咨询。\n如果你正经历很难的时刻，可以拨打心理援助热线 12356。");
        }
    }

    private ArrayAdapter<String> spinnerAdapter(String[] items) {
        // Every spinner here shares the same item layout.
        return new ArrayAdapter<String>(this, R.layout.item_spinner, items);
    }

    private void confirmPreset(final int newPreset) {
        // The 3B vision warning shows only on low-memory devices, the SmolVLM warning on any
        // device; both are toasts and the dialog still follows.
        if (newPreset == Prefs.PRESET_VISION3B && DeviceInfo.lowRam(this)) {
            Toast.makeText(this, UiTranslator.tr(prefs.uiLanguage(), "⚠ Qwen2.5-VL-3B 需 8GB 内存，本机 4GB 可能加载失败或崩溃"), Toast.LENGTH_LONG).show();
        } else if (newPreset == Prefs.PRESET_VISION) {
            Toast.makeText(this, UiTranslator.tr(prefs.uiLanguage(), "⚠ SmolVLM 偏英文，中文回答可能中英混杂"), Toast.LENGTH_LONG).show();
        }
        // Remembered so that cancelling can put the spinner back.
        final int prev = prefs.preset();
        String name = presetLabel(newPreset);
        new AlertDialog.Builder(this)
                .setTitle("切换到" + name + "？")
                .setMessage("切换后需要下载对应模型；已经下载过的模型会保留。")
                .setNegativeButton("算了", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        suppressPreset = true;
                        // Cancelling restores the spinner to prev's row with the listener
                        // suppressed, so no second dialog opens.
                        modelSpinner.setSelection(presetRow(prev));
                        suppressPreset = false;
                    }
                })
                .setPositiveButton("切换", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) {
                        // Order matters: the new preset is saved first so Models.file and
                        // Models.ready look at the new model, the running server is stopped, then
                        // it starts again or the not-downloaded status is shown.
                        prefs.setPreset(newPreset);
                        server.stop();
                        errorShown = false;
                        updateModelUi();
                        updateAbout();
                        if (Models.ready(MainActivity.this, prefs)) startServer();
                        else { setStatus("还没下载模型 [" + Err.MODEL_MISSING + "]", R.drawable.bg_dot_warn); setInputEnabled(false); }
                    }
                }).show();
    }

    /** The model spinner's row of a preset; on low-memory devices 4B is left out, so rows and ids differ. */
    @SuppressWarnings("unchecked")
    private int presetRow(int preset) {
        return ((ArrayAdapter<String>) modelSpinner.getAdapter()).getPosition(presetLabel(preset));
    }

    private String presetLabel(int preset) {
        // Preset 0 and any unknown value use the default label.
        switch (preset) {
            case Prefs.PRESET_QWEN06: return "轻量 · 0.6B（约 0.4GB）";
            case Prefs.PRESET_LIGHT: return "均衡 · 1.5B（约 1GB）";
            case Prefs.PRESET_QWEN08: return "0.8B · Qwen3.5（约 0.5GB）";
            case Prefs.PRESET_QUALITY: return "质量 · 4B（约 2.3GB · 需 8GB）";
            case Prefs.PRESET_VISION: return "视觉 · SmolVLM（约 0.6GB · 看图片）";
            case Prefs.PRESET_VISION3B: return "视觉 · Qwen2.5-VL-3B（约 3.1GB · 中文 · 需 8GB）";
            default: return "极速 · 0.5B（约 0.5GB · 推荐）";
        }
    }

    private void updateModelUi() {
        // Settings views are null until bindSettings runs.
        if (modelBadge == null) return;
        File f = Models.file(this, prefs);
        // Ready here means the file exists and is over 32 MiB (33,554,432 bytes); a smaller
        // partial file is shown as not downloaded.
        boolean ready = f.exists() && f.length() > 32 * 1024 * 1024;
        modelBadge.setText(ready ? "已就绪" : "未下载");
        modelBadge.setTextColor(getResources().getColor(ready ? R.color.accent : R.color.warn));
        if (ready) {
            modelSize.setText(Models.humanSize(f.length()) + " · " + f.getName());
            btnDownload.setText("重新下载");
            emptyAction.setText("开始聊天");
            emptyHint.setText("想说什么都可以，小意都在");
        } else {
            int p = prefs.preset();
            String sz = "约 0.5 GB";
            // Approximate download size per preset for the not-ready labels; 0 and unknown presets
            // use the default.
            switch (p) { case Prefs.PRESET_QWEN06: sz = "约 0.4 GB"; break; case Prefs.PRESET_LIGHT: sz = "约 1.0 GB"; break; case Prefs.PRESET_QWEN08: sz = "约 0.5 GB"; break; case Prefs.PRESET_QUALITY: sz = "约 2.3 GB"; break; case Prefs.PRESET_VISION: sz = "约 0.6 GB"; break; case Prefs.PRESET_VISION3B: sz = "约 3.1 GB"; break; default: sz = "约 0.5 GB"; break; }
            modelSize.setText("尚未下载，点击下方按钮获取（" + sz + "）");
            btnDownload.setText("下载模型");
            emptyAction.setText("下载本地模型（" + sz + "）");
            emptyHint.setText("首次使用需要下载一次，之后完全离线");
        }
        // Progress bars are hidden only when no download is running, so refreshing mid-download
        // leaves them visible.
        if (!downloading) {
            modelProgress.setVisibility(View.GONE);
            modelProgressText.setVisibility(View.GONE);
            emptyProgress.setVisibility(View.GONE);
        }
    }

    private final Runnable logTicker = new Runnable() {
        // Copies the server's log tail into the settings page, then reschedules itself every 1200
        // ms; onDestroy removes it.
        @Override public void run() {
            if (logText != null) logText.setText(server.getLogTail());
            ui.postDelayed(this, 1200);
        }
    };

    private void setStatus(String text, int dotRes) {
        statusText.setText(text);
        // The translation runs on the new text. The null check only guards that call; the
        // lines around it use statusText and statusDot directly, so this method needs
        // bindHeader to have run first.
        if (statusText != null) UiTranslator.apply(statusText, prefs.uiLanguage());   // 动态文本随语言刷新
        statusDot.setBackgroundResource(dotRes);
        if (dotRes == R.drawable.bg_dot_ok) applyThemeColor(statusDot);   // 就绪点跟随主题色，警告点不变
    }

    private void setInputEnabled(boolean on) {
        chatInput.setEnabled(on);
        chatSend.setEnabled(on);
    }

    private void updateSendButton() {
        // Enabled while streaming, so it can stop the reply; otherwise enabled only when the
        // server is ready and the input has non-whitespace text.
        boolean streaming = chat != null && chat.isStreaming();
        chatSend.setImageResource(streaming ? R.drawable.ic_stop : R.drawable.ic_send);
        chatSend.setBackgroundResource(streaming ? R.drawable.bg_btn_ghost : R.drawable.bg_btn_primary);
        chatSend.setEnabled(streaming || (server != null && server.isReady() && chatInput.getText().toString().trim().length() > 0));
    }

    private void pickModelFile() {
        // Any file type is accepted; the result arrives as REQ_IMPORT and is copied over the
        // current preset's model file.
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("*/*");
        try { startActivityForResult(it, REQ_IMPORT); }
        catch (Exception e) { Toast.makeText(this, "打不开文件选择器", Toast.LENGTH_SHORT).show(); }
    }

    private void showAdvancedModels() {
        // Help dialog whose positive button opens the same model-file picker as pickModelFile.
        new AlertDialog.Builder(this)
                .setTitle("高级模型管理")
                .setMessage("模型不随安装包内置：首次启动后在设置里下载 0.5B（约 0.5GB），下载完成后本地离线运行。\n\n想用 1.5B 或 DeepSeek：\n1. 在手机或电脑浏览器打开魔搭社区 modelscope.cn，搜索 GGUF 模型；\n2. 下载 .gguf 文件到手机；\n3. 回到小意，点“选择 .gguf 文件”，选中即可。\n\n导入的模型只保存在本机，不上传，也不需要登录。")
                .setPositiveButton("选择 .gguf 文件", new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface d, int w) { pickModelFile(); }
                })
                .setNegativeButton("知道了", null)
                .show();
    }

    private void startServer() {
        // Without a ready model file there is nothing to start: the status warns and input stays
        // disabled.
        if (!Models.ready(this, prefs)) {
            setStatus("还没下载模型 [" + Err.MODEL_MISSING + "]", R.drawable.bg_dot_warn);
            setInputEnabled(false);
            return;
        }
        // TapTap 试玩/虚拟沙盒环境不能运行本地模型进程，直接拦下并说明。
        String libDir = getApplicationInfo().nativeLibraryDir;
        // If the native library path contains either of the two marker substrings, the model
        // process cannot run there, so a warning status and a dialog are shown and no start is
        // tried.
        if (libDir != null && (libDir.contains("com.taptap") || libDir.contains("/virtual/"))) {
            setStatus("试玩环境不支持 [" + Err.SANDBOX_EXEC + "]", R.drawable.bg_dot_warn);
            setInputEnabled(false);
            new AlertDialog.Builder(this)
                    .setTitle("TapTap 试玩环境不支持本地模型 [" + Err.SANDBOX_EXEC + "]")
                    .setMessage("当前运行在 TapTap 虚拟沙盒中，系统禁止执行本地模型进程。\n\n请安装正式 APK 后使用，或在 TapTap 开发者后台关闭「TapPlay 试玩」。")
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }
        // Input stays disabled from here until the listener reports state 2.
        setStatus("小意准备中", R.drawable.bg_dot_warn);
        setInputEnabled(false);
        File f = Models.file(this, prefs);
        // 把视觉模型的投影文件路径交给 LlamaServer；文本模型为 null，走纯文本启动。
        LlamaServer.MMPROJ = prefs.isVision()
                ? new File(Models.dir(this), prefs.visionMmprojFile()).getAbsolutePath()
                : null;
        // The static MMPROJ is set before restart so the server reads the projector path for
        // vision presets and null for text presets; then the model path, context length, thread
        // count and GPU flag are passed in.
        server.restart(this, f.getAbsolutePath(), prefs.ctx(), prefs.threads(), prefs.gpuEnabled(), new LlamaServer.Listener() {
            @Override public void onLog(String line) {
                if (line == null) return;
                // Only lines containing error or failed, in any letter case, trigger an immediate
                // log refresh; all other lines wait for logTicker.
                String low = line.toLowerCase();
                if (low.contains("error") || low.contains("failed")) {
                    ui.post(new Runnable() { @Override public void run() { if (logText != null) logText.setText(server.getLogTail()); }});
                }
            }
            @Override public void onState(final int state, final String msg) {
                ui.post(new Runnable() {
                    @Override public void run() {
                        // 2 = 就绪，1 = 启动中，3 = 失败
                        if (state == LlamaServer.STATE_READY) {
                            // State 2: status becomes ready, input enabled, send button and model
                            // badge refreshed, and a short welcome toast is shown.
                            setStatus("小意在呢", R.drawable.bg_dot_ok);
                            setInputEnabled(true);
                            updateSendButton();
                            updateModelUi();
                            Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "小意来啦"), Toast.LENGTH_SHORT).show();
                        } else if (state == LlamaServer.STATE_STARTING) {
                            setStatus("小意准备中…", R.drawable.bg_dot_warn);
                        } else if (state == LlamaServer.STATE_ERROR) {
                            setStatus("没启动起来", R.drawable.bg_dot_warn);
                            setInputEnabled(false);
                            if (logText != null) logText.setText(server.getLogTail());
                            // The failure dialog opens only on the first failure after a reset;
                            // later failures just update the status and the log.
                            if (!errorShown) {
                                errorShown = true;
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("小意没启动起来 [" + Err.SERVER_START + "]")
                                        .setMessage(msg + "\n\n可以在「设置」里重启，或重新下载模型。")
                                        .setPositiveButton("知道了", null).show();
                            }
                        } else {
                            // Any state other than 1, 2 or 3 shows the resting status and leaves
                            // the input state unchanged.
                            setStatus("休息中", R.drawable.bg_dot_warn);
                        }
                    }
                });
            }
        });
    }

    private void startDownload() {
        // Guard against two downloads; the screen stays on for the whole transfer and both
        // progress bars start at zero.
        if (downloading) return;
        downloading = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        modelProgress.setVisibility(View.VISIBLE);
        modelProgress.setProgress(0);
        modelProgressText.setVisibility(View.VISIBLE);
        modelProgressText.setText("准备下载…");
        emptyProgress.setVisibility(View.VISIBLE);
        emptyProgress.setProgress(0);
        btnDownload.setText("下载中…");

        Models.download(this, prefs, new Models.Progress() {
            @Override public void onProgress(final long downloaded, final long total) {
                ui.post(new Runnable() {
                    @Override public void run() {
                        // When total is unknown (zero or less) the percent stays 0; for 250 MB of
                        // 500 MB it is 250*100/500 = 50, computed in long so large sizes do not
                        // overflow.
                        int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
                        modelProgress.setProgress(percent);
                        emptyProgress.setProgress(percent);
                        modelProgressText.setText(Models.humanSize(downloaded) + " / " + Models.humanSize(total) + " · " + percent + "%");
                        emptyHint.setText("下载中 " + percent + "%");
                    }
                });
            }
            @Override public void onDone(final File f) {
                ui.post(new Runnable() {
                    @Override public void run() {
                        // Clears the downloading flag and the keep-screen-on flag, refreshes the
                        // UI, then starts the server on the new file.
                        downloading = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        errorShown = false;
                        updateModelUi();
                        Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "下载好了，小意正在准备"), Toast.LENGTH_SHORT).show();
                        startServer();
                    }
                });
            }
            @Override public void onError(final String msg) {
                ui.post(new Runnable() {
                    @Override public void run() {
                        // Resets the flags and hides the progress bars directly, because
                        // updateModelUi is not called on this path.
                        downloading = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        btnDownload.setText("重新下载");
                        modelProgress.setVisibility(View.GONE);
                        modelProgressText.setVisibility(View.GONE);
                        emptyProgress.setVisibility(View.GONE);
                        emptyHint.setText("首次使用需要下载一次，之后完全离线");
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Each branch needs RESULT_OK and a non-null URI and returns when done; a picture that
        // fails to decode is skipped without a message.
        super.onActivityResult(req, res, data);
        if (req == REQ_BG && res == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bmp = BitmapFactory.decodeStream(in); if (in != null) in.close();
                if (bmp != null) {
                    // Only width is limited: anything wider than 1080 is scaled to 1080 wide with
                    // its aspect kept, so 2160x3840 becomes 1080x1920, then saved as JPEG at
                    // quality 85.
                    if (bmp.getWidth() > 1080) { float s=1080f/bmp.getWidth(); bmp=Bitmap.createScaledBitmap(bmp,1080,Math.round(bmp.getHeight()*s),true); }
                    File out = new File(getFilesDir(), "background.jpg");
                    FileOutputStream fos = new FileOutputStream(out); bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos); fos.close();
                    prefs.setBackground(out.getAbsolutePath()); applyBackground();
                    Toast.makeText(this, "背景已更新", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) { Toast.makeText(this, "设置背景失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); }
            return;
        }
        if (req == REQ_USER_AVATAR && res == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bmp = BitmapFactory.decodeStream(in); if (in != null) in.close();
                if (bmp != null) {
                    int s = Math.min(bmp.getWidth(), bmp.getHeight());
                    // Center square crop, then scaled to 256x256; for 1200x800 the square is 800
                    // wide starting at x = 200, y = 0.
                    Bitmap cr = Bitmap.createScaledBitmap(Bitmap.createBitmap(bmp,(bmp.getWidth()-s)/2,(bmp.getHeight()-s)/2,s,s),256,256,true);
                    File out = new File(getFilesDir(), "user_avatar.jpg");
                    FileOutputStream fos = new FileOutputStream(out); cr.compress(Bitmap.CompressFormat.JPEG, 88, fos); fos.close();
                    prefs.setUserAvatar(out.getAbsolutePath()); chat.refreshUi();
                    Toast.makeText(this, "我的头像已更新", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) { Toast.makeText(this, "设置头像失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); }
            return;
        }
        if (req == REQ_AI_AVATAR && res == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bmp = BitmapFactory.decodeStream(in); if (in != null) in.close();
                if (bmp != null) {
                    int s = Math.min(bmp.getWidth(), bmp.getHeight());
                    Bitmap cr = Bitmap.createScaledBitmap(Bitmap.createBitmap(bmp,(bmp.getWidth()-s)/2,(bmp.getHeight()-s)/2,s,s),256,256,true);
                    File out = new File(getFilesDir(), "ai_avatar.jpg");
                    FileOutputStream fos = new FileOutputStream(out); cr.compress(Bitmap.CompressFormat.JPEG, 88, fos); fos.close();
                    prefs.setAiAvatar(out.getAbsolutePath());
                    // 重新绑定设置页的图片相关按钮
                    btnUserAvatar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        it.addCategory(Intent.CATEGORY_OPENABLE); it.setType("image/*");
                        startActivityForResult(it, REQ_USER_AVATAR);
                    }});
                    btnBackground.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        it.addCategory(Intent.CATEGORY_OPENABLE); it.setType("image/*");
                        startActivityForResult(it, REQ_BG);
                    }});
                    delAi.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        prefs.setAiAvatar(""); new File(getFilesDir(), "ai_avatar.jpg").delete(); applyHeaderAvatar(); chat.refreshUi();
                    }});
                    delUser.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        prefs.setUserAvatar(""); new File(getFilesDir(), "user_avatar.jpg").delete(); chat.refreshUi();
                    }});
                    delBg.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        prefs.setBackground(""); new File(getFilesDir(), "background.jpg").delete(); applyBackground();
                    }});
                    // Background, header avatar and chat list are redrawn so the new AI avatar
                    // shows in the header and the bubbles at once.
                    applyBackground();
                    applyHeaderAvatar();
                    chat.refreshUi();
                    Toast.makeText(this, "AI 头像已更新", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) { Toast.makeText(this, "设置头像失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); }
            return;
        }
        if (req == REQ_IMAGE && res == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bmp = BitmapFactory.decodeStream(in); if (in != null) in.close();
                if (bmp != null) {
                    // 缩到最长边 ≤768
                    int w = bmp.getWidth(), h = bmp.getHeight(), MAX = 768;
                    // Scaled so the longer side is at most 768 with its aspect kept; 3000x2000
                    // gives s = 0.256 and 768x512.
                    if (w > MAX || h > MAX) {
                        float s = Math.min((float) MAX / w, (float) MAX / h);
                        bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * s), Math.round(h * s), true);
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    // JPEG at quality 80, Base64 with no line breaks, held in pendingImage until
                    // the next send.
                    pendingImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                    Toast.makeText(this, UiTranslator.tr(prefs.uiLanguage(), "图片已选，发送时会一起交给模型"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) { Toast.makeText(this, UiTranslator.tr(prefs.uiLanguage(), "读取图片失败：") + e.getMessage(), Toast.LENGTH_LONG).show(); }
            return;
        }
        if (req == REQ_IMPORT && res == RESULT_OK && data != null && data.getData() != null) {
            // Model import runs on its own thread; see importModel.
            importModel(data.getData());
        }
    }

    private void importModel(final Uri uri) {
        // The copy runs on a background thread named model-import; the UI updates and the server
        // start are posted back to the main handler.
        Toast.makeText(this, UiTranslator.tr(prefs.uiLanguage(), "正在导入模型…"), Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override public void run() {
                // The destination is the current preset's model file, so an import replaces
                // whatever file that preset had. The copy goes to a file beside it and is renamed
                // over it only when complete: a failed copy leaves the model as it was, and a
                // running server keeps the file it loaded until it restarts.
                File out = Models.file(MainActivity.this, prefs);
                File part = new File(out.getPath() + ".import");
                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    in = getContentResolver().openInputStream(uri);
                    if (in == null) throw new Exception("无法读取文件");
                    fos = new FileOutputStream(part);
                    // Streams the file in 128 KiB chunks until read returns -1.
                    byte[] buf = new byte[131072];
                    int n;
                    while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
                    fos.close(); in.close();
                    if (!part.renameTo(out)) throw new Exception("无法写入模型文件");
                    ui.post(new Runnable() {
                        @Override public void run() {
                            updateModelUi();
                            Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "导入完成"), Toast.LENGTH_SHORT).show();
                            errorShown = false;
                            // Once the copy is complete, errorShown is reset and the server
                            // restarts on the imported file.
                            startServer();
                        }
                    });
                } catch (final Exception e) {
                    part.delete();
                    ui.post(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(MainActivity.this, UiTranslator.tr(prefs.uiLanguage(), "导入失败：") + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Closes what an error left open; closing twice does no harm.
                    try { if (in != null) in.close(); } catch (Exception ignored) { }
                    try { if (fos != null) fos.close(); } catch (Exception ignored) { }
                }
            }
        }, "model-import").start();
    }

    /**
     * Converts dp to pixels, truncating; 16dp at density 2.75 gives 44 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    /**
     * The screen stays on while the model is generating and the meta line shows a thinking
     * message; both are cleared when it stops.
     */
    @Override public void onBusyChanged(final boolean busy) {
        ui.post(new Runnable() {
            @Override public void run() {
                updateSendButton();
                chatMeta.setText(busy ? "小意正在想…" : "");
                if (busy) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override public void onHint(final String text) {
        ui.post(new Runnable() {
            @Override public void run() {
                // An empty hint clears the meta line only when nothing is streaming; while busy,
                // onBusyChanged controls that text.
                if (text == null || text.length() == 0) {
                    // 空闲时清空提示；忙碌期间由 onBusyChanged 接管 chatMeta 的生命周期。
                    if (chat != null && !chat.isStreaming()) chatMeta.setText("");
                } else {
                    chatMeta.setText(text);
                }
            }
        });
    }

    @Override public void onBackPressed() {
        // Back first stops a streaming reply, then returns to the chat tab, and only from the chat
        // tab leaves the activity.
        if (chat != null && chat.isStreaming()) { chat.stop(); return; }
        if (tab != 0) { showTab(0); return; }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Removes every pending post, including logTicker, so nothing touches views after
        // destruction, then stops the model server.
        ui.removeCallbacksAndMessages(null);
        if (server != null) server.stop();
        super.onDestroy();
    }
}
