/*
 * Pairs an enabled flag and an optional callback with the class's simple name held by the
 * superclass; fields are set only at construction.
 */
package com.taltario.pi.solo.camera.data;

import com.taltario.camera.Callback;

/**
 * Wrapper for an enabled flag together with an optional camera API callback.
 */
public class CallbackHolder extends ClassNameHolder {

    private boolean enabled;
    private Callback callback;

    public CallbackHolder(Class clazz, boolean enabled) {
        // Leaves the callback null, so getCallback returns null.
        this(clazz, enabled, null);
    }

    public CallbackHolder(Class clazz, boolean enabled, Callback callback) {
        super(clazz);
        this.enabled = enabled;
        this.callback = callback;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Callback getCallback() {
        return callback;
    }
}
