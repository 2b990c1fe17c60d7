package com.taltario.pi.solo.camera.data;

/**
 * Subclass of ClassNameHolder that adds no further data.
 */
public class ClassNameHolderSubclass extends ClassNameHolder implements RemoteItemAddedEvent {

    public ClassNameHolderSubclass(Class clazz) {
        // A null class is rejected by the superclass check with NullPointerException.
        super(clazz);
    }
}
