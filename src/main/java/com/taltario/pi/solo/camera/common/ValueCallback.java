package com.taltario.pi.solo.camera.common;

/**
 * Generic interface for callback invocations.
 */
public interface ValueCallback<T> {

    /**
     * Called with the delivered value; nothing is returned to the caller.
     */
    void setPresenter(T value);
}
