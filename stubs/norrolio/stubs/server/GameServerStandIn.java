/*
 * Stand-in for the game's server (catalog, missions, accounts, logging and notification services),
 * which can't be had. A small HTTP server on 127.0.0.1 that answers every endpoint the SDK calls,
 * by path name only (the host and the service prefixes are ignored), with content from a data
 * folder (see stubs/server-data):
 *   .../GetCompressedTags               categories.json
 *   .../getallresolutions               resolutions.json
 *   .../GetCompressedApps?width&height  catalog_<width>x<height>.json
 *   .../GetCompressedMissions           missions.json
 *   .../images/<name>                   images/<name>
 *   .../GetServerUserId                 logs a client in (users.json)
 *   .../UpdateUserData                  applies a user's changes and answers with the totals (users.json)
 *   .../WriteToLog                      stores the uploaded log zip in logs/
 *   .../GetGamesNotifications.json      notifications.json
 *   .../getNotification                 welcome_notification.json
 * Relative image URLs in the catalog and missions are answered as absolute URLs on this server;
 * "IsUpdated" is true when the image changed after the client's lastSyncTimestamp.
 * Run: java -cp <classes>:<org.json> norrolio.stubs.server.GameServerStandIn PORT DATA_DIR
 *      [HTTPS_PORT KEYSTORE.p12 PASSWORD]
 */
