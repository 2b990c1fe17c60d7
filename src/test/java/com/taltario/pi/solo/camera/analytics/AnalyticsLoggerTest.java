/*
 * Toggles the stored analytics setting and counts Android log lines under the Flurry and Firebase
 * tags to see whether logged events went out.
 */
package com.taltario.pi.solo.camera.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import com.google.common.collect.ImmutableMap;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Analytics events reach Flurry and Firebase only while the user allows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsLoggerTest {
    private static int sent() {
        return ShadowLog.getLogsForTag("FlurryAgent").size() + ShadowLog.getLogsForTag("FirebaseAnalytics").size();
    }

    @Test
    public void eventsGoOutOnlyWhileAllowed() {
        Context context = RuntimeEnvironment.getApplication();
        new PreferencesHelper(context).setFlurryAnalyticLogEnabled(false);
        AnalyticsLogger.init(context, "key");
        AnalyticsLogger.logEvent("SHARE_PHOTO");
        AnalyticsLogger.logEventWithParams("SHARE_VIDEO", ImmutableMap.of("to", "app"));
        // With sending disabled, neither init nor the two events may log under either tag; the
        // logs are not cleared before this check.
        assertEquals(0, sent());

        PreferencesHelper.getInstance().setFlurryAnalyticLogEnabled(true);
        AnalyticsLogger.init(context, "key");
        // Cleared after the second init so any lines init writes are not counted, leaving only
        // those of the two events.
        ShadowLog.clear();
        AnalyticsLogger.logEvent("SHARE_PHOTO");
        AnalyticsLogger.logEventWithParams("SHARE_VIDEO", ImmutableMap.of("to", "app"));
        // Two events counted across both tags are expected to give four lines.
        assertEquals(4, sent());
    }
}
