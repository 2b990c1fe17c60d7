package com.taltario.net.http;

/**
 * Where the camera is: its address, set from the Wi-Fi Direct or Wi-Fi state, and the port of
 * its event socket.
 */
public class ServerConfig {
    private static volatile String serverAddress;
    private static volatile int port = 9000;

    public static String getServerAddress() {
        return serverAddress;
    }

    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    public static int getPort() {
        return port;
    }

    public static void setPort(int socketPort) {
        port = socketPort;
    }
}
