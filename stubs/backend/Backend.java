// Stand-in for the signage server (not the real one): a small JDK-only HTTP server on 127.0.0.1
// that answers every call of SignageApi under /api/v1/ from data.properties and the files in
// media/ beside it. Playback logs, proofs of play and screenshots go into the output folder.
// Run: java stubs/backend/Backend.java [port] [outDir]    (default 8080, stubs/backend/out)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class Backend {
    static final Path DIR = Paths.get("stubs/backend");
    static final Properties data = new Properties();
    static final Map<String, String> screens = new ConcurrentHashMap<>();        // token -> screen id
    static final Map<String, String> announced = new ConcurrentHashMap<>();      // code -> token, "" while pending
    static final Map<String, Instant> expires = new ConcurrentHashMap<>();
    static final Map<String, String> commands = Collections.synchronizedMap(new LinkedHashMap<>()); // id -> JSON
    static int port, counter;
    static Path out;

    public static void main(String[] args) throws Exception {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        out = Paths.get(args.length > 1 ? args[1] : "stubs/backend/out");
        Files.createDirectories(out);
        try (Reader r = Files.newBufferedReader(DIR.resolve("data.properties"), StandardCharsets.UTF_8)) { data.load(r); }
        for (String type : data.getProperty("commands", "").split(",")) if (!type.isBlank()) queue(type.trim(), "null");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) { e.printStackTrace(); send(ex, 500, "{}"); }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/api/v1/");
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), query = Objects.toString(ex.getRequestURI().getQuery(), "");
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        System.out.println(ex.getRequestMethod() + " " + path + (query.isEmpty() ? "" : "?" + query));
        if (path.startsWith("/media/")) {
            Path f = DIR.resolve("media").resolve(path.substring(7)).normalize();
            if (!f.startsWith(DIR.resolve("media")) || !Files.isRegularFile(f)) { send(ex, 404, "{}"); return; }
            ex.sendResponseHeaders(200, Files.size(f));
            try (OutputStream o = ex.getResponseBody()) { Files.copy(f, o); }
            return;
        }
        if (path.startsWith("/claim/")) {   // opened from the QR code: assigns the announced screen
            String code = path.substring(7);
            if (!"".equals(announced.get(code))) { send(ex, 404, "Neznámy kód"); return; }
            announced.put(code, newScreen());
            send(ex, 200, "Obrazovka " + code + " je priradená");
            return;
        }
        if (path.equals("/admin/commands")) {   // POST /admin/commands?type=SLEEP, body: payload JSON
            send(ex, 200, queue(param(query, "type"), text.isBlank() ? "null" : text));
            return;
        }
        String call = path.replaceFirst("^/api/v1/device/", "");
        switch (call) {
            case "pair": {
                String code = field(text, "pairingCode");
                if (!Arrays.asList(data.getProperty("pairingCodes", "").split(",")).contains(code)) { send(ex, 404, "{\"error\":\"unknown code\"}"); return; }
                String token = newScreen();
                send(ex, 200, "{\"deviceToken\":\"" + token + "\",\"screenId\":\"" + screens.get(token) + "\",\"name\":null,\"orientation\":\"LANDSCAPE\"}");
                return;
            }
            case "announce": {
                String code = String.format("%06d", new Random().nextInt(1_000_000));
                announced.put(code, "");
                expires.put(code, Instant.now().plusSeconds(600));
                send(ex, 200, "{\"code\":\"" + code + "\",\"claimUrl\":\"http://127.0.0.1:" + port + "/claim/" + code + "\",\"expiresAt\":\"" + expires.get(code) + "\"}");
                return;
            }
            case "announce-status": {
                String code = param(query, "code"), token = announced.get(code);
                if (token == null || (token.isEmpty() && Instant.now().isAfter(expires.get(code)))) send(ex, 200, "{\"status\":\"EXPIRED\"}");
                else if (token.isEmpty()) send(ex, 200, "{\"status\":\"PENDING\"}");
                else send(ex, 200, "{\"status\":\"PAIRED\",\"deviceToken\":\"" + token + "\",\"screenId\":\"" + screens.get(token) + "\"}");
                return;
            }
        }
        String token = ex.getRequestHeaders().getFirst("X-Device-Token");
        if (token == null || !screens.containsKey(token)) { send(ex, 401, "{\"error\":\"unknown device\"}"); return; }
        Matcher ack = Pattern.compile("commands/(.+)/ack").matcher(call);
        if (ack.matches()) { commands.remove(ack.group(1)); send(ex, 200, "{\"ok\":true}"); return; }
        switch (call) {
            case "sync": send(ex, 200, sync()); break;
            case "heartbeat":
                send(ex, 200, "{\"playlistId\":\"" + data.getProperty("playlist.id") + "\",\"playlistVersion\":" + data.getProperty("playlist.version")
                    + ",\"hasPendingCommands\":" + !commands.isEmpty() + ",\"serverTime\":\"" + Instant.now() + "\"}");
                break;
            case "commands": synchronized (commands) { send(ex, 200, "[" + String.join(",", commands.values()) + "]"); } break;
            case "emergency": send(ex, 200, data.getProperty("emergency", "{\"alert\":null}")); break;
            case "ticker": send(ex, 200, data.getProperty("ticker")); break;
            case "programmatic/request": send(ex, 200, data.getProperty("programmatic", "{\"filled\":false}")); break;
            case "programmatic/pop": append("pops.jsonl", text); send(ex, 200, "{\"ok\":true}"); break;
            case "playback-logs": append("playback-logs.jsonl", text); send(ex, 200, "{\"ok\":true}"); break;
            case "screenshot": {
                Path f = out.resolve("screenshot-" + (++counter) + ".png");
                Files.write(f, filePart(body));
                System.out.println("  saved " + f);
                send(ex, 200, "{\"ok\":true}");
                break;
            }
            default: send(ex, 404, "{}");
        }
    }

    /** Playlist items and ads as "file:TYPE:durationMs[:frequencyMin]" lists; WEB items name a URL or a media file. */
    static String sync() throws Exception {
        List<String> items = new ArrayList<>(), ads = new ArrayList<>();
        String[] list = data.getProperty("playlist.items", "").split(",");
        for (int i = 0; i < list.length; i++) {
            String[] p = list[i].trim().split(":(?!//)");
            items.add("{\"mediaId\":\"" + p[0].replaceAll("\\W", "_") + "\",\"type\":\"" + p[1] + "\",\"position\":" + i + ",\"durationMs\":" + p[2]
                + ",\"transition\":\"FADE\"," + media(p[0], p[1]) + "}");
        }
        String[] adList = data.getProperty("ads", "").split(",");
        for (int i = 0; i < adList.length; i++) {
            if (adList[i].isBlank()) continue;
            String[] p = adList[i].trim().split(":");
            ads.add("{\"campaignId\":\"campaign-" + (i + 1) + "\",\"mediaId\":\"ad_" + p[0].replaceAll("\\W", "_") + "\",\"type\":\"" + p[1] + "\",\"durationMs\":" + p[2]
                + ",\"frequencyMin\":" + p[3] + ",\"startTime\":null,\"endTime\":null," + media(p[0], p[1]) + "}");
        }
        return "{\"playlist\":{\"id\":\"" + data.getProperty("playlist.id") + "\",\"version\":" + data.getProperty("playlist.version")
            + ",\"orientation\":\"LANDSCAPE\",\"items\":[" + String.join(",", items) + "]},\"ads\":[" + String.join(",", ads)
            + "],\"display\":{\"zones\":" + data.getProperty("zones", "[]") + "},\"nextSyncAfterSeconds\":300,\"serverTime\":\"" + Instant.now() + "\"}";
    }

    static String media(String name, String type) throws Exception {
        if (type.equals("WEB") && name.contains("://"))
            return "\"checksum\":null,\"fileSize\":null,\"mimeType\":null,\"downloadUrl\":\"" + name + "\"";
        Path f = DIR.resolve("media").resolve(name);
        String sum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)));
        return "\"checksum\":\"" + sum + "\",\"fileSize\":\"" + Files.size(f) + "\",\"mimeType\":\"" + Files.probeContentType(f)
            + "\",\"downloadUrl\":\"http://127.0.0.1:" + port + "/media/" + name + "\"";
    }

    static String newScreen() {
        String token = UUID.randomUUID().toString();
        screens.put(token, "screen-" + (screens.size() + 1));
        return token;
    }

    static synchronized String queue(String type, String payload) {
        String id = "cmd-" + (++counter);
        commands.put(id, "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"payload\":" + payload + "}");
        return commands.get(id);
    }

    /** The bytes of the multipart body's first part, between its headers and the closing boundary. */
    static byte[] filePart(byte[] body) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = s.substring(0, s.indexOf("\r\n"));
        int start = s.indexOf("\r\n\r\n") + 4;
        return Arrays.copyOfRange(body, start, s.indexOf("\r\n" + boundary, start));
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String param(String query, String name) {
        for (String kv : query.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return "";
    }

    static synchronized void append(String file, String line) throws IOException {
        Files.writeString(out.resolve(file), line.replace("\n", " ") + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
