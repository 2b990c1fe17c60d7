// Stand-in for the Facebook SDK's start-up entry point (sdkInitialize, getCallbackRequestCodeOffset).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    /** sdkInitialize: remembers the application context. */
    public static void a(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** getCallbackRequestCodeOffset: the first request code the sign-in screens answer to. */
    public static int p() {
        return 0xface;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
