// Stand-in for the Facebook SDK's start-up entry point (sdkInitialize, getCallbackRequestCodeOffset).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** Nothing to set up, the stand-in Graph runs in this process. */
    public static void sdkInitialize(Context context) {
    }

    /** The first request code the sign-in screens answer to. */
    public static int getCallbackRequestCodeOffset() {
        return 0xface;
    }
}
