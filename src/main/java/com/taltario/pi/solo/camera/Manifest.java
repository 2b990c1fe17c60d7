/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.taltario.pi.solo.camera;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.taltario.pi.solo.camera.permission.C2D_MESSAGE";
    }
}
