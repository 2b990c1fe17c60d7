// Stand-in for Crashlytics (crash reports go to a service that cannot be reached here): writes each crash to the device log, then hands it on.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    @Override
    protected void start(Context context) {
        Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e(TAG, "Crash in " + thread.getName() + " of " + context.getPackageName(), e);
            if (next != null) {
                next.uncaughtException(thread, e);
            }
        });
    }
}
