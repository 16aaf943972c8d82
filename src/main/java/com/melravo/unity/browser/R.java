package com.melravo.unity.browser;

public final class R {
    private R() {}

    public static final class layout {
        public static final int dialog_browser = 2131492930;

        private layout() {}
    }

    public static final class style {
        public static final int FullScreenTheme = 2131755359;
        public static final int Transparent = 2131755481;

        private style() {}
    }

    public static final class id {
        public static final int relativeLayoutRootBrowserDialog = 2131296531;
        public static final int imageViewCloseBrowserDialog = 2131296499;
        public static final int webViewBrowserDialog = 2131296601;

        private id() {}
    }

    public static final class string {
        public static final int imageContentDescription = 2131689579;
        public static final int app_name = 2131689506;

        private string() {}
    }

    public static final class xml {
        public static final int network_security_config = 2131886081;

        private xml() {}
    }
}
