/*
 * Builds camera endpoints from the server address held by ServerConfig, read fresh on each call:
 * an RTSP stream URL on port 8880 and a plain HTTP root URL.
 */
package com.taltario.pi.solo.camera.analytics;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Strings;
import com.taltario.net.http.ServerConfig;

import java.net.MalformedURLException;
import java.net.URL;

public class CameraUrls {
  private static String cameraIp;

  private static final String TAG = CameraUrls.class.getName();

  public static String getRtspUrl() {
    // Also stores the address in the static cameraIp field as a side effect.
    cameraIp = ServerConfig.getServerAddress();
    StringBuilder sb = new StringBuilder();
    sb.append("rtsp://");
    sb.append(cameraIp);
    sb.append(":8880/channel1");
    return sb.toString();
  }

  @Nullable
  public static URL getCameraUrl(Context context) {
    String cameraIpAddress = ServerConfig.getServerAddress();
    assert !Strings.isNullOrEmpty(cameraIpAddress) : "camera ip should not be empty string!!!";
    URL url = null;
    try {
      url = new URL("http", cameraIpAddress, "");
    } catch (MalformedURLException e) {
      Log.e(TAG, "getCameraURL: ", e);
    }
    return url;
  }
}
