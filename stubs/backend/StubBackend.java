/*
 * STAND-IN for the app's server, which can't be had here. Plain JDK code, started alone with
 *   java stubs/backend/StubBackend.java [port]
 * from the project's root (port 8089 by default, the app's dns_root), or by the tests.
 * It serves the files under stubs/backend/data and computes from data/users.tsv the answers of
 * the login POST, the MPP logout and the OAuth user info. It keeps the push registrations and the
 * tracking hits it receives, prints them, and lists them at /push_registrations and /tracking_hits.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubBackend {
    static final Path DATA = Paths.get("stubs", "backend", "data");
    static final Set<String> issuedMppGuids = new LinkedHashSet<>();
    static final List<String> pushRegistrations = new ArrayList<>();
    static final List<String> trackingHits = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubBackend::handle);
        server.start();
        System.out.println("Stub backend listening on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            switch (path) {
                case "/get_project_config.aspx": sendFile(exchange, "project.json"); break;
                case "/get_purchases_config.aspx": sendFile(exchange, "purchases.json"); break;
                case "/get_tracking_config.aspx": sendFile(exchange, "tracking.json"); break;
                case "/get_sub_project.aspx": sendFile(exchange, "templates/" + query.get("viewid") + ".json"); break;
                case "/get_fake_splash.aspx": sendFile(exchange, "templates/fakesplash.json"); break;
                case "/privacy.html": sendFile(exchange, "privacy.html"); break;
                case "/login.aspx": send(exchange, 200, login(parse(body(exchange)))); break;
                case "/mpp_logout.aspx": send(exchange, 200, "{\"error\":\"" + mppLogout(query.get("guid")) + "\"}"); break;
                case "/oauth/userinfo": userInfo(exchange); break;
                case "/push_register.aspx": record(pushRegistrations, "push registration", body(exchange)); send(exchange, 200, "{\"error\":\"0\"}"); break;
                case "/track": record(trackingHits, "tracking hit", exchange.getRequestURI().getRawQuery()); send(exchange, 200, "{}"); break;
                case "/push_registrations": send(exchange, 200, list(pushRegistrations)); break;
                case "/tracking_hits": send(exchange, 200, list(trackingHits)); break;
                default:
                    if (path.startsWith("/images/")) sendFile(exchange, path.substring(1));
                    else send(exchange, 404, "{}");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, 500, "{}");
        }
    }

    /** users.tsv: username, password, enddate, publications (comma list), mpp, bostonglobe, oauth token. */
    static List<String[]> users() throws IOException {
        List<String[]> users = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("users.tsv"))) {
            if (!line.startsWith("#") && !line.isBlank()) users.add(line.split("\t", -1));
        }
        return users;
    }

    static String login(Map<String, String> form) throws IOException {
        Set<String> allPublications = new LinkedHashSet<>();
        String[] match = null;
        for (String[] user : users()) {
            allPublications.addAll(publications(user));
            if (user[0].equals(form.get("username")) && user[1].equals(form.get("password"))) match = user;
        }
        if (match == null) return "{\"application\":{\"access\":false}}";
        boolean mpp = Boolean.parseBoolean(match[4]);
        boolean globe = Boolean.parseBoolean(match[5]);
        StringBuilder json = new StringBuilder("{\"application\":{\"access\":true,\"enddate\":\"" + match[2]
                + "\",\"MPPEnabled\":" + mpp + ",\"BostonGlobeAPI\":" + globe + "}");
        if (mpp) {
            String guid = UUID.randomUUID().toString();
            synchronized (issuedMppGuids) { issuedMppGuids.add(guid); }
            json.append(",\"mppGUID\":\"").append(guid).append("\"");
        }
        if (globe) {
            json.append(",\"BostonGlobeGUID\":\"").append(UUID.nameUUIDFromBytes(match[0].getBytes(StandardCharsets.UTF_8)))
                .append("\",\"BostonGlobeUserID\":\"bg-").append(match[0]).append("\"");
        }
        json.append(",\"publications\":[");
        String separator = "";
        for (String guid : allPublications) {
            json.append(separator).append("{\"publicationguid\":\"").append(guid).append("\",\"loggedin\":")
                .append(publications(match).contains(guid)).append("}");
            separator = ",";
        }
        return json.append("]}").toString();
    }

    static List<String> publications(String[] user) {
        return user[3].isEmpty() ? List.of() : Arrays.asList(user[3].split(","));
    }

    static String mppLogout(String guid) {
        synchronized (issuedMppGuids) {
            return guid != null && issuedMppGuids.remove(guid) ? "0" : "1";
        }
    }

    static void userInfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        for (String[] user : users()) {
            if (!user[6].isEmpty() && ("Bearer " + user[6]).equals(authorization)) {
                send(exchange, 200, "{\"preferred_username\":\"" + user[0] + "\"}");
                return;
            }
        }
        send(exchange, 401, "{\"error\":\"invalid_token\"}");
    }

    static void record(List<String> list, String what, String entry) {
        synchronized (list) { list.add(entry); }
        System.out.println(what + ": " + entry);
    }

    static String list(List<String> list) {
        synchronized (list) { return String.join("\n", list); }
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> result = new LinkedHashMap<>();
        if (encoded == null) return result;
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    static void sendFile(HttpExchange exchange, String name) throws IOException {
        Path file = DATA.resolve(name).normalize();
        if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
            send(exchange, 404, "{}");
            return;
        }
        exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        write(exchange, 200, Files.readAllBytes(file));
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        write(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void write(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
