package com.taltario.pi.solo.camera.data;

/**
 * What the album subscribes to: the camera has a new file. Posted as ClassNameHolderSubclass.
 */
public interface RemoteItemAddedEvent {
}
