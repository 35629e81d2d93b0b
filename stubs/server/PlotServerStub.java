/*
 * Stand-in for the Plot server, which can't be had here: the JDK's own HTTP server on this machine.
 * It keeps the registrations and events it receives and answers a configuration request with the
 * watchdog threshold given for its token at start. Not the real server.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlotServerStub {
    public final List<JSONObject> registrations = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> configurations = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> thresholds;
    private final HttpServer server;

    /** Starts on the port (0: any free one) with each token's watchdog threshold in seconds. */
    public PlotServerStub(int port, Map<String, Integer> thresholds) throws IOException {
        this.thresholds = thresholds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register", exchange -> answer(exchange, registrations));
        server.createContext("/events", exchange -> answer(exchange, events));
        server.createContext("/configuration", exchange -> answer(exchange, configurations));
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, List<JSONObject> received) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("server: " + exchange.getRequestURI() + " " + body);
            received.add(body);
            Integer threshold = thresholds.get(body.optString("token"));
            if (received == configurations && threshold != null) {
                reply.put("watchdogThreshold", threshold);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: port, then token=threshold pairs. */
    public static void main(String[] args) throws IOException {
        Map<String, Integer> thresholds = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            thresholds.put(pair[0], Integer.valueOf(pair[1]));
        }
        System.out.println("Plot server stand-in at " + new PlotServerStub(Integer.parseInt(args[0]), thresholds).url());
    }
}
