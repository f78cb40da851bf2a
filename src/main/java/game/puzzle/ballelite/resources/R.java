package game.puzzle.ballelite.resources;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f06003f;
        public static final int main_bundle = 0x7f060050;
        public static final int noti_title = 0x7f060051;
    }
    public static final class drawable {
        public static final int ic_stat_notify_msg = 0x7f02007e;
    }
    public static final class array {
        public static final int evening_noti = 0x7f0c0000;
        public static final int morning_noti = 0x7f0c0001;
        public static final int weekend_noti = 0x7f0c0002;
    }
}
