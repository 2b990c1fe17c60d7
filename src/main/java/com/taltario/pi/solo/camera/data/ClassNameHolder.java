package com.taltario.pi.solo.camera.data;

import com.google.common.base.Preconditions;

/**
 * Wrapper for the simple name of a class.
 */
public class ClassNameHolder {

    private String name;

    public ClassNameHolder(Class clazz) {
        // A null class fails here with NullPointerException, before the name is stored.
        this.name = Preconditions.checkNotNull(clazz).getSimpleName();
    }
}
