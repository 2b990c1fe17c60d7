// Stand-in for Flurry's FlurryAgent (analytics service not reachable here): events go to the device log under this tag.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    public static final String TAG = "FlurryAgent";

    private static String apiKey;

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId + " key=" + apiKey);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters + " key=" + apiKey);
    }

    public static class Builder {
        private boolean logEnabled = true;
        private boolean captureUncaughtExceptions;
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            captureUncaughtExceptions = capture;
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String key) {
            apiKey = key;
            if (logEnabled) {
                // Only logged here; the real agent installs a handler that reports uncaught
                // exceptions when capture is on.
                Log.d(TAG, "session started, capture uncaught exceptions: " + captureUncaughtExceptions);
            }
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }
}
