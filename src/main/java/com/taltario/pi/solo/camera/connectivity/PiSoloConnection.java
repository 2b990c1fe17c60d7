/*
 * Manages one TCP connection to a camera at a fixed host and port, opened through the AndroidAsync
 * default AsyncServer. connect opens the socket, sends a device-specific token and arms a
 * 10-second timeout. When the camera echoes the token, sendHandshake replies "ACK", and only a
 * successful write of that reply cancels the timeout and reports onConnected. After that, each
 * incoming buffer is split on ':' and turned into a CameraEvent for every listener, and every
 * message that parses without throwing ends with onHeartbeat. An error close schedules a reconnect
 * through the Handler that connect stores, and disconnect and the timeout use that Handler too.
 */
package com.taltario.pi.solo.camera.connectivity;

import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;

import java.net.InetSocketAddress;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one socket to host:port, runs a token handshake, and turns incoming "command:value" text
 * into CameraEvent callbacks. Listeners sit in a thread-safe set, so adding the same listener twice keeps
 * one entry, and the order of calls is not defined.
 */
public class PiSoloConnection implements DataCallback {
    private static final String TAG = PiSoloConnection.class.getName();
    private String host;
    private int port;
    private String token;
    private Handler handler;
    /**
     * Becomes true only when the camera echoes the token. It is reset by a new connect attempt, by
     * disconnect and by a wrong-token reply. handshakeTimeout and connect both read it.
     */
    private boolean handshakeDone;
    private AsyncSocket socket;
    private Set<ConnectionListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Set only when connect starts a new attempt, so it stays null until then. disconnect cancels
     * it.
     */
    private com.koushikdutta.async.future.Cancellable connectFuture;

    public PiSoloConnection(String host, int port) {
        this.host = host;
        this.port = port;
        // Built once per instance. For example, manufacturer "acme" with model "X1" gives
        // "socket_001_Acme-X1". It holds no ':' so the camera's echo splits into a single part in
        // onDataAvailable.
        token = "socket_001_" + buildDeviceName();
    }

    /**
     * Only the first character changes. "pixel 3" gives "Pixel 3", "Pixel" is returned as is, and
     * null or "" gives "".
     */
    private String capitalize(final String line) {
        String returnString = "";
        if (line != null && line.length() != 0) {
            char first = line.charAt(0);
            if (Character.isUpperCase(first)) {
                returnString = line;
            } else {
                returnString = Character.toUpperCase(first) + line.substring(1);
            }
        }

        return returnString;
    }

    /**
     * Calls disconnect first, which closes the socket, removes the pending timeout and notifies
     * listeners. It then posts a connect with a null listener, so the listeners already in the set
     * are reused. It needs handler to have been stored by an earlier connect.
     */
    private void scheduleReconnect(int msec) {
        Log.d(TAG, "reconnect after: " + msec + "ms");
        disconnect();
        handler.postDelayed(() -> connect(handler, null), msec);
    }

    private void notifyDisconnected() {
        for (ConnectionListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    private String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer "Acme" with model "Acme X1" gives "Acme X1",
        // while manufacturer "acme" with the same model gives "Acme-Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "-" + model;
        }
    }

    /**
     * Writes "ACK" to the camera and only logs the outcome. It does nothing when there is no
     * socket.
     */
    private void sendAck() {
        if (socket != null) {
            Util.writeAll(socket, "ACK".getBytes(), error -> {
                if (error != null) {
                    Log.e(TAG, "Send event ACK: ", error);
                } else {
                    Log.v(TAG, "Send event ACK success");
                }
            });
        }
    }

