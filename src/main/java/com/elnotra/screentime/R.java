package com.elnotra.screentime;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131034207;
        public static int token_accent = 2131034884;
        public static int token_background = 2131034885;
        public static int token_border = 2131034886;
        public static int token_card = 2131034887;
        public static int token_card_foreground = 2131034888;
        public static int token_destructive = 2131034889;
        public static int token_foreground = 2131034890;
        public static int token_muted = 2131034891;
        public static int token_muted_foreground = 2131034892;
        public static int token_on_accent = 2131034893;
        public static int token_on_destructive = 2131034894;
        public static int token_on_primary = 2131034895;
        public static int token_on_secondary = 2131034896;
        public static int token_primary = 2131034897;
        public static int token_ring = 2131034898;
        public static int token_secondary = 2131034899;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int radius_lg = 2131100443;
        public static int radius_md = 2131100444;
        public static int radius_sm = 2131100445;
        public static int radius_xl = 2131100446;
        public static int space_2xl = 2131100447;
        public static int space_3xl = 2131100448;
        public static int space_lg = 2131100449;
        public static int space_md = 2131100450;
        public static int space_sm = 2131100451;
        public static int space_xl = 2131100452;
        public static int space_xs = 2131100453;
        public static int touch_min_height = 2131100462;
        public static int tv_option_min_height = 2131100463;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_btn_primary = 2131165309;
        public static int bg_btn_quiz_option = 2131165310;
        public static int bg_btn_secondary = 2131165311;
        public static int bg_card = 2131165312;
        public static int bg_hero_bold = 2131165313;
        public static int bg_hero_card = 2131165314;
        public static int bg_input = 2131165315;
        public static int bg_pill_yellow = 2131165316;
        public static int bg_quiz_surface = 2131165317;
        public static int ic_launcher_background = 2131165341;
        public static int ic_launcher_foreground = 2131165342;
    }

    public static final class id {
        private id() {
        }

        public static int btnActivateBasicAdmin = 2131230818;
        public static int btnBindParent = 2131230819;
        public static int btnCopyDpmCommand = 2131230820;
        public static int btnEmergencyCall = 2131230821;
        public static int btnExitDeepControl = 2131230822;
        public static int btnFeedbackNext = 2131230823;
        public static int btnGenerateBindCode = 2131230824;
        public static int btnGoHome = 2131230825;
        public static int btnGrantAccessibility = 2131230826;
        public static int btnGrantBattery = 2131230827;
        public static int btnGrantOverlay = 2131230828;
        public static int btnGrantUsageStats = 2131230829;
        public static int btnOpenWizard = 2131230830;
        public static int btnOptionA = 2131230831;
        public static int btnOptionB = 2131230832;
        public static int btnOptionC = 2131230833;
        public static int btnOptionD = 2131230834;
        public static int btnParentMode = 2131230835;
        public static int btnRefreshChildren = 2131230836;
        public static int btnSaveRules = 2131230837;
        public static int btnStartMonitor = 2131230838;
        public static int btnTestQuizOverlay = 2131230839;
        public static int btnUnlock15Min = 2131230840;
        public static int btnUnlockToday = 2131230841;
        public static int btnVerifyPin = 2131230842;
        public static int btnWizardDone = 2131230843;
        public static int cardFeedbackPopup = 2131230848;
        public static int etDailyCapMinutes = 2131230927;
        public static int etParentPin = 2131230928;
        public static int etPinInput = 2131230929;
        public static int etRewardMinutes = 2131230930;
        public static int etSessionMinutes = 2131230931;
        public static int layoutChildrenButtons = 2131230985;
        public static int layoutCooldownContainer = 2131230986;
        public static int layoutFeedbackPopup = 2131230987;
        public static int layoutLockedContainer = 2131230988;
        public static int layoutParentSettings = 2131230989;
        public static int layoutParentUnlockArea = 2131230990;
        public static int layoutPinGate = 2131230991;
        public static int layoutQuizContainer = 2131230992;
        public static int rbAge46 = 2131231118;
        public static int rbAge79 = 2131231119;
        public static int rgAgeBand = 2131231123;
        public static int swMonitorAll = 2131231191;
        public static int swReadAloud = 2131231192;
        public static int swVoiceEnabled = 2131231193;
        public static int tvAppHeader = 2131231243;
        public static int tvBindCodeBig = 2131231244;
        public static int tvBindStatus = 2131231245;
        public static int tvCooldownTimer = 2131231246;
        public static int tvDeepModeGuide = 2131231247;
        public static int tvDeepModeStatus = 2131231248;
        public static int tvEmergencyInfo = 2131231249;
        public static int tvFeedbackDetail = 2131231250;
        public static int tvFeedbackPraise = 2131231251;
        public static int tvFeedbackStem = 2131231252;
        public static int tvFeedbackTitle = 2131231253;
        public static int tvHeroMetric = 2131231254;
        public static int tvLockedMessage = 2131231255;
        public static int tvPinPrompt = 2131231256;
        public static int tvServiceBadge = 2131231257;
        public static int tvStatusFooter = 2131231258;
        public static int tvStatusSummary = 2131231259;
        public static int tvStem = 2131231260;
        public static int tvTitle = 2131231261;
        public static int tvToggleParentUnlock = 2131231262;
        public static int tvVoiceHint = 2131231263;
        public static int tvWizardHint = 2131231264;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_bind = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_parent = 2131427358;
        public static int activity_wizard = 2131427359;
        public static int overlay_quiz = 2131427435;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_service_description = 2131689499;
        public static int accessibility_service_label = 2131689500;
        public static int app_name = 2131689502;
        public static int privacy_notice_child = 2131689634;
        public static int quiz_correct_title = 2131689635;
        public static int quiz_daily_cap_reached = 2131689636;
        public static int quiz_locked_remote = 2131689637;
        public static int quiz_next_question = 2131689638;
        public static int quiz_unlock_continue = 2131689639;
        public static int quiz_wrong_title = 2131689640;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Elnotra = 2131755553;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 2131886080;
        public static int device_admin_policies = 2131886081;
    }
}
