package com.taltario.pi.solo.camera;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Knows the activity in the foreground: the application hands it each resumed one. Held weakly,
 * so a finished activity can go; getContext is null then.
 */
public class ActivityMgr {
    private static final ActivityMgr INSTANCE = new ActivityMgr();

    private WeakReference<Activity> current = new WeakReference<>(null);

    public static ActivityMgr getInstanceOf() {
        return INSTANCE;
    }

    public void setContext(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public Context getContext() {
        return current.get();
    }
}
