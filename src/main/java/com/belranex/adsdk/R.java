package com.belranex.adsdk;

/** @noinspection all*/
public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131099703;
        public static final int purple_200 = 2131100277;
        public static final int purple_500 = 2131100278;
        public static final int purple_700 = 2131100279;
        public static final int teal_200 = 2131100307;
        public static final int teal_700 = 2131100308;
        public static final int white = 2131100328;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background_ad = 2131230878;
        public static final int ic_launcher_foreground_ad = 2131230879;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_cancel_ad = 2131623944;
        public static final int ic_launcher_ad = 2131623947;
        public static final int ic_launcher_round_ad = 2131623948;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820583;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_ADSDK = 2131886619;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
