package com.torsaro.plugins.push_notifications;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int notification_color = 2131099736;
    }

    public static final class drawable {
        private drawable() {}

        public static int avatar = 2131230799;
        public static int ic_stat_notification = 2131230920;
        public static int push_call = 2131231011;
        public static int push_cmail = 2131231012;
    }

    public static final class raw {
        private raw() {}

        public static int message_in = 2131755024;
        public static int ring = 2131755025;
    }

    public static final class style {
        private style() {}

        public static int Theme_Transparent = 2131886396;
    }
}