    /**
     * The listener is added before the branch, so it is kept even when no new connection is made.
     * When a handshaken connection exists, listeners get onConnected right away. While a handshake is
     * pending, the listener waits for it. Otherwise the handler is stored for later timeouts and reconnects.
     */
    public void connect(@NonNull final Handler handler, @Nullable ConnectionListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
        // Every listener in the set gets onConnected here, not only the one just added.
        if (socket != null && socket.isOpen() && handshakeDone) {
            for (ConnectionListener cl : listeners) {
                cl.onConnected();
            }
        } else if (socket != null && socket.isOpen()) {
            Log.d(TAG, "Handshake pending, waiting for it to finish");
        } else {
            Log.d(TAG, "Connecting socket server at host: " + host + " port: " + port);
            // Stored only when a new attempt starts. The timeout, scheduleReconnect and disconnect
            // all rely on this handler.
            this.handler = handler;
            handshakeDone = false;
            connectFuture = AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port),
                                      (connectError, socket) -> {
                                          if (connectError != null) {
                                              notifyDisconnected();
                                          }
                                          if (socket != null) {
                                              this.socket = socket;
                                              // Registers this object so incoming data reaches
                                              // onDataAvailable(DataEmitter, ByteBufferList) below.
                                              socket.setDataCallback(this);
                                              // A peer end only notifies listeners. It does not
                                              // clear socket or schedule a reconnect.
                                              socket.setEndCallback(endError -> {
                                                  if (endError != null) {
                                                      Log.e(TAG, "Socket end callback: ", endError);
                                                  } else {
                                                      Log.d(TAG, "Successfully end connection");
                                                  }
                                                  notifyDisconnected();
                                              });
                                              // Only a close with an error triggers a reconnect,
                                              // and that reconnect comes after 1000 ms. A clean
                                              // close just notifies listeners.
                                              socket.setClosedCallback(closeError -> {
                                                  if (closeError != null) {
                                                      Log.e(TAG, "Socket close callback: ", closeError);
                                                      // retry connection in 1 sec
                                                      notifyDisconnected();
                                                      scheduleReconnect(1000);
                                                  } else {
                                                      notifyDisconnected();
                                                      Log.d(TAG, "Successfully closed connection");
                                                  }
                                              });
                                              // On an open socket, listeners get onConnecting,
                                              // then the token is written and the timeout is
                                              // armed.
                                              if (socket.isOpen()) {
                                                  Log.d(TAG, "Socket status: opened");
                                                  for (ConnectionListener cl : listeners) {
                                                      cl.onConnecting();
                                                  }
                                                  // send the handshake token, then wait for the camera to echo it
                                                  Util.writeAll(
                                                      socket,
                                                      token.getBytes(),
                                                      handshakeError -> {
                                                          if (handshakeError != null) {
                                                              Log.e(TAG, "onCompleted: ", handshakeError);
                                                          } else {
                                                              Log.d(TAG, "Send handshaking string: " + token);
                                                          }
                                                          // Armed after the write completes, even if it
                                                          // failed. A token that never reached the camera
                                                          // therefore ends in onSocketOccupied 10 s later.
                                                          handler.postDelayed(handshakeTimeout, TimeUnit.SECONDS.toMillis(10));
                                                      }
                                                  );
                                              } else {
                                                  // Clearing socket makes isConnected false and lets
                                                  // the next connect start a new attempt.
                                                  this.socket = null;
                                                  Log.d(TAG, "handleConnectCompleted: socket status: closed");
                                                  for (ConnectionListener cl : listeners) {
                                                      cl.onConnectionFailed(new Exception("Socket closed"));
                                                  }
                                                  notifyDisconnected();
                                              }
                                          } else {
                                              // Connection is refused
                                              this.socket = null;
                                              // this.handler is never null here, because it was
                                              // assigned before connectSocket was called.
                                              this.handler.removeCallbacks(handshakeTimeout);
                                              Log.d(TAG, "handleConnectCompleted: socket status: refused");
                                              notifyDisconnected();
                                          }
                                      });
        }
    }

    /**
     * Fires 10 s after the token send. It acts only if no echo set handshakeDone: it reports
     * onSocketOccupied to every listener, then disconnects.
     */
    private Runnable handshakeTimeout = new Runnable() {
        @Override
        public void run() {
            // handshakeDone is set in the token-echo branch before the ACK write completes. So
            // once the echo has arrived, this check skips everything even if that ACK failed.
            if (!handshakeDone) {
                Log.d(TAG, "Pi SOLO is occupied by others");
                for (Iterator<ConnectionListener> iterator = listeners.iterator(); iterator .hasNext();) {
                    final ConnectionListener listener = iterator.next();
                    listener.onSocketOccupied();
                }
                disconnect();
            }
        }
    };

    @Override
    public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList bb) {
        // Decodes every byte now held in bb with the platform default charset and treats the
        // result as one message.
        String rawMessage = new String(bb.getAllByteArray());
        Log.v(TAG, "Received: " + rawMessage);

        try {
            // "82:PICTURE" splits into two parts. The token echo splits into one. split drops
            // trailing empty parts, so "82:" has one part and goes to the token checks.
            String[] message = rawMessage.split(":");
            if (2 == message.length) {
                // The ACK is sent before the command is parsed. A non-numeric first part is
                // therefore still acknowledged, then throws NumberFormatException into the catch
                // below, and onHeartbeat is skipped.
                sendAck();
                int command = Integer.valueOf(message[0]);
                switch (command) {
                    case 80:                    // COMMAND : STATUS [ SDCard STATUS ]
                        // toUpperCase uses the default locale. Values with no matching case are
                        // dropped without a log entry.
                        switch (message[1].toUpperCase()) {
                            case "INSERTED":    // [ SD_CARD_INSERTED ]
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.SD_CARD_INSERTED, null);
                                }
                                break;
                            case "REMOVED":     // [ SD_CARD_REMOVED  ]
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.SD_CARD_REMOVED, null);
                                }
                                break;
                        }
                        break;
                    case 81:                    // COMMAND : STATUS [ POWER_LEVEL ]
                        for (ConnectionListener listener : listeners) {
                            // The value is parsed for each listener; "81:75" sends 75. A
                            // non-numeric value throws before the first listener is called.
                            listener.onData(CameraEvent.POWER_LEVEL_CHANGED, Integer.valueOf(message[1]));
                        }
                        break;
                    case 82:                    // COMMAND : STATUS [ CAMERA STATUS ]
                        switch (message[1].toUpperCase()) {
                            case "PRESS":       // [ 快門鍵按下 ]
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.SHOTING_BUTTON_PRESSED, null);
                                }
                                break;
                            case "STANDBY":     // [ STANDBY ]
                            // Both spellings report the same standby event.
                            case "SYANDBY":     // [ STANDBY ]
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.CAMERA_STATUS_STANDBY, null);
                                }
                                break;
                            case "PICTURE":     // [ 拍照 ]
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.CAMERA_TAKE_PICTURE, null);
                                }
                                break;
                            case "RECORDING":   // [ 錄影 ]
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.CAMERA_RECORDING, null);
                                }
                                break;
                            case "STOP":        // [ 錄影停止 ]
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.CAMERA_STOP_RECORDING, null);
                                }
                                break;
                        }
                        break;
                    case 137:                    // COMMAND : STATUS [ BATTERY_TEMPERATURE ]
                        switch (message[1].toUpperCase()) {
                            case "TEMP_OFF":       // [ 電池溫度 - 二次警告 ]
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.BATTERY_TEMPERATURE_OVERHEAT, null);
                                }
                                break;
                            case "TEMP_OVER":     // [ 電池溫度 - 一次警告 ]
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.BATTERY_TEMPERATURE_WARNING, null);
                                }
                                break;
                            case "TEMP_NORMAL":     // [ 電池溫度 - 溫度解除 ]
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.BATTERY_TEMPERATURE_NORMAL, null);
                                }
                                break;
                        }
                        break;
                    // These stream states arrive under command 8889, although their enum entries
                    // carry code 0.
                    case 8889:                  // RTSP stream status
                        switch (message[1].toUpperCase()) {
                            case "TEARDOWN":
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.RTSP_STREAM_TEARDOWN, null);
                                }
                                break;
                            case "PLAY":
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.RTSP_STREAM_PLAY, null);
                                }
                                break;
                            case "STOP":
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.RTSP_STREAM_STOP, null);
                                }
                                break;
                            case "READY":
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.RTSP_STREAM_READY, null);
                                }
                                break;
                            case "START":
                                for (ConnectionListener listener : listeners) {
                                    listener.onData(CameraEvent.RTSP_STREAM_START, null);
                                }
                                break;
                        }
                        break;
                    // An unknown command is only logged, and listeners still get onHeartbeat
                    // below.
                    default:
                        Log.e(TAG, "onDataAvailable:", new Exception(" unhandled command found: " + command));
                        break;
                }
            } else if (1 == message.length && message[0].equalsIgnoreCase(token)) {
                Log.d(TAG, "Received handshaking string: " + message[0]);
                sendHandshake();
                handshakeDone = true;
            } else if (1 == message.length && message[0].contains(token) && message[0].length() > token.length()) {
                Exception e = new Exception("Wrong connection token acquired from camera, hand up connection: " + message[0]);
                Log.e(TAG, "Wrong connection token acquired: ", e);
                for (ConnectionListener l : listeners) {
                    l.onConnectionFailed(e);
                }
                notifyDisconnected();
                handshakeDone = false;
            } else {
                sendAck();
                Log.e(TAG, "unhandled message found: " + rawMessage);
                assert false : "unhandled message found: " + rawMessage;
            }
            // Reached after every branch above, including the wrong-token and unhandled ones, as
            // long as nothing threw.
            for (ConnectionListener listener : listeners) {
                listener.onHeartbeat();
            }
        } catch (Exception e) {
            Log.e(TAG, "onDataAvailable: ", e);
        }
    }

    /**
     * A listener added here gets no onConnected for a connection that already exists;
     * connect(handler, listener) gives that.
     */
    public void addListener(ConnectionListener l) {
        listeners.add(l);
    }

    public boolean isConnected() {
        // Open only while the socket itself is open; a peer close leaves the socket set.
        return socket != null && socket.isOpen();
    }

    /**
     * connectFuture must already be set, so connect() has to be called first. Listeners are
     * notified even when nothing was open. socket is cleared only when isOpen() returns true.
     */
    public void disconnect() {
        if (socket != null && socket.isOpen()) {
            socket.close();
            socket = null;
        }
        // connectFuture is null until connect has started an attempt, so calling this earlier
        // throws NullPointerException.
        if (!connectFuture.isCancelled()) {
            connectFuture.cancel();
        }
        handler.removeCallbacks(handshakeTimeout);
        // Reset so the next connect runs the full token handshake again.
        handshakeDone = false;
        notifyDisconnected();
        Log.d(TAG, "Socket closed");
    }

    public void removeListener(ConnectionListener l) {
        listeners.remove(l);
    }

    /**
     * Sends the same "ACK" bytes as sendAck. Only a successful send cancels the handshake timeout
     * and reports onConnected. After a failed send, the timeout stays armed.
     */
    public void sendHandshake() {
        // Does nothing when no socket is set, so onConnected is never reported in that case.
        if (socket != null) {
            Util.writeAll(socket, "ACK".getBytes(), sendError -> {
                if (sendError != null) {
                    Log.e(TAG, "send connect handshake: ", sendError);
                } else {
                    Log.v(TAG, "send connect handshake ACK success");
                    // notify connect
                    handler.removeCallbacks(handshakeTimeout);
                    for (ConnectionListener cl : listeners) {
                        cl.onConnected();
                    }
                    Log.d(TAG, "Pi SOLO is connected");
                }
            });
        }
    }

    /**
     * Each value pairs an event with the command number that produces it, so several events share
     * one code. The RTSP events carry 0.
     */
    public enum CameraEvent {
        SD_CARD_REMOVED(80),
        SD_CARD_INSERTED(80),
        POWER_LEVEL_CHANGED(81),
        CAMERA_STATUS_STANDBY(82),
        CAMERA_TAKE_PICTURE(82),
        CAMERA_RECORDING(82),
        CAMERA_STOP_RECORDING(82),
        SHOTING_BUTTON_PRESSED(82),
        RTSP_STREAM_START(0),
        RTSP_STREAM_STOP(0),
        RTSP_STREAM_READY(0),
        RTSP_STREAM_TEARDOWN(0),
        RTSP_STREAM_PLAY(0),
        BATTERY_TEMPERATURE_NORMAL(137),
        BATTERY_TEMPERATURE_WARNING(137),
        BATTERY_TEMPERATURE_OVERHEAT(137);

        final int code;

        CameraEvent(int code) {
            this.code = code;
        }
    }
}