package norrolio.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServerStandIn {
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String TIMESTAMP_HEADER = "X-GameConsoleServerTimestamp";
    private static final long TOKEN_MINUTES = 60;

    private final HttpServer mServer;
    private final File mDataDir;
    private final String mScheme;
    /** users.json: {"<server user id>": {clientUserId, idType, token, tokenExpires, coins, premiumCoins, xp, tutorialPart1, tutorialPart2, missions:[{AppName, MissionId}]}} */
    private final JSONObject mUsers;

    private GameServerStandIn(HttpServer server, File dataDir, String scheme) throws IOException {
        mServer = server;
        mDataDir = dataDir;
        mScheme = scheme;
        File usersFile = new File(dataDir, "users.json");
        try {
            mUsers = usersFile.isFile() ? new JSONObject(read(usersFile)) : new JSONObject();
        } catch (JSONException e) {
            throw new IOException("Invalid " + usersFile, e);
        }
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts a plain HTTP server on 127.0.0.1:port (0 picks a free port). */
    public static GameServerStandIn start(int port, File dataDir) throws IOException {
        return new GameServerStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), dataDir, "http");
    }

    /** Starts an HTTPS server on 127.0.0.1:port with the key in a PKCS12 keystore. */
    public static GameServerStandIn startHttps(int port, File dataDir, File keystore, char[] password) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            return new GameServerStandIn(server, dataDir, "https");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Can't set up HTTPS", e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 5) {
            System.err.println("usage: GameServerStandIn PORT DATA_DIR [HTTPS_PORT KEYSTORE.p12 PASSWORD]");
            System.exit(2);
        }
        File dataDir = new File(args[1]);
        GameServerStandIn http = start(Integer.parseInt(args[0]), dataDir);
        System.out.println("Game server stand-in on http://127.0.0.1:" + http.getPort() + "/ serving " + dataDir);
        if (args.length == 5) {
            GameServerStandIn https = startHttps(Integer.parseInt(args[2]), dataDir, new File(args[3]), args[4].toCharArray());
            System.out.println("and on https://127.0.0.1:" + https.getPort() + "/");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();

            if (path.toLowerCase().contains("/images/")) {
                sendImage(exchange, name);
            } else if (name.equalsIgnoreCase("GetCompressedTags")) {
                sendDataFile(exchange, "categories.json");
            } else if (name.equalsIgnoreCase("getallresolutions")) {
                sendDataFile(exchange, "resolutions.json");
            } else if (name.equalsIgnoreCase("GetCompressedApps")) {
                String file = "catalog_" + Integer.parseInt(query.get("width")) + "x" + Integer.parseInt(query.get("height")) + ".json";
                sendWithImages(exchange, file, "ThumnailUrl", query);
            } else if (name.equalsIgnoreCase("GetCompressedMissions")) {
                sendWithImages(exchange, "missions.json", "IconUrl", query);
            } else if (name.equalsIgnoreCase("GetServerUserId")) {
                sendJson(exchange, login(query));
            } else if (name.equalsIgnoreCase("UpdateUserData")) {
                sendJson(exchange, updateUserData(exchange.getRequestHeaders().getFirst("Cookie"), new String(body, StandardCharsets.UTF_8)));
            } else if (name.equalsIgnoreCase("WriteToLog")) {
                sendJson(exchange, new JSONObject().put("d", storeLog(body)).toString());
            } else if (name.equalsIgnoreCase("GetGamesNotifications.json")) {
                sendDataFile(exchange, "notifications.json");
            } else if (name.equalsIgnoreCase("getNotification")) {
                sendDataFile(exchange, "welcome_notification.json");
            } else {
                send(exchange, 404, "text/plain", ("No such service: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void sendDataFile(HttpExchange exchange, String fileName) throws IOException {
        File file = new File(mDataDir, fileName);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", ("Missing " + fileName).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendJson(exchange, read(file));
    }

    private void sendImage(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(mDataDir, "images"), name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("No image " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /**
     * Sends a {"d":[...]} file with each item's image URL made absolute on this server and
     * "IsUpdated" set by the image file's time against the client's last sync.
     */
    private void sendWithImages(HttpExchange exchange, String fileName, String urlKey, Map<String, String> query)
            throws IOException, JSONException {
        File file = new File(mDataDir, fileName);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", ("Missing " + fileName).getBytes(StandardCharsets.UTF_8));
            return;
        }
        long lastSync = query.containsKey("lastSyncTimestamp") ? Long.parseLong(query.get("lastSyncTimestamp")) : 0;
        String base = mScheme + "://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        JSONObject doc = new JSONObject(read(file));
        JSONArray items = doc.getJSONArray("d");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String url = item.getString(urlKey);
            File image = new File(mDataDir, url);
            item.put("IsUpdated", lastSync <= 0 || !image.isFile() || image.lastModified() > lastSync);
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                item.put(urlKey, base + url);
            }
        }
        sendJson(exchange, doc.toString());
    }

    private synchronized String login(Map<String, String> query) throws IOException, JSONException {
        String clientUserId = query.get("clientUserId");
        String idType = query.get("idType");
        if (clientUserId == null || idType == null) {
            return fault("System.ArgumentException", "clientUserId and idType are required");
        }
        String serverUserId = null;
        for (Iterator<String> ids = mUsers.keys(); ids.hasNext();) {
            String id = ids.next();
            JSONObject user = mUsers.getJSONObject(id);
            if (clientUserId.equals(user.getString("clientUserId")) && idType.equals(user.getString("idType"))) {
                serverUserId = id;
            }
        }
        if (serverUserId == null) {
            serverUserId = UUID.randomUUID().toString();
            mUsers.put(serverUserId, new JSONObject().put("clientUserId", clientUserId).put("idType", idType)
                    .put("coins", 0).put("premiumCoins", 0).put("xp", 0)
                    .put("tutorialPart1", false).put("tutorialPart2", false).put("missions", new JSONArray()));
        }
        JSONObject user = mUsers.getJSONObject(serverUserId);
        String token = UUID.randomUUID().toString();
        user.put("token", token).put("tokenExpires", System.currentTimeMillis() + TOKEN_MINUTES * 60 * 1000);
        if (query.containsKey("device")) {
            user.put("device", query.get("device"));
        }
        saveUsers();
        return new JSONObject().put("d", new JSONObject().put("ServerUserId", serverUserId).put("Token", token)
                .put("TokenExpirationTimeInMinutes", TOKEN_MINUTES)).toString();
    }

    private synchronized String updateUserData(String cookieHeader, String body) throws IOException, JSONException {
        String token = cookie(cookieHeader, "MoCookie");
        JSONObject request = new JSONObject(body);
        String userId = request.optString("userId", null);
        JSONObject user = (userId != null) ? mUsers.optJSONObject(userId) : null;
        if (user == null || token == null || !token.equals(user.optString("token"))
                || user.getLong("tokenExpires") < System.currentTimeMillis()) {
            return fault("System.Security.SecurityException", "Invalid or expired session");
        }

        int coins = user.getInt("coins") + request.optInt("coinsToAdd", 0);
        int premiumCoins = user.getInt("premiumCoins") + request.optInt("premiumCoinsToAdd", 0);
        boolean coinsValid = coins >= 0;
        boolean premiumValid = premiumCoins >= 0;
        if (coinsValid && premiumValid) {
            user.put("coins", coins);
            user.put("premiumCoins", premiumCoins);
            user.put("xp", Math.max(0, user.getInt("xp") + request.optInt("xpToAdd", 0)));
            user.put("tutorialPart1", user.getBoolean("tutorialPart1") || request.optBoolean("tutorialPart1", false));
            user.put("tutorialPart2", user.getBoolean("tutorialPart2") || request.optBoolean("tutorialPart2", false));
            JSONArray missions = user.getJSONArray("missions");
            JSONArray toUnlock = request.optJSONArray("missionsToUnlock");
            for (int i = 0; toUnlock != null && i < toUnlock.length(); i++) {
                JSONObject m = toUnlock.getJSONObject(i);
                if (!hasMission(missions, m.getString("AppName"), m.getString("MissionId"))) {
                    missions.put(new JSONObject().put("AppName", m.getString("AppName")).put("MissionId", m.getString("MissionId")));
                }
            }
            if (request.has("facebookData")) {
                user.put("facebookData", request.getJSONObject("facebookData"));
            }
            saveUsers();
        }
        return new JSONObject().put("d", new JSONObject()
                .put("IsCoinsUpdateValid", coinsValid)
                .put("IsPremiumCoinsUpdateValid", premiumValid)
                .put("UnlockedMissions", user.getJSONArray("missions"))
                .put("TutorialPart1", user.getBoolean("tutorialPart1"))
                .put("TutorialPart2", user.getBoolean("tutorialPart2"))
                .put("Coins", user.getInt("coins"))
                .put("PremiumCoins", user.getInt("premiumCoins"))
                .put("Xp", user.getInt("xp"))).toString();
    }

    /** Keeps an uploaded log if it is a zip with at least one entry. */
    private synchronized boolean storeLog(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            if (in.getNextEntry() == null) {
                return false;
            }
        }
        File logs = new File(mDataDir, "logs");
        if (!logs.isDirectory() && !logs.mkdirs()) {
            return false;
        }
        Files.write(new File(logs, "log-" + System.currentTimeMillis() + "-" + UUID.randomUUID() + ".zip").toPath(), zip);
        return true;
    }

    private static boolean hasMission(JSONArray missions, String appName, String missionId) throws JSONException {
        for (int i = 0; i < missions.length(); i++) {
            JSONObject m = missions.getJSONObject(i);
            if (appName.equals(m.getString("AppName")) && missionId.equals(m.getString("MissionId"))) {
                return true;
            }
        }
        return false;
    }

    private static String fault(String type, String message) throws JSONException {
        return new JSONObject().put("ExceptionDetail", message).put("ExceptionType", type).put("Message", message).toString();
    }

    private void saveUsers() throws IOException {
        try {
            Files.write(new File(mDataDir, "users.json").toPath(), mUsers.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return kv[1];
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, JSON_TYPE, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set(TIMESTAMP_HEADER, Long.toString(System.currentTimeMillis()));
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
