/*
 * Serializable holder of pan, tilt, roll and zoom exchanged with IveNativeSdk.
 */
package com.taltario.ive.sdk;

import java.io.Serializable;

public final class IVEPosition implements Serializable {
    public float pan;
    public float tilt;
    public float roll;
    public float zoom;
}
