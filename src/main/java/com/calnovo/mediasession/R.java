package com.calnovo.mediasession;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_baseline_forward_30_24 = 2131165299;
        public static int ic_baseline_pause_24 = 2131165300;
        public static int ic_baseline_play_arrow_24 = 2131165301;
        public static int ic_baseline_replay_30_24 = 2131165302;
        public static int ic_baseline_skip_next_24 = 2131165303;
        public static int ic_baseline_skip_previous_24 = 2131165304;
        public static int ic_baseline_stop_24 = 2131165305;
        public static int ic_baseline_volume_up_24 = 2131165306;

        private drawable() {
        }
    }
}
