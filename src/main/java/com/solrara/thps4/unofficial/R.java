package com.solrara.thps4.unofficial;

public final class R {

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130968576;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130837504;

        public static int ic_launcher_foreground = 2130837505;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130903040;

        public static int update_url = 2130903041;
    }

    private R() {}
}
