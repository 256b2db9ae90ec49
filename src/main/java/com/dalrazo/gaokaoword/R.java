package com.dalrazo.gaokaoword;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int is_tablet = 0x7f040002;
  }

  public static final class color {
    private color() {}

    public static int card_chinese_normal = 0x7f05002b;
    public static int card_chinese_selected = 0x7f05002c;
    public static int card_english_normal = 0x7f05002d;
    public static int card_english_selected = 0x7f05002e;
    public static int card_matched = 0x7f05002f;
    public static int card_text_normal = 0x7f050030;
    public static int card_text_selected = 0x7f050031;
    public static int colorAccent = 0x7f050036;
    public static int colorPrimary = 0x7f050037;
    public static int colorPrimaryDark = 0x7f050038;
    public static int ic_launcher_background = 0x7f050069;
  }

  public static final class dimen {
    private dimen() {}

    public static int card_spacing = 0x7f060052;
    public static int letter_box_size = 0x7f06009f;
    public static int letter_box_size_small = 0x7f0600a0;
  }

  public static final class drawable {
    private drawable() {}

    public static int badge_background = 0x7f07007a;
    public static int badge_completed = 0x7f07007b;
    public static int badge_wrong = 0x7f07007c;
    public static int button_primary = 0x7f070085;
    public static int button_secondary = 0x7f070086;
    public static int check_background = 0x7f070087;
    public static int dialog_complete_background = 0x7f07008f;
    public static int gradient_chart_bar = 0x7f070090;
    public static int gradient_stat_blue = 0x7f070091;
    public static int gradient_stat_mastered = 0x7f070092;
    public static int gradient_stat_wrong = 0x7f070093;
    public static int ic_launcher_background = 0x7f07009e;
    public static int ic_launcher_foreground = 0x7f07009f;
    public static int ic_settings = 0x7f0700a8;
    public static int level_badge_background = 0x7f0700aa;
    public static int pill_gray_light = 0x7f0700f3;
    public static int splash = 0x7f0700f4;
    public static int splash_logo = 0x7f0700f5;
  }

  public static final class id {
    private id() {}

    public static int achievementCard = 0x7f080030;
    public static int achievementCountText = 0x7f080031;
    public static int achievementList = 0x7f080032;
    public static int achievementProgressBar = 0x7f080033;
    public static int answerFeedback = 0x7f080050;
    public static int answerFeedbackCard = 0x7f080051;
    public static int audioAnswerInput = 0x7f080055;
    public static int audioResultCard = 0x7f080056;
    public static int audioResultText = 0x7f080057;
    public static int backButton = 0x7f08005c;
    public static int badgeText = 0x7f08005d;
    public static int bar = 0x7f08005e;
    public static int barWrapper = 0x7f08005f;
    public static int bestTimeStatCard = 0x7f080064;
    public static int bestTimeValueText = 0x7f080065;
    public static int cardView = 0x7f08006b;
    public static int categoryGrid = 0x7f08006c;
    public static int chartContainer = 0x7f080074;
    public static int chineseText = 0x7f080077;
    public static int clearDataBtn = 0x7f08007a;
    public static int closeBtn = 0x7f08007f;
    public static int closeButton = 0x7f080080;
    public static int comboStatCard = 0x7f080082;
    public static int comboText = 0x7f080083;
    public static int comboValueText = 0x7f080084;
    public static int completeIcon = 0x7f080085;
    public static int completeSubtitle = 0x7f080086;
    public static int completeTitle = 0x7f080087;
    public static int completedCountTag = 0x7f080088;
    public static int completedLayout = 0x7f080089;
    public static int confetti1 = 0x7f08008b;
    public static int confetti2 = 0x7f08008c;
    public static int confetti3 = 0x7f08008d;
    public static int confetti4 = 0x7f08008e;
    public static int confirmButton = 0x7f08008f;
    public static int currentComboStatCard = 0x7f080099;
    public static int currentComboValueText = 0x7f08009a;
    public static int dateLabel = 0x7f08009e;
    public static int descText = 0x7f0800a5;
    public static int dialogTitle = 0x7f0800ab;
    public static int emptyView = 0x7f0800c2;
    public static int englishText = 0x7f0800c5;
    public static int gameGrid = 0x7f0800db;
    public static int iconText = 0x7f0800eb;
    public static int levelBadge = 0x7f0800ff;
    public static int levelCard = 0x7f080100;
    public static int levelContainer = 0x7f080101;
    public static int levelNumberText = 0x7f080102;
    public static int markMasteredBtn = 0x7f080109;
    public static int masteredCountText = 0x7f08010c;
    public static int menu_settings = 0x7f080123;
    public static int nameText = 0x7f080146;
    public static int newRecordBadge = 0x7f08014f;
    public static int nextBtn = 0x7f080150;
    public static int nextLevelButton = 0x7f080151;
    public static int nextPageBtn = 0x7f080152;
    public static int nextWordBtn = 0x7f080153;
    public static int notCompletedText = 0x7f080157;
    public static int optionsLayout = 0x7f08015d;
    public static int pageInfoText = 0x7f080161;
    public static int paginationLayout = 0x7f080162;
    public static int playAudioBtn = 0x7f08016e;
    public static int posText = 0x7f080170;
    public static int prevPageBtn = 0x7f080174;
    public static int progressBar = 0x7f080175;
    public static int progressContainer = 0x7f080176;
    public static int progressText = 0x7f080177;
    public static int questionTitle = 0x7f08017a;
    public static int recyclerView = 0x7f08017e;
    public static int remainingPairsText = 0x7f08017f;
    public static int reviewProgressText = 0x7f080182;
    public static int scoreContainer = 0x7f08018d;
    public static int scoreStatCard = 0x7f08018e;
    public static int scoreText = 0x7f08018f;
    public static int scoreValueText = 0x7f080190;
    public static int spellAnswerFeedback = 0x7f0801bf;
    public static int spellAnswerFeedbackCard = 0x7f0801c0;
    public static int spellAnswerInput = 0x7f0801c1;
    public static int spellHint = 0x7f0801c2;
    public static int spellLettersContainer = 0x7f0801c3;
    public static int spellPreviewText = 0x7f0801c4;
    public static int spellQuestionTitle = 0x7f0801c5;
    public static int spellResultCard = 0x7f0801c6;
    public static int spellResultIcon = 0x7f0801c7;
    public static int spellResultText = 0x7f0801c8;
    public static int spellWordDisplay = 0x7f0801c9;
    public static int splashLogo = 0x7f0801ca;
    public static int splashText = 0x7f0801cb;
    public static int startReviewBtn = 0x7f0801d8;
    public static int statsCard = 0x7f0801dd;
    public static int statsGrid = 0x7f0801de;
    public static int step1Layout = 0x7f0801df;
    public static int step1NextBtn = 0x7f0801e0;
    public static int step2Layout = 0x7f0801e1;
    public static int step2NextBtn = 0x7f0801e2;
    public static int step3Layout = 0x7f0801e3;
    public static int step3NextBtn = 0x7f0801e4;
    public static int stepContent = 0x7f0801e5;
    public static int stepIndicator = 0x7f0801e6;
    public static int subtitleText = 0x7f0801eb;
    public static int timeLayout = 0x7f08020b;
    public static int timeStatCard = 0x7f08020c;
    public static int timeText = 0x7f08020d;
    public static int timeValueText = 0x7f08020e;
    public static int titleContainer = 0x7f080210;
    public static int titleText = 0x7f080212;
    public static int todayCountText = 0x7f080214;
    public static int toolbar = 0x7f080216;
    public static int totalMasteredText = 0x7f080219;
    public static int totalScoreStatCard = 0x7f08021a;
    public static int totalScoreText = 0x7f08021b;
    public static int totalScoreValueText = 0x7f08021c;
    public static int totalWordsText = 0x7f08021d;
    public static int totalWrongText = 0x7f08021e;
    public static int valueLabel = 0x7f08022d;
    public static int wordChinese = 0x7f080239;
    public static int wordDisplayArea = 0x7f08023a;
    public static int wordDisplaySmall = 0x7f08023b;
    public static int wordPhonetic = 0x7f08023c;
    public static int wordPos = 0x7f08023d;
    public static int wordText = 0x7f08023e;
    public static int wrongCountTag = 0x7f080241;
  }

  public static final class layout {
    private layout() {}

    public static int activity_category = 0x7f0b001c;
    public static int activity_challenge = 0x7f0b001d;
    public static int activity_home = 0x7f0b001e;
    public static int activity_main = 0x7f0b001f;
    public static int activity_match_game = 0x7f0b0020;
    public static int activity_splash = 0x7f0b0021;
    public static int activity_statistics = 0x7f0b0022;
    public static int activity_wrong_words = 0x7f0b0023;
    public static int dialog_level_complete = 0x7f0b0034;
    public static int dialog_level_selector = 0x7f0b0035;
    public static int dialog_review_word = 0x7f0b0036;
    public static int dialog_review_word_ios = 0x7f0b0037;
    public static int item_achievement = 0x7f0b003a;
    public static int item_chart_bar = 0x7f0b003b;
    public static int item_home_card = 0x7f0b003c;
    public static int item_level_selector = 0x7f0b003d;
    public static int item_progress = 0x7f0b003e;
    public static int item_wrong_word = 0x7f0b003f;
    public static int toolbar_category = 0x7f0b007e;
    public static int toolbar_challenge = 0x7f0b007f;
    public static int toolbar_match_game = 0x7f0b0080;
    public static int toolbar_statistics = 0x7f0b0081;
    public static int toolbar_wrong_words = 0x7f0b0082;
  }

  public static final class menu {
    private menu() {}

    public static int home_menu = 0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int about_message = 0x7f10001b;
    public static int app_name = 0x7f10001d;
    public static int custom_url_scheme = 0x7f100030;
    public static int package_name = 0x7f10009c;
    public static int title_activity_main = 0x7f1000a9;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f110009;
    public static int AppTheme_Material_NoActionBar = 0x7f11000a;
    public static int AppTheme_NoActionBar = 0x7f11000b;
    public static int AppTheme_NoActionBarLaunch = 0x7f11000c;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f130000;
  }
}
