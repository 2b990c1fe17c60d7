package com.bramero.sdk;

public final class R {

    /**
     * 字串常數
     */
    public static final class string {
        public static final int app_name = 2131689551;
    }
}
