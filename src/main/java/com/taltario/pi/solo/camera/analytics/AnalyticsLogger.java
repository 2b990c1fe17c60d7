/*
 * Sends app events to both Flurry and Firebase Analytics through static methods, gated by a flag
 * read once from preferences. init must run first: until it does, or when the preference is off,
 * every logging call returns at once and nothing is sent. When enabled, init starts the Flurry
 * agent and keeps a Firebase instance that the log methods share.
 */
package com.taltario.pi.solo.camera.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltario.pi.solo.camera.common.PreferencesHelper;

import java.util.Iterator;
import java.util.Map;

public class AnalyticsLogger {
  public static final String TAG = AnalyticsLogger.class.getName();

  private static FirebaseAnalytics firebaseAnalytics = null;
  private static boolean enabled = false;

  public static void init(Context context, String key) {
    // The flag is read only here, so a later preference change takes effect only on the next init
    // call.
    enabled = PreferencesHelper.getInstance().isFlurryAnalyticLogEnabled();
    if (enabled) {
      new FlurryAgent.Builder().withLogEnabled(false).withCaptureUncaughtExceptions(true).withListener(() -> {
      }).build(context, key);
      firebaseAnalytics = FirebaseAnalytics.getInstance(context);
      Log.d(TAG, "ALog enabled.");
    } else {
      Log.d(TAG, "ALog disabled.");
    }
  }

 public static void logEvent(String event) {
    if (!enabled) {
      return;
    }
    FlurryAgent.logEvent(event);
    if (firebaseAnalytics != null) {
      firebaseAnalytics.logEvent(event, new Bundle());
    }
  }

 public static void logEventWithParams(String event, Map<String, String> paramsMap) {
    if (!enabled) {
      return;
    }
    FlurryAgent.logEvent(event, paramsMap);
    if (firebaseAnalytics != null) {
      Bundle params = new Bundle();
      // Each map entry becomes a string extra in the Bundle; paramsMap must not be null once
      // logging is enabled.
      Iterator it = paramsMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry pair = (Map.Entry) it.next();
        params.putString((String) pair.getKey(), (String) pair.getValue());
      }
      firebaseAnalytics.logEvent(event, params);
    }
  }

 public static void logEvent(String event, Map<String, String> paramsMap) {
    logEventWithParams(event, paramsMap);
  }
}
