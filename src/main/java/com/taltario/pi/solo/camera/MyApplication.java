/*
 * Starts crash reporting, the Facebook SDK, preferences and analytics when the process starts,
 * then watches activity lifecycle callbacks to detect the app moving to the background. Five of
 * MyLifecycleHandler's callbacks feed goIntoBackgroundMonitor, which compares each step with
 * lastAcStatus, the last recorded step, to spot a pause followed by a save-state. When that
 * happens on a CameraConnectivityActivity whose socket is connected, the socket is disconnected.
 * Resumed activities are also handed to ActivityMgr.
 */
package com.taltario.pi.solo.camera;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.taltario.pi.solo.camera.analytics.AnalyticsLogger;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.util.AppInitializer;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {
    private static final String TAG = MyApplication.class.getName();
    private final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Starts at 1234 and is overwritten in onCreate with the Facebook SDK's callback request code
     * offset, so any read before onCreate sees 1234.
     */
    public static int FACEBOOK_RESULT_CODE = 1234;
    private enum ActivityLifeCycle {
        ON_CREATE,
        ON_RESUME,
        ON_PAUSE,
        ON_SAVE,
        ON_DESTROY,
    }

    /**
     * Only steps that are not judged as entering the background are stored, so after ON_PAUSE then
     * ON_SAVE this still reads ON_PAUSE.
     */
    private ActivityLifeCycle lastAcStatus = ActivityLifeCycle.ON_CREATE;

    private void goIntoBackgroundMonitor(Activity activity, ActivityLifeCycle status) {
        // check the status
        if (isAppEnteringBackground(status)) {
            // Disconnect applies only to CameraConnectivityActivity instances, and only when
            // isSocketConnected() returns true.
            if (activity instanceof CameraConnectivityActivity &&
                    CameraConnectivityActivity.isSocketConnected()) {
                ((CameraConnectivityActivity)activity).disconnectSocket();
                Log.d(TAG, "goIntoBackgroundMonitor: app is entering background, disconnect socket connection with device");
            }
        } else {
            // Skipped when the background is detected, so a second ON_SAVE straight after still
            // matches against ON_PAUSE and reaches the disconnect check again.
            lastAcStatus = status;
        }
    }

    /**
     * True only for ON_SAVE right after a recorded ON_PAUSE. For example, pause then save returns
     * true, but resume then save returns false and records ON_SAVE.
     */
    private boolean isAppEnteringBackground(ActivityLifeCycle status) {
        boolean rlt = false;

        switch (status) {
            case ON_SAVE:
                if (lastAcStatus == ActivityLifeCycle.ON_PAUSE)
                    rlt = true;
                break;

            case ON_CREATE:
            case ON_RESUME:
            case ON_PAUSE:
            case ON_DESTROY:
            default:
                break;
        }
        return rlt;
    }

    /**
     * The started and stopped callbacks only log; they never reach goIntoBackgroundMonitor, so
     * they leave lastAcStatus unchanged.
     */
    public class MyLifecycleHandler implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d(TAG, "onActivityCreated: " + activity.getClass().getSimpleName());
            goIntoBackgroundMonitor(activity, ActivityLifeCycle.ON_CREATE);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(TAG, "onActivityDestroyed: " + activity.getClass().getSimpleName());
            goIntoBackgroundMonitor(activity, ActivityLifeCycle.ON_DESTROY);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(TAG, "onActivityPaused: " + activity.getClass().getSimpleName());
            goIntoBackgroundMonitor(activity, ActivityLifeCycle.ON_PAUSE);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "onActivityResumed: " + activity.getClass().getSimpleName());
            // ActivityMgr receives each activity as it resumes, before the monitor records
            // ON_RESUME.
            ActivityMgr.getInstanceOf().setContext(activity);
            goIntoBackgroundMonitor(activity, ActivityLifeCycle.ON_RESUME);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.d(TAG, "onActivitySaveInstanceState: " + activity.getClass().getSimpleName());
            goIntoBackgroundMonitor(activity, ActivityLifeCycle.ON_SAVE);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Read after sdkInitialize, as the SDK requires initialization before reporting the
        // offset.
        FACEBOOK_RESULT_CODE = FacebookSdk.getCallbackRequestCodeOffset();

        AppEventsLogger.activateApp(this);

        // Registered once per process; from here on, callbacks fire for every activity of the app.
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());

        // Init Preferences
        new PreferencesHelper(this);

        Log.d(TAG, "JPEG_COMPRESS_RATIO: 86");
        // These getInstance() reads come after the PreferencesHelper construction above.
        Log.d(TAG, "BrowseTutorialConfirmed: " + PreferencesHelper.getInstance().isBrowseTutorialConfirmed());
        Log.d(TAG, "EnableFlurryAnalyticLogging: " + PreferencesHelper.getInstance().isFlurryAnalyticLogEnabled());


        AnalyticsLogger.init(getApplicationContext(), FLURRY_API_KEY);

        new AppInitializer(this);
    }
}
