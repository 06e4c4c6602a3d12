package com.live.cloud.weather.widget.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * GET requests over one connection at a time; every failure is an IOException.
 */
public class HttpUtility {

  private static HttpURLConnection httpConn;

  public static HttpURLConnection sendGetRequest(String requestURL) throws IOException {
    httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
    httpConn.setRequestMethod("GET");
    return httpConn;
  }

  /**
   * An error status throws from getInputStream, like a refused connection.
   */
  public static String[] readMultipleLinesRespone() throws IOException {
    List<String> response = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            httpConn.getInputStream(), "UTF-8"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        response.add(line);
      }
    }
    return response.toArray(new String[0]);
  }

  public static void disconnect() {
    if (httpConn != null) {
      httpConn.disconnect();
    }
  }
}
