package com.taltario.pi.solo.camera;

import android.content.Context;

/**
 * Holds the activity that was resumed last, so broadcast receivers can reach the screen in front.
 */
public class ActivityMgr {
    private static final ActivityMgr instance = new ActivityMgr();
    private Context context;

    public static ActivityMgr getInstanceOf() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
