package de.daltalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the measurement and config server, which can't be had here. It listens on this
 * machine only. /appcfg.php answers with the config in its JSON file (read again at each request),
 * 304 when the request's library.configVersion is already that config's, and 404 when the file is
 * missing or not JSON. /tx.io decodes the form field ae (URL-encoded Base64 of gzip JSON), prints
 * each event and answers {"status": [...]} with codes worked out from the request.
 * The library is pointed at it with -Ddaltalix.server=http://127.0.0.1:PORT.
 * Run: java -cp ANDROID_ALL_JAR stubs/de/daltalix/stubs/MeasurementServer.java [port] [config file]
 */
public final class MeasurementServer {

    /**
     * Every decoded event request, in the order received.
     */
    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final HttpServer server;
    private final File configFile;

    public MeasurementServer(int port, File configFile) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/appcfg.php", this::answerConfig);
        server.createContext("/tx.io", this::answerEvents);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject servedConfig() {
        try {
            return new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String versionOf(JSONObject config) {
        return config.optJSONObject("configuration").optString("configVersion");
    }

    private void answerConfig(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        JSONObject config = servedConfig();
        if (config == null) {
            answer(exchange, 404, "");
            return;
        }
        JSONObject library = parse(body).optJSONObject("library");
        if (library != null && versionOf(config).equals(library.optString("configVersion"))) {
            answer(exchange, 304, null);
        } else {
            answer(exchange, 200, config.toString());
        }
    }

    private void answerEvents(HttpExchange exchange) throws IOException {
        JSONArray status = new JSONArray();
        String ae = null;
        for (String field : readBody(exchange).split("&")) {
            if (field.startsWith("ae=")) {
                ae = URLDecoder.decode(field.substring(3), "UTF-8");
            }
        }
        if (ae == null) {
            status.put("E2");
        } else {
            JSONObject request;
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(ae)))) {
                request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                request = null;
                status.put("E7");
            }
            if (request != null) {
                received.add(request);
                JSONObject library = request.optJSONObject("library");
                String offerIdentifier = library == null ? "" : library.optString("offerIdentifier");
                JSONObject uuids = request.optJSONObject("client") == null ? null
                        : request.optJSONObject("client").optJSONObject("uuids");
                JSONArray events = request.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    System.out.println("event: " + offerIdentifier + " " + event.optString("identifier") + "."
                            + event.optString("state") + " consent " + event.optString("consent"));
                }
                status.put(uuids == null || uuids.length() == 0 ? "N1" : "N3");
                if (offerIdentifier.isEmpty()) {
                    status.put("E9");
                }
                JSONObject config = servedConfig();
                if (config == null) {
                    status.put("C2");
                } else if (library == null || !versionOf(config).equals(library.optString("configVersion"))) {
                    status.put("C3");
                }
            }
        }
        answer(exchange, 200, "{\"status\":" + status + "}");
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File config = new File(args.length > 1 ? args[1] : "stubs/config.json");
        MeasurementServer server = new MeasurementServer(port, config);
        System.out.println("Stand-in server on " + server.url() + ", serving " + config);
    }
}
