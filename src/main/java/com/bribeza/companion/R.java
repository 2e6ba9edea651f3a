package com.bribeza.companion;

/** 资源ID常量表（对应 res/ 下的 layout/drawable/string/color 等） */
public final class R {
    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int view_chat = 0x7f040004;
        public static final int view_companion = 0x7f040005;
        public static final int view_settings = 0x7f040006;
        public static final int item_msg_ai = 0x7f040001;
        public static final int item_msg_user = 0x7f040002;
        public static final int item_spinner = 0x7f040003;
    }
    public static final class drawable {
        public static final int bg_card = 0x7f020006;
        public static final int bg_card_soft = 0x7f020007;
        public static final int bg_input = 0x7f02000d;
        public static final int bg_btn_primary = 0x7f020003;
        public static final int bg_btn_ghost = 0x7f020002;
        public static final int bg_chip = 0x7f020008;
        public static final int bg_dot_ok = 0x7f02000a;
        public static final int bg_dot_warn = 0x7f02000b;
        public static final int bg_dot_off = 0x7f020009;
        public static final int bg_badge = 0x7f020001;
        public static final int bg_bubble_ai = 0x7f020004;
        public static final int bg_bubble_user = 0x7f020005;
        public static final int bg_avatar = 0x7f020000;
        public static final int bg_popup = 0x7f02000f;
        public static final int bg_hero = 0x7f02000c;
        public static final int bg_progress = 0x7f020010;
        public static final int bg_nav_active = 0x7f02000e;
        public static final int ic_chat = 0x7f020011;
        public static final int ic_heart = 0x7f020015;
        public static final int ic_tune = 0x7f02001d;
        public static final int ic_send = 0x7f020019;
        public static final int ic_stop = 0x7f02001b;
        public static final int ic_image = 0x7f020016;
        public static final int ic_download = 0x7f020013;
        public static final int ic_cube = 0x7f020012;
        public static final int ic_restart = 0x7f020018;
        public static final int ic_logo = 0x7f020017;
        public static final int ic_spark = 0x7f02001a;
        public static final int ic_trash = 0x7f02001c;
        public static final int ic_folder = 0x7f020014;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int tab_chat = 0x7f060001;
        public static final int tab_companion = 0x7f060002;
        public static final int tab_settings = 0x7f060003;
    }
    public static final class color {
        public static final int bg = 0x7f010003;
        public static final int bg2 = 0x7f010004;
        public static final int panel = 0x7f01000a;
        public static final int panel2 = 0x7f01000b;
        public static final int stroke = 0x7f01000c;
        public static final int stroke2 = 0x7f01000d;
        public static final int text = 0x7f01000e;
        public static final int text2 = 0x7f01000f;
        public static final int muted = 0x7f010008;
        public static final int muted2 = 0x7f010009;
        public static final int accent = 0x7f010000;
        public static final int accentDark = 0x7f010001;
        public static final int accentSoft = 0x7f010002;
        public static final int ink = 0x7f010007;
        public static final int warn = 0x7f010010;
        public static final int danger = 0x7f010005;
        public static final int gold = 0x7f010006;
    }
    public static final class id {
        public static final int nav = 0x7f030040;
        public static final int navChat = 0x7f030041;
        public static final int navCompanion = 0x7f030044;
        public static final int navSettings = 0x7f030047;
        public static final int navChatIcon = 0x7f030042;
        public static final int navChatText = 0x7f030043;
        public static final int navCompanionIcon = 0x7f030045;
        public static final int navCompanionText = 0x7f030046;
        public static final int navSettingsIcon = 0x7f030048;
        public static final int navSettingsText = 0x7f030049;
        public static final int headerTitle = 0x7f03002f;
        public static final int headerSub = 0x7f03002e;
        public static final int statusChip = 0x7f03004f;
        public static final int statusDot = 0x7f030050;
        public static final int statusText = 0x7f030051;
        public static final int emptyProgress = 0x7f030028;
        public static final int emptyHint = 0x7f030027;
        public static final int emptyAction = 0x7f030026;
        public static final int chatList = 0x7f03001c;
        public static final int chatEmpty = 0x7f03001a;
        public static final int chatMeta = 0x7f03001d;
        public static final int starter1 = 0x7f03004b;
        public static final int starter2 = 0x7f03004c;
        public static final int starter3 = 0x7f03004d;
        public static final int starter4 = 0x7f03004e;
        public static final int chatInput = 0x7f03001b;
        public static final int chatSend = 0x7f03001e;
        public static final int content = 0x7f030020;
        public static final int modelBadge = 0x7f030035;
        public static final int visionWarn = 0x7f030059;
        public static final int msgText = 0x7f03003f;
        public static final int msgMeta = 0x7f03003e;
        public static final int aiAvatar = 0x7f030001;
        public static final int greetingText = 0x7f03002c;
        public static final int userAvatar = 0x7f030058;
        public static final int aiNameInput = 0x7f030002;
        public static final int toneSpinner = 0x7f030055;
        public static final int personaInput = 0x7f03004a;
        public static final int toneInput = 0x7f030054;
        public static final int mood0 = 0x7f03003a;
        public static final int mood1 = 0x7f03003b;
        public static final int mood2 = 0x7f03003c;
        public static final int mood3 = 0x7f03003d;
        public static final int headerAvatar = 0x7f03002d;
        public static final int companionSub = 0x7f03001f;
        public static final int btnAiAvatar = 0x7f030004;
        public static final int btnBackground = 0x7f030006;
        public static final int delAi = 0x7f030022;
        public static final int delBg = 0x7f030023;
        public static final int btnUserAvatar = 0x7f030017;
        public static final int delUser = 0x7f030024;
        public static final int btnNewTopic = 0x7f030013;
        public static final int topicText = 0x7f030056;
        public static final int btnTalkTopic = 0x7f030016;
        public static final int btnNewFact = 0x7f030012;
        public static final int factText = 0x7f030029;
        public static final int memoryCount = 0x7f030033;
        public static final int btnClearMemory = 0x7f03000b;
        public static final int memoryEmpty = 0x7f030034;
        public static final int memoryBox = 0x7f030032;
        public static final int btnClearChat = 0x7f03000a;
        public static final int btnDelete = 0x7f03000e;
        public static final int btnImage = 0x7f030010;
        public static final int langSpinner = 0x7f030030;
        public static final int gpuSwitch = 0x7f03002b;
        public static final int gpuHint = 0x7f03002a;
        public static final int uiLangSpinner = 0x7f030057;
        public static final int tempLabel = 0x7f030052;
        public static final int tempSeek = 0x7f030053;
        public static final int ctxSpinner = 0x7f030021;
        public static final int btnApplyParams = 0x7f030005;
        public static final int deviceTip = 0x7f030025;
        public static final int btnImport = 0x7f030011;
        public static final int modelSpinner = 0x7f030039;
        public static final int btnDownload = 0x7f03000f;
        public static final int modelProgress = 0x7f030036;
        public static final int modelProgressText = 0x7f030037;
        public static final int modelSize = 0x7f030038;
        public static final int btnRestart = 0x7f030015;
        public static final int cacheInfo = 0x7f030019;
        public static final int btnClearCache = 0x7f030009;
        public static final int btnClearMemory2 = 0x7f03000c;
        public static final int btnCleanOld = 0x7f030008;
        public static final int btnPrivacy = 0x7f030014;
        public static final int btnAgreement = 0x7f030003;
        public static final int btnWebsite = 0x7f030018;
        public static final int btnChangelog = 0x7f030007;
        public static final int btnCustomColor = 0x7f03000d;
        public static final int logText = 0x7f030031;
        public static final int aboutText = 0x7f030000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }
}
