/*
 * Stand-in for the servers the SDK talks to, which can't be had here: the DXP ad API, the
 * daily-active-user log, the social API (user ST, gadgets makeRequest, app versions) and the
 * AI AD collect API. One in-process server (the JDK's com.sun.net.httpserver) on 127.0.0.1,
 * plain http on port 80 and TLS on port 443; the code's own host names reach it through the
 * JVM's hosts-file setting (-Djdk.net.hosts.file) and the certificate through the JVM's trust
 * store setting. It keeps what it is given and answers from it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static StandInServer sInstance;

    /** A banner that api_show hands out in turn. */
    public static final class Banner {
        final int id;
        final String redirectUrl;
        final int showTimeSeconds;

        Banner(int id, String redirectUrl, int showTimeSeconds) {
            this.id = id;
            this.redirectUrl = redirectUrl;
            this.showTimeSeconds = showTimeSeconds;
        }
    }

    /** An invitation: the inviter's user and app, and the invited user and app. */
    public static final class Invitation {
        final String conversionId;
        final String inviterUserId;
        final String inviterAppId;
        final String invitedUserId;
        final String appId;
        boolean wallConverted;
        boolean incentiveSet;

        Invitation(String conversionId, String inviterUserId, String inviterAppId, String invitedUserId, String appId) {
            this.conversionId = conversionId;
            this.inviterUserId = inviterUserId;
            this.inviterAppId = inviterAppId;
            this.invitedUserId = invitedUserId;
            this.appId = appId;
        }
    }

    /** A request the server received, as its path, query, headers and body. */
    public static final class Received {
        public final String path;
        public final Map<String, String> query;
        public final String authorization;
        public final String body;

        Received(String path, Map<String, String> query, String authorization, String body) {
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final List<Banner> banners = new ArrayList<>();
    private int nextBanner;
    private final List<Invitation> invitations = new ArrayList<>();
    private final Map<String, String> versions = new HashMap<>();
    private final Set<String> dauApps = new HashSet<>();
    private final Set<String> issuedSts = new HashSet<>();
    private final Set<String> knownUuids = new HashSet<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    private StandInServer() {
    }

    /** Starts the server once for this JVM and returns it with its state cleared. */
    public static synchronized StandInServer start() throws Exception {
        if (sInstance == null) {
            StandInServer server = new StandInServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", server::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            sInstance = server;
        }
        sInstance.reset();
        return sInstance;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public synchronized void reset() {
        banners.clear();
        nextBanner = 0;
        invitations.clear();
        versions.clear();
        dauApps.clear();
        issuedSts.clear();
        knownUuids.clear();
        received.clear();
    }

    public synchronized int addBanner(String redirectUrl, int showTimeSeconds) {
        banners.add(new Banner(banners.size(), redirectUrl, showTimeSeconds));
        return banners.size() - 1;
    }

    public synchronized void addInvitation(String inviterUserId, String inviterAppId, String invitedUserId, String appId) {
        invitations.add(new Invitation("cv" + (invitations.size() + 1), inviterUserId, inviterAppId, invitedUserId, appId));
    }

    /** Registers an app with the daily-active-user log, which refuses accesses for other apps. */
    public synchronized void registerDauApp(String appId) {
        dauApps.add(appId);
    }

    public synchronized void setVersion(String appId, String version) {
        versions.put(appId, version);
    }

    /** The requests received on a path, in order. */
    public List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.equals(path)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(new Received(path, query, exchange.getRequestHeaders().getFirst("Authorization"), body));
            String base = (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://")
                    + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/banner_image")) {
                sendImage(exchange, Integer.parseInt(query.get("id")));
            } else if (path.startsWith("/api/app/ev/")) {
                send(exchange, 200, aiadEvent(body));
            } else if (path.equals("/freegame_app_access.php")) {
                int status = isEmpty(query.get("user_id")) ? 400 : dauApp(query.get("app_id")) ? 200 : 404;
                send(exchange, status, status == 200 ? "OK" : "unknown app or no user");
            } else if (path.equals("/social/rest/user/st")) {
                userSt(exchange, query);
            } else if (path.equals("/gadgets/makeRequest")) {
                makeRequest(exchange, query);
            } else if (path.equals("/social/rest/android/version")) {
                String version = version(query.get("app_id"));
                send(exchange, version == null ? 404 : 200, version == null ? "{}" : json("version", version).toString());
            } else if (path.equals("/offerwall")) {
                send(exchange, 200, "<html><body><h1>Offer wall</h1><p>app " + query.get("app_id_from")
                        + ", user " + query.get("user_id") + "</p></body></html>");
            } else {
                send(exchange, 200, dxp(path, query, base).toString());
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject dxp(String path, Map<String, String> query, String base) {
        switch (path) {
            case "/api_show": {
                if (isEmpty(query.get("banner_app_id")) || isEmpty(query.get("user_id")) || isEmpty(query.get("device"))) {
                    return ng(901001, "banner_app_id, user_id and device are required");
                }
                if (banners.isEmpty()) {
                    return ng(901002, "no banner");
                }
                Banner banner = banners.get(nextBanner++ % banners.size());
                JsonObject result = ok();
                result.addProperty("banner_url", base + "/banner_image?id=" + banner.id);
                result.addProperty("click_api_url", base + "/api_click?banner_id=" + banner.id + "&user_id=" + query.get("user_id"));
                result.addProperty("redirect_url", banner.redirectUrl);
                result.addProperty("banner_show_time", banner.showTimeSeconds);
                return result;
            }
            case "/api_click": {
                String id = query.get("banner_id");
                boolean known = id != null && id.matches("\\d+") && Integer.parseInt(id) < banners.size();
                return known ? ok() : ng(901003, "unknown banner");
            }
            case "/get_conversion": {
                if (isEmpty(query.get("user_id")) || isEmpty(query.get("app_id"))) {
                    return ng(906001, "user_id and app_id are required");
                }
                for (int i = invitations.size() - 1; i >= 0; i--) {
                    Invitation invitation = invitations.get(i);
                    if (invitation.invitedUserId.equals(query.get("user_id")) && invitation.appId.equals(query.get("app_id"))) {
                        return json("conversion_id", invitation.conversionId);
                    }
                }
                return ng(906003, "no conversion");
            }
            case "/set_conversion": {
                Invitation invitation = invitation(query.get("conversion_id"));
                if (invitation == null) {
                    return ng(903001, "unknown conversion_id");
                } else if (invitation.wallConverted) {
                    return ng(903002, "already converted");
                }
                invitation.wallConverted = true;
                return configured();
            }
            case "/set_incentive": {
                Invitation invitation = invitation(query.get("conversion_id"));
                if (invitation == null) {
                    return ng(904001, "unknown conversion_id");
                } else if (invitation.incentiveSet) {
                    return ng(904002, "incentive already set");
                }
                invitation.incentiveSet = true;
                return configured();
            }
            case "/get_incentive": {
                JsonArray data = new JsonArray();
                for (Invitation invitation : invitations) {
                    if (invitation.incentiveSet && invitation.appId.equals(query.get("incentive_app_id"))
                            && (query.get("incentive_user_id") == null || invitation.invitedUserId.equals(query.get("incentive_user_id")))
                            && (query.get("from_app_id") == null || invitation.inviterAppId.equals(query.get("from_app_id")))) {
                        JsonObject item = new JsonObject();
                        item.addProperty("userId", invitation.inviterUserId);
                        item.addProperty("fromAppId", invitation.inviterAppId);
                        data.add(item);
                    }
                }
                if (data.size() == 0) {
                    return ng(905003, "no incentive");
                }
                JsonObject result = ok();
                result.add("data", data);
                return result;
            }
            default:
                return ng(999999, "unknown API " + path);
        }
    }

    private Invitation invitation(String conversionId) {
        for (Invitation invitation : invitations) {
            if (invitation.conversionId.equals(conversionId)) {
                return invitation;
            }
        }
        return null;
    }

    private synchronized String aiadEvent(String body) {
        JsonObject event = JsonParser.parseString(body).getAsJsonObject();
        JsonObject result = new JsonObject();
        result.addProperty("id", event.get("id").getAsString());
        result.addProperty("doSync", knownUuids.add(event.get("uuid").getAsString()));
        return result.toString();
    }

    private synchronized boolean dauApp(String appId) {
        return dauApps.contains(appId);
    }

    private synchronized String version(String appId) {
        return versions.get(appId);
    }

    private void userSt(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            send(exchange, 401, "{}");
        } else if (isEmpty(query.get("exploit_id")) || isEmpty(query.get("app_id"))) {
            send(exchange, 400, "{}");
        } else {
            String st = UUID.randomUUID().toString();
            synchronized (this) {
                issuedSts.add(st);
            }
            send(exchange, 200, json("st", st).toString());
        }
    }

    /** Posts postData to url and answers with what came back. */
    private void makeRequest(HttpExchange exchange, Map<String, String> query) throws IOException {
        boolean knownSt;
        synchronized (this) {
            knownSt = issuedSts.contains(query.get("st"));
        }
        if (exchange.getRequestHeaders().getFirst("Authorization") == null || !knownSt) {
            send(exchange, 401, "invalid signature or st");
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(query.get("url")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(String.valueOf(query.get("postData")).getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        send(exchange, status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void sendImage(HttpExchange exchange, int id) throws IOException {
        BufferedImage image = new BufferedImage(32, 8, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor(id * 0.3f, 0.8f, 0.9f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static JsonObject ok() {
        JsonObject result = new JsonObject();
        result.addProperty("result", "OK");
        return result;
    }

    private static JsonObject configured() {
        JsonObject result = ok();
        result.addProperty("isConfigured", true);
        return result;
    }

    private static JsonObject json(String key, String value) {
        JsonObject result = ok();
        result.addProperty(key, value);
        return result;
    }

    private static JsonObject ng(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", String.valueOf(code));
        error.addProperty("error_message", message);
        JsonObject result = new JsonObject();
        result.addProperty("result", "NG");
        result.add("error", error);
        return result;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
