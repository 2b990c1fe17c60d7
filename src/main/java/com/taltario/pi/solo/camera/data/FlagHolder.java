package com.taltario.pi.solo.camera.data;

/**
 * Wrapper holding a single boolean flag.
 */
public class FlagHolder {

    private boolean enabled;

    /**
     * The flag is fixed at construction, since there is no setter.
     */
    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
