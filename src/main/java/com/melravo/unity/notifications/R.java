package com.melravo.unity.notifications;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int collapsed_icon = 2131296348;
        public static final int collapsed_image = 2131296349;
        public static final int collapsed_text = 2131296350;
        public static final int collapsed_title = 2131296351;
        public static final int expanded_image = 2131296484;

        private id() {
        }
    }

    public static final class layout {
        public static final int push_collapsed = 2131492946;
        public static final int push_expanded = 2131492947;

        private layout() {
        }
    }
}
