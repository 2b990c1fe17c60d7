package com.taltario.pi.solo.camera.connectivity;

/**
 * Callbacks for connection lifecycle, camera data events and errors.
 */
public interface ConnectionListener {

    void onConnected();

    void onTimeout();

    void onStart();

    void onData(PiSoloConnection.CameraEvent event, Object data);

    void onError2(Exception e);

    void onDisconnected();

    void onStop();
}
