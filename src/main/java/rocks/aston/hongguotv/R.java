package rocks.aston.hongguotv;

public final class R {

    private R() {
    }

    public static final class style {
        public static int AppThemeBase = 2131361793;

        public static int AppTheme = 2131361792;

        private style() {
        }
    }

    public static final class animator {
        public static int startup_rotation = 2130771968;

        private animator() {
        }
    }

    public static final class xml {
        public static int recommended_app_paths = 2131492864;

        private xml() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131034118;

        public static int ic_launcher_round = 2131034119;

        public static int ic_stat_core = 2131034120;

        public static int startup_loading = 2131034134;

        public static int startup_mark = 2131034135;

        public static int tv_banner = 2131034136;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;

        public static int notification_running = 2131296274;

        public static int notification_title = 2131296275;

        private string() {
        }
    }
}
