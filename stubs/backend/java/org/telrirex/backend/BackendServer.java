/*
 * Stand-in for the app's own server, which cannot be had. Written from the app's callers
 * (FcmServerClient, LogUtil, SplashActivity, SUnit, UIndex; notes/server.md), on the JDK's
 * com.sun.net.httpserver only. It serves the files of its data folder (the /cache/... JSON and
 * interaction pages, article pages, images, audio), computes /cache/schema/cache-list from them,
 * and does the work of the /mobile/*.php POSTs in memory: register hands out a sand and ctoken,
 * the other calls check the ctoken, are stored, and are answered as the app reads them.
 */
package org.telrirex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer implements HttpHandler {
    public static final int DEFAULT_PORT = 8089;
    /** The origin written in the data files; replaced by the real one when serving text. */
    private static final String DATA_ORIGIN = "http://127.0.0.1:8089";
    private static final String JSON = "application/json; charset=utf-8";
    private static final List<String> ENDPOINTS = Arrays.asList("register.php", "checkin.php",
            "address.php", "interaction-response-receiver.php", "log.php");
    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*(\\d+)");
    private static final Pattern LIST_HASH = Pattern.compile("\"list-hash\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern IDD = Pattern.compile("\"idd\"\\s*:\\s*\"?(\\d+)");

    private final File data;
    private HttpServer server;
    private String origin = DATA_ORIGIN;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> posts = new HashMap<>();
    private final Map<String, Set<String>> ctokens = new HashMap<>(); // uid -> ctokens handed out
    private final Set<String> answered = new HashSet<>();              // "uid:interaction"
    private long maxHit;
    private long maxLog;

    public BackendServer() {
        this("stubs/backend/data");
    }

    public BackendServer(String dataDir) {
        data = new File(dataDir);
    }

    public void start() throws IOException {
        start(DEFAULT_PORT);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves until killed. Arguments: [data folder [port]]. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? args[0] : "stubs/backend/data");
        backend.start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        System.out.println("back-end stand-in on " + backend.origin + ", data " + backend.data);
    }

    /** Every request so far, as "GET /path" or "POST /path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The form fields of every accepted POST to the endpoint, e.g. posts("log.php"). */
    public synchronized List<Map<String, String>> posts(String endpoint) {
        List<Map<String, String>> list = posts.get(endpoint);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        if (method.equals("POST")) {
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            if (!path.startsWith("/mobile/") || !ENDPOINTS.contains(endpoint)) {
                send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
                return;
            }
            String reply = post(endpoint, parseForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            // A refusal is an HTTP error, so the app takes its request-failure path and keeps its rows.
            if (reply == null) {
                send(exchange, 403, JSON, "{\"error\":\"bad uid or ctoken\"}".getBytes(UTF_8));
            } else {
                send(exchange, 200, JSON, reply.getBytes(UTF_8));
            }
        } else if (path.equals("/cache/schema/cache-list")) {
            send(exchange, 200, JSON, cacheList().getBytes(UTF_8));
        } else {
            File file = new File(data, path);
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
                return;
            }
            String name = file.getName();
            String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".mp3") ? "audio/mpeg"
                    : name.indexOf('.') < 0 ? JSON : "application/octet-stream";
            byte[] body = Files.readAllBytes(file.toPath());
            if (type.endsWith("utf-8")) {
                body = new String(body, UTF_8).replace(DATA_ORIGIN, origin).getBytes(UTF_8);
            }
            send(exchange, 200, type, body);
        }
    }

    /** The schema files' versions under their names, and the uinfo-list's list-hash. */
    private String cacheList() throws IOException {
        List<String> entries = new ArrayList<>();
        for (File file : new File(data, "cache/schema").listFiles()) {
            Matcher m = VERSION.matcher(new String(Files.readAllBytes(file.toPath()), UTF_8));
            if (m.find()) {
                entries.add("\"" + file.getName() + "\":" + m.group(1));
            }
        }
        File uinfoList = new File(data, "cache/schema/uinfo-list");
        Matcher m = LIST_HASH.matcher(uinfoList.isFile() ? new String(Files.readAllBytes(uinfoList.toPath()), UTF_8) : "");
        if (m.find()) {
            entries.add("\"uinfo-list\":\"" + m.group(1) + "\"");
        }
        return "{" + String.join(",", entries) + "}";
    }

    /** The reply to an accepted POST, or null when uid and ctoken do not match. */
    private String post(String endpoint, Map<String, String> form) {
        if (endpoint.equals("register.php")) {
            String token = form.get("iid_token");
            String sand = fresh();
            String ctoken = fresh();
            // The app signs the uid the same way: md5(sand + token + sand).
            ctokens.computeIfAbsent(md5(sand + token + sand), k -> new HashSet<String>()).add(ctoken);
            store(endpoint, form);
            return "{\"sand\":\"" + sand + "\",\"ctoken\":\"" + ctoken + "\"}";
        }
        Set<String> issued = ctokens.get(form.get("uid"));
        if (issued == null || !issued.contains(form.get("tse"))) {
            return null;
        }
        store(endpoint, form);
        String ctoken = fresh();
        issued.add(ctoken);
        String reply = "{\"ctoken\":\"" + ctoken + "\"";
        switch (endpoint) {
            case "address.php":
                reply += ",\"succeed\":true";
                break;
            case "interaction-response-receiver.php":
                // false tells the app these answers were already received.
                reply += ",\"succeed\":" + answered.add(form.get("uid") + ":" + form.get("interaction"));
                break;
            case "log.php":
                maxHit = Math.max(maxHit, maxIdd(form.get("data"), "hit"));
                maxLog = Math.max(maxLog, maxIdd(form.get("data"), "log"));
                reply += ",\"hit\":" + maxHit + ",\"log\":" + maxLog;
                break;
            default:
                break;
        }
        return reply + "}";
    }

    private void store(String endpoint, Map<String, String> form) {
        posts.computeIfAbsent(endpoint, k -> new ArrayList<Map<String, String>>()).add(form);
    }

    /** The largest "idd" in the named array of the uploaded JSON, 0 if none. */
    private static long maxIdd(String json, String array) {
        long max = 0;
        Matcher rows = Pattern.compile("\"" + array + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json == null ? "" : json);
        if (rows.find()) {
            Matcher m = IDD.matcher(rows.group(1));
            while (m.find()) {
                max = Math.max(max, Long.parseLong(m.group(1)));
            }
        }
        return max;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String fresh() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
