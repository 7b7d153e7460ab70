package com.sun.subtitleoverlay;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int google_g_logo = 2130968576;
        public static int ic_subtitle = 2130968583;
        public static int ic_subtitle_brand = 2130968584;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131230721;
        public static int netflix_speed_helper_description = 2131230729;
        public static int netflix_speed_helper_name = 2131230730;
        public static int overlay_service_description = 2131230731;
    }

    public static final class style {
        private style() {}

        public static int Theme_SubtitleOverlay = 2131296261;
        public static int Theme_SubtitleOverlay_RestoreControls = 2131296262;
    }

    public static final class xml {
        private xml() {}

        public static int netflix_speed_helper = 2131427328;
    }
}
