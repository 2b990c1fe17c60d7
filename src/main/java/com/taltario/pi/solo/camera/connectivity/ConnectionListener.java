/*
 * Callback contract for camera connection lifecycle events, socket contention, heartbeats and
 * incoming data tagged by event.
 */
package com.taltario.pi.solo.camera.connectivity;

public interface ConnectionListener {

    void onConnected();

    void onSocketOccupied();

    void onConnecting();

    void onData(PiSoloConnection.CameraEvent event, Object data);

    void onConnectionFailed(Exception e);

    void onDisconnected();

    void onHeartbeat();
}
