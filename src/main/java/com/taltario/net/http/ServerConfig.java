package com.taltario.net.http;

/**
 * Where the camera is: its address, set from the network state once connected, and the port of its
 * event socket, a setting (system property "camera.socket.port"; the code names none).
 */
public class ServerConfig {
    private static volatile String serverAddress;

    public static String getServerAddress() {
        return serverAddress;
    }

    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    public static int getPort() {
        return Integer.getInteger("camera.socket.port", 0);
    }
}
