package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the weather service (api.accuweather.com) and the IP-location service
 * (www.geoplugin.net), which these machines cannot reach. The app is given it as its HTTP and HTTPS
 * proxy (pom.xml): it answers a proxied GET, and takes a CONNECT tunnel's TLS itself with the key
 * store that the build makes. Answers are computed from a small table of places.
 */
public class WeatherStub {

  // Key, name, latitude, longitude, condition, WeatherIcon, RealFeel in Celsius, caller address
  static final Object[][] PLACES = {
      {"1001", "London", 51.51, -0.13, "Light rain", 12, 9.5, "127."},
      {"1002", "Cairo", 30.04, 31.24, "Sunny", 1, 31.0, "41."},
      {"1003", "Oslo", 59.91, 10.75, "Snow", 22, -4.5, "84."},
      {"1004", "Tokyo", 35.68, 139.69, "Mostly cloudy", 6, 17.2, "126."}};

  private static ServerSocket server;

  /** Listens on the proxy port that the app is given, once. */
  public static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    server = new ServerSocket(Integer.getInteger("http.proxyPort"), 50,
        InetAddress.getLoopbackAddress());
    ServerSocket listening = server;
    Thread thread = new Thread(() -> {
      // The app sends one request at a time
      while (!listening.isClosed()) {
        try {
          serve(listening.accept());
        } catch (IOException stopped) {
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  public static synchronized void stop() throws IOException {
    server.close();
    server = null;
  }

  static void serve(Socket socket) {
    try (socket) {
      Socket s = socket;
      String[] request = readRequest(s);
      if (request[0].equals("CONNECT")) {
        s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
        SSLSocket tls = (SSLSocket) SSLContext.getDefault().getSocketFactory()
            .createSocket(s, request[1].split(":")[0], s.getPort(), true);
        tls.setUseClientMode(false);
        s = tls;
        request = readRequest(s);
      }
      String answer = answer(request[1], socket.getInetAddress().getHostAddress());
      byte[] body = (answer == null ? "{}" : answer).getBytes(UTF_8);
      OutputStream out = s.getOutputStream();
      out.write(("HTTP/1.1 " + (answer == null ? "404 Not Found" : "200 OK") + "\r\nContent-Length: "
          + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
      out.write(body);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** The request line's words; the headers are read past. */
  static String[] readRequest(Socket s) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
    String[] line = in.readLine().split(" ");
    while (!in.readLine().isEmpty()) {
    }
    return line;
  }

  /** The body for a request target and the caller's address; null for none. */
  static String answer(String target, String caller) {
    Matcher m = Pattern.compile("geoposition/search\\.json\\?.*q=([^&]*)").matcher(target);
    if (m.find()) {
      String[] latLng = URLDecoder.decode(m.group(1), UTF_8).split(",");
      double lat = Double.parseDouble(latLng[0]);
      double lng = Double.parseDouble(latLng[1]);
      Object[] nearest = Arrays.stream(PLACES).min(Comparator.comparingDouble(
          place -> Math.hypot((double) place[2] - lat, (double) place[3] - lng))).get();
      return "{\"Key\":\"" + nearest[0] + "\"}";
    }
    m = Pattern.compile("currentconditions/v1/(\\w+)\\.json").matcher(target);
    boolean conditions = m.find();
    for (Object[] place : PLACES) {
      if (conditions && place[0].equals(m.group(1))) {
        double c = (double) place[6];
        return String.format(Locale.ROOT, "[{\"WeatherText\":\"%s\",\"WeatherIcon\":%d,"
            + "\"RealFeelTemperature\":{\"Metric\":{\"Value\":%.1f,\"Unit\":\"C\"},"
            + "\"Imperial\":{\"Value\":%.1f,\"Unit\":\"F\"}}}]", place[4], place[5], c, c * 9 / 5 + 32);
      }
      if (target.contains("/json.gp") && caller.startsWith((String) place[7])) {
        return "{\"geoplugin_latitude\":\"" + place[2] + "\",\"geoplugin_longitude\":\""
            + place[3] + "\"}";
      }
    }
    return null;
  }
}
