package vendorapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's API server, which can't be had here. It listens on 127.0.0.1 at the port of
 * the setting wide3.api (the origin the app is pointed at) and answers .../acq, .../ping and .../update
 * from what it is sent and given: it keeps the uploads and pings it receives, and offers the version
 * and APK that offer() gives it.
 */
public class VendorApiStandIn implements AutoCloseable {
  /** The envelopes that /acq accepted. */
  public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
  /** The query parameters of each /ping. */
  public final List<Map<String, String>> pings = new CopyOnWriteArrayList<>();
  private volatile String offeredVersion;
  private volatile byte[] offeredApk;
  private final HttpServer server;

  public VendorApiStandIn() throws IOException {
    int port = URI.create(System.getProperty("wide3.api")).getPort();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /** What /update offers from now on: a version, and the APK that &download=1 sends. */
  public void offer(String version, byte[] apk) {
    offeredVersion = version;
    offeredApk = apk;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) for (String pair : rawQuery.split("&")) {
      String[] parts = pair.split("=", 2);
      query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    int status = 404;
    byte[] body = new byte[0];
    if (path.endsWith("/acq") && "POST".equals(exchange.getRequestMethod())) {
      status = 400;
      try {
        JSONObject envelope = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!envelope.optString("license_id").isEmpty() && !envelope.optString("installation_id").isEmpty() && envelope.has("data")) {
          uploads.add(envelope);
          status = 200;
        }
      } catch (JSONException e) {
        // A body that is not JSON stays a 400.
      }
    } else if (path.endsWith("/ping")) {
      pings.add(query);
      status = 200;
    } else if (path.endsWith("/update")) {
      String version = offeredVersion;
      String current = query.get("version");
      status = 204;
      if (version != null && current != null && ModuleDescriptor.Version.parse(version).compareTo(ModuleDescriptor.Version.parse(current)) > 0) {
        status = 200;
        body = query.containsKey("download") ? offeredApk : ("{\"latest_version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
      }
    }
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
