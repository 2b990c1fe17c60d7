// Stand-in for the Facebook SDK's start-up entry point (sdkInitialize, getCallbackRequestCodeOffset).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** sdkInitialize: nothing to set up, the stand-in Graph runs in this process. */
    public static void a(Context context) {
    }

    /** getCallbackRequestCodeOffset: the first request code the sign-in screens answer to. */
    public static int p() {
        return 0xface;
    }
}
