package com.belvaren.social;

public final class R {
    public static final class attr {
    }

    public static final class string {
        public static int hint_recovery_sending = 0x7f020000;
    }
}
