/*
 * Declares a single no-argument refresh callback for implementers to provide.
 */
package com.taltario.pi.solo.camera.common;

public interface Refreshable {

    void refresh();
}
