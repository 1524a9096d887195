package com.eldatec.gateway;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_gateway = 0x7f010000;
        public static int ic_notification = 0x7f010001;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int brand_name = 0x7f020001;
        private string() {}
    }

    public static final class style {
        public static int GatewayTheme = 0x7f030000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f040000;
        private xml() {}
    }
}
