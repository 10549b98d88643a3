package im.ipstream.player;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_banner = 0x7f0800aa;
        public static int ic_launcher = 0x7f0800b1;
        public static int ic_launcher_round = 0x7f0800b2;
        public static int splash = 0x7f0800c1;
        public static int splash_screen = 0x7f0800c2;
        
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_banner = 0x7f0e0000;
        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
        
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int title_activity_main = 0x7f11005d;
        public static int custom_url_scheme = 0x7f110024;
        public static int package_name = 0x7f11005a;
        
        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f06003f;
        
        private color() {}
    }

    public static final class raw {
        public static int dst_root_x3 = 0x7f100000;
        public static int isrg_root_x1 = 0x7f100001;
        
        private raw() {}
    }

    public static final class xml {
        public static int config = 0x7f140000;
        public static int file_paths = 0x7f140001;
        public static int network_security_config = 0x7f140002;
        
        private xml() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        
        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f120005;
        public static int AppTheme_NoActionBar = 0x7f120006;
        public static int AppTheme_NoActionBarLaunch = 0x7f120007;
        
        private style() {}
    }
}
