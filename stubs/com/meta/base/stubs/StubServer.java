/*
 * Stand-in for the two servers com.meta.base talks to, which can't be had here: the lock config
 * server (ApiService.getLockConfig) and the analytics log server (ApiService.pushAnalytics). It
 * serves both on loopback. Lock answers come from the key table in stubs/keys.properties; each
 * analytics body is printed and kept. Start it from the project root with:
 *     java stubs/com/meta/base/stubs/StubServer.java 8080
 */
package com.meta.base.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    /** One analytics post: its X-MCS-AppKey header and its JSON body. */
    public record Log(String appKey, String json) {}

    /** key = isHit | appStart cd in seconds | permissions, comma-separated | params as name=value&... */
    public final Properties keys = new Properties();
    /** The form fields of each lock request, in arrival order. */
    public final List<Map<String, String>> lockRequests = new CopyOnWriteArrayList<>();
    public final List<Log> logs = new CopyOnWriteArrayList<>();
    /** The return_code of lock answers; anything but 200 answers a refusal with no data. */
    public volatile int returnCode = 200;
    private final HttpServer server;

    public StubServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Path.of("stubs/keys.properties"))) {
            keys.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/apiserv/contentRepositoryFilter/contentStatistics/getStatisticsFrequency", this::lock);
        server.createContext("/log/main", this::log);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void lock(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body(exchange).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) form.put(decode(nameValue[0]), decode(nameValue[1]));
        }
        lockRequests.add(form);
        System.out.println("lock request " + form);
        if (returnCode != 200) {
            answer(exchange, "{\"return_code\":" + returnCode + ",\"return_msg\":\"refused\"}");
            return;
        }
        StringJoiner results = new StringJoiner(",", "[", "]");
        Set<String> permissions = new LinkedHashSet<>();
        for (String key : form.getOrDefault("keys", "").split(",")) {
            // A key missing from the table is answered as not hit, with no cd.
            String[] entry = keys.getProperty(key, "0|-1||").split("\\|", -1);
            for (String permission : entry[2].split(",")) {
                if (!permission.isBlank()) permissions.add(quote(permission.trim()));
            }
            StringJoiner params = new StringJoiner(",", "{", "}");
            for (String param : entry[3].split("&")) {
                String[] nameValue = param.split("=", 2);
                if (nameValue.length == 2) params.add(quote(nameValue[0].trim()) + ":" + quote(nameValue[1].trim()));
            }
            results.add("{\"key\":" + quote(key) + ",\"isHit\":" + entry[0].trim() + ",\"params\":" + params
                    + ",\"cds\":[{\"event\":\"appStart\",\"cd\":" + entry[1].trim() + "}]}");
        }
        answer(exchange, "{\"return_code\":200,\"return_msg\":\"ok\",\"data\":{\"results\":" + results
                + ",\"permissions\":[" + String.join(",", permissions) + "]}}");
    }

    private void log(HttpExchange exchange) throws IOException {
        Log log = new Log(exchange.getRequestHeaders().getFirst("X-MCS-AppKey"), body(exchange));
        logs.add(log);
        System.out.println("analytics " + log);
        answer(exchange, "{}");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub lock and analytics server on " + stub.url());
    }
}
