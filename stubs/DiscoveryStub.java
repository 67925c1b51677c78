// Stand-in for the discovery service that meetup-client instances talk to: it keeps the registered
// instances in memory and passes a call chain from each instance to the next. Plain JDK only.
// Start it with: java stubs/DiscoveryStub.java [port]   (8080 by default)

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DiscoveryStub {

    record Instance(String applicationName, String port, String slowPhrase, String errorPhrase) {
    }

    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");
    private static final List<Instance> instances = new CopyOnWriteArrayList<>();
    private static final HttpClient http = HttpClient.newHttpClient();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/discovery/", DiscoveryStub::handle);
        server.start();
        System.out.println("Discovery stand-in listening on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/discovery/".length()).split("/");
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        try {
            if (exchange.getRequestMethod().equals("POST") && path[0].isEmpty()) {
                register(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
            } else if (path[0].equals("start") && path.length == 2) {
                callInstance(exchange, 0, path[1], query.getOrDefault("applicationName", ""));
            } else if (path[0].equals("background") && path.length == 3) {
                callInstance(exchange, Integer.parseInt(path[2]) + 1, path[1], query.getOrDefault("applicationName", ""));
            } else {
                send(exchange, 404, "unknown path");
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            send(exchange, 502, e.toString());
        } finally {
            exchange.close();
        }
    }

    private static void register(String body) {
        Map<String, String> fields = new HashMap<>();
        JSON_FIELD.matcher(body).results().forEach(m -> fields.put(m.group(1), m.group(2)));
        instances.add(new Instance(fields.get("applicationName"), fields.get("port"),
                fields.get("slowPhrase"), fields.get("errorPhrase")));
        System.out.println("Registered instance " + (instances.size() - 1) + ": " + fields);
    }

    /** Calls instance index with the action's text, or ends the chain when there is no such instance. */
    private static void callInstance(HttpExchange exchange, int index, String action, String applicationName)
            throws IOException, InterruptedException {
        if (index >= instances.size()) {
            send(exchange, 200, "end");
            return;
        }
        Instance instance = instances.get(index);
        String text = switch (action) {
            case "SLOW" -> instance.slowPhrase();
            case "ERROR" -> instance.errorPhrase();
            default -> action.toLowerCase();
        };
        URI uri = URI.create("http://localhost:" + instance.port() + "/background/" + action + "/" + index
                + "?applicationName=" + URLEncoder.encode(applicationName, StandardCharsets.UTF_8)
                + "&action=" + Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 == 2) {
            send(exchange, 200, instance.applicationName() + " > " + response.body());
        } else {
            send(exchange, response.statusCode(), response.body());
        }
    }

    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                parameters.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
