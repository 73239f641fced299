package ir.pelnenex.taxi;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int app_name = 2131558405;
    }

    public static final class drawable {
        private drawable() { }

        public static int pelnenex_logo_splash = 2131099742;
        public static int ic_driver_app = 2131099686;
        public static int cargo_pickup_2d = 2131099650;
        public static int cargo_pickup_3d = 2131099651;
        public static int driver_car_white = 2131099672;
        public static int ic_car_driver = 2131099681;
        public static int ic_cargo_customer = 2131099682;
        public static int ic_cargo_driver = 2131099683;
        public static int ic_cargo_marker = 2131099684;
        public static int ic_dot_me = 2131099685;
        public static int ic_launcher_background = 2131099687;
        public static int ic_launcher_foreground = 2131099688;
        public static int ic_passenger_app = 2131099693;
        public static int ic_pin_dest = 2131099694;
        public static int ic_pin_origin = 2131099695;
        public static int ic_splash_icon = 2131099696;
        public static int passenger_login_skyline = 2131099739;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class color {
        private color() { }

        public static int black = 2130968578;
        public static int brand_primary = 2130968579;
        public static int brand_primary_dark = 2130968580;
        public static int brand_splash_bg = 2130968581;
        public static int purple_200 = 2130968602;
        public static int purple_500 = 2130968603;
        public static int purple_700 = 2130968604;
        public static int pelnenex_splash_bg = 2130968605;
        public static int teal_200 = 2130968606;
        public static int teal_700 = 2130968607;
        public static int white = 2130968610;
    }

    public static final class raw {
        private raw() { }

        public static int trip_offer_ring = 2131492865;
    }

    public static final class xml {
        private xml() { }

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int network_security_config = 2131755010;
        public static int registration_camera_paths = 2131755011;
    }

    public static final class font {
        private font() { }

        public static int vazirmatn_bold = 2131165184;
        public static int vazirmatn_medium = 2131165185;
        public static int vazirmatn_regular = 2131165186;
    }

    public static final class style {
        private style() { }

        public static int Theme_Pelnenex = 2131623945;
    }
}
