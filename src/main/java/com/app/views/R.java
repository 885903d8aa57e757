package com.app.views;

public final class R {

    public static final class attr {
        public static final int cpb_default_progress_color = 2130968901;
        public static final int cpb_download_progress_color = 2130968902;
        public static final int cpb_height = 2130968903;
        public static final int cpb_width = 2130968904;
        public static final int statue = 2130969682;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int icon_download_finish = 2131230903;
        public static final int icon_download_finish1 = 2131230904;
        public static final int icon_download_instal1l = 2131230905;
        public static final int icon_download_install = 2131230906;
        public static final int icon_download_normal = 2131230907;
        public static final int icon_download_normal1 = 2131230908;
        public static final int icon_download_pause = 2131230909;
        public static final int icon_download_start = 2131230910;
        public static final int icon_download_update = 2131230911;
        public static final int icon_download_update2 = 2131230912;
        public static final int icon_loading_01 = 2131230916;
        public static final int icon_loading_02 = 2131230917;
        public static final int icon_loading_03 = 2131230918;
        public static final int icon_loading_04 = 2131230919;
        public static final int loading = 2131230953;

        private drawable() {
        }
    }

    public static final class styleable {
        public static final int CircleProgressBar_cpb_default_progress_color = 0;
        public static final int CircleProgressBar_cpb_download_progress_color = 1;
        public static final int CircleProgressBar_cpb_height = 2;
        public static final int CircleProgressBar_cpb_width = 3;
        public static final int CircleProgressBar_statue = 4;
        public static final int[] CircleProgressBar = {R.attr.cpb_default_progress_color, R.attr.cpb_download_progress_color, R.attr.cpb_height, R.attr.cpb_width, R.attr.statue};

        private styleable() {
        }
    }

    private R() {
    }
}
