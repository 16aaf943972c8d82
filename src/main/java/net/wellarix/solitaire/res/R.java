package net.wellarix.solitaire.res;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int icon_notification = 2131230873;
    }


    public static final class xml {
        private xml() {
        }

        public static final int network_security_config = 2131886081;
    }
}
