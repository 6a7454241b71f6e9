package lantern.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_accent = 0x7f030002;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f050003;
        public static int icon = 0x7f05005b;
        public static int logo = 0x7f05005c;
        public static int nav_home = 0x7f05005d;
        public static int nav_live = 0x7f05005e;
        public static int nav_lock = 0x7f05005f;
        public static int nav_movies = 0x7f050060;
        public static int nav_search = 0x7f050061;
        public static int nav_series = 0x7f050062;
        public static int nav_settings = 0x7f050063;
        public static int nav_unlock = 0x7f050064;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_Lantern = 0x7f0c002d;
    }
}
