/*
 * Stand-in for the homecare cloud (account, device, message, cloud-storage, IFTTT and picture
 * services), which this machine cannot reach. One small HTTP server on 127.0.0.1 that answers the
 * endpoints the SDK calls from the request and its own state: accounts, tokens (with expiry),
 * devices, homes and rooms, shares, commands, messages, cloud recordings (their play urls and
 * videos, over http and, once startHttps ran, https), RPC documents and encrypted pictures.
 * Signed queries are checked with the keys of lib.zte.homecare.znative.ZTELib's stand-in. Other
 * areas add endpoints with on(method, path, handler); a path ending in "/*" is a prefix. Start it
 * in-process (new CloudServer().start()) or with main() (prints its url).
 */
package lib.zte.homecare.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import lib.zte.homecare.znative.ZTELib;

public class CloudServer {

    /** Thrown by a handler: answered as {"status":"error","error":{code,message}}. */
    public static class CloudException extends RuntimeException {
        public final int code;

        public CloudException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A request as handlers see it: method, path, query and body parameters, the caller. */
    public class Req {
        public String method;
        public String path;
        public String rawQuery;
        public String body = "";
        public JsonElement json;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public String base;

        /** A body field, else a query parameter, else null. */
        public String p(String name) {
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has(name)) {
                JsonElement e = json.getAsJsonObject().get(name);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return query.get(name);
        }

        public String need(String name) {
            String v = p(name);
            if (v == null || v.isEmpty()) {
                throw new CloudException(1001, "missing parameter " + name);
            }
            return v;
        }

        /** The signed-in account: from access_token, _token or the bearer header. */
        public Account user() {
            String token = query.containsKey("access_token") ? query.get("access_token") : query.get("_token");
            String auth = headers.get("authorization");
            if ((token == null || token.isEmpty()) && auth != null && auth.startsWith("Bearer ")) {
                token = auth.substring(7);
            }
            Token t = token == null ? null : tokens.get(token);
            if (t == null) {
                throw new CloudException(9100, "Not signed in");
            }
            if (t.expiresAt < System.currentTimeMillis()) {
                throw new CloudException(9101, "Your session has expired, please sign in again");
            }
            return accounts.get(t.username);
        }
    }

    public interface Handler {
        /** Returns the result (JsonElement, or byte[] for raw bytes); null gives an empty result. */
        Object handle(Req req) throws Exception;
    }

    public static class Account {
        public String uid;
        public String username;
        public String password;
        public String salt = UUID.randomUUID().toString().substring(0, 8);
        public String challenge = "";
        public String messageKey = UUID.randomUUID().toString();
        public final List<String> boundApps = new ArrayList<>();
        public String pushToken;
    }

    public static class Token {
        public String username;
        public long expiresAt;
    }

    public static class Device {
        public String oid;
        public String odm;
        public String name;
        public String ak = UUID.randomUUID().toString().replace("-", "");
        public String owner;
        public String model;
        public String accessType;
        public String fwversion = "V1.0";
        public int status = 1;
        public boolean shade;
        public boolean anylock;
        public String homeId = "";
        public String roomId = "";
        public final List<String> sharedWith = new ArrayList<>();
    }

    public static class Message {
        public String emid = UUID.randomUUID().toString();
        public String to;
        public String oid = "";
        public int cate;
        public int action;
        public long ctime = System.currentTimeMillis();
        public boolean read;
        public String title = "";
        public String content = "";
        public String pending;
    }

    public static class Picture {
        public byte[] plain;
        public String oid;
        public String mac;
        public String mediaKey;
    }

    /**
     * Every account, token, device, message, recording and document lives only in these in-memory
     * collections of one CloudServer. A new instance starts empty, and nothing is kept after
     * stop() or after the process ends, unlike the cloud service it imitates.
     */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Token> tokens = new ConcurrentHashMap<>();
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> homes = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> rooms = new ConcurrentHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, JsonObject> commands = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> upgrades = new ConcurrentHashMap<>();
    public final Map<String, List<JsonObject>> recordings = new ConcurrentHashMap<>();
    public final Map<String, JsonElement> documents = new ConcurrentHashMap<>();
    public final Map<String, Picture> pictures = new ConcurrentHashMap<>();
    /** The videos of the cloud recordings, by their url path. */
    private final Map<String, byte[]> recordFiles = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> models = new ConcurrentHashMap<>();
    public final List<JsonObject> reports = new ArrayList<>();
    /** The areas the area list answers, in the order they were added. */
    public final List<JsonObject> areas = new ArrayList<>();
    /** Lifetime of new tokens. */
    public long tokenLifetimeMs = 3600_000L;
    /** Firmware from which a router uses the new detail page. */
    public String newPageFirmware = "V2";
    /** The app's north address (the crash API) that the server info names; null names this cloud. */
    public String appNorthUrl;
    /** The capabilities that the server info lists (e.g. "crashEventReport"). */
    public final List<String> capabilities = new ArrayList<>();

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Gson gson = new Gson();
    private HttpServer server;
    private HttpsServer https;
    private ExecutorService executor;

    public CloudServer() {
        accountRoutes();
        deviceRoutes();
        homeRoutes();
        commandRoutes();
        messageRoutes();
        cloudRoutes();
        rpcRoutes();
        areaRoutes();
    }

    public static void main(String[] args) throws IOException {
        CloudServer s = new CloudServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.addAccount("demo", "demo-pass");
        System.out.println(s.url());
    }

    public CloudServer start() throws IOException {
        return start(0);
    }

    public CloudServer start(int port) throws IOException {
        // Listens only on the loopback address, on the given port or on a free one when port is 0,
        // so only processes on this machine can reach it, unlike the remote cloud it imitates.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    /** Also answers over https (on another port), with the keys and certificate of ssl. */
    public void startHttps(SSLContext ssl) throws IOException {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(executor);
        https.createContext("/", this::serve);
        https.start();
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds or replaces an endpoint. */
    public void on(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    // ---- state set up by a run or a test ----

    public Account addAccount(String username, String password) {
        Account a = new Account();
        a.uid = "u" + ids.incrementAndGet();
        a.username = username;
        a.password = password;
        accounts.put(username, a);
        return a;
    }

    public Device addDevice(String owner, String oid, String odm, String name, String model, String accessType) {
        Device d = new Device();
        d.oid = oid;
        d.odm = odm;
        d.name = name;
        d.owner = owner;
        d.model = model;
        d.accessType = accessType;
        devices.put(oid, d);
        return d;
    }

    public Message addMessage(String to, String oid, int cate, int action, long ctime, String title) {
        Message m = new Message();
        m.to = to;
        m.oid = oid;
        m.cate = cate;
        m.action = action;
        m.ctime = ctime;
        m.title = title;
        synchronized (messages) {
            messages.add(m);
        }
        return m;
    }

    public void addRecording(String oid, String stream, long startts, long endts) {
        JsonObject r = new JsonObject();
        r.addProperty("stream", stream);
        r.addProperty("startts", startts);
        r.addProperty("endts", endts);
        r.addProperty("url", "/record/" + oid + "/" + stream + ".ts");
        recordings.computeIfAbsent(oid, k -> new ArrayList<>()).add(r);
    }

    /** A recording whose video is served at its url, over http and, once startHttps ran, https. */
    public void addRecording(String oid, String stream, long startts, long endts, byte[] video) {
        addRecording(oid, stream, startts, endts);
        recordFiles.put("/record/" + oid + "/" + stream + ".ts", video);
    }

    /** A picture served at /pic/{name}, encrypted with the media key of the camera. */
    public void addPicture(String name, byte[] plain, String oid, String mac, String mediaKey) {
        Picture p = new Picture();
        p.plain = plain;
        p.oid = oid;
        p.mac = mac;
        p.mediaKey = mediaKey;
        pictures.put(name, p);
    }

    /** An area of the area picker: its cloud, code, name and certificate type ("0" CA, "1" self-signed). */
    public void addArea(String scpDomain, String areaCode, String areaName, String certificateType) {
        JsonObject a = new JsonObject();
        a.addProperty("scpDomain", scpDomain);
        a.addProperty("areaCode", areaCode);
        a.addProperty("areaName", areaName);
        a.addProperty("certificateType", certificateType);
        synchronized (areas) {
            areas.add(a);
        }
    }

    /** Ends every session of the user at once, as a token that ran out would. */
    public void expireTokens(String username) {
        for (Token t : tokens.values()) {
            if (t.username.equals(username)) {
                t.expiresAt = 0;
            }
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath();
        req.rawQuery = ex.getRequestURI().getRawQuery();
        req.base = "http://" + ex.getRequestHeaders().getFirst("Host");
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            req.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        }
        if (req.rawQuery != null) {
            for (String pair : req.rawQuery.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    req.query.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
                }
            }
        }
        req.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        if (!req.body.isEmpty()) {
            try {
                req.json = JsonParser.parseString(req.body);
            } catch (Exception ignored) {
                req.json = null;
            }
        }
        Handler h = routes.get(req.method + " " + req.path);
        if (h == null) {
            for (Map.Entry<String, Handler> r : routes.entrySet()) {
                String key = r.getKey();
                if (key.endsWith("/*") && (req.method + " " + req.path).startsWith(key.substring(0, key.length() - 1))) {
                    h = r.getValue();
                    break;
                }
            }
        }
        byte[] out;
        int status = 200;
        String type = "application/json;charset=utf-8";
        if (h == null) {
            status = 404;
            out = "{\"code\":404,\"msg\":\"no such endpoint\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            JsonObject reply = new JsonObject();
            try {
                checkSignature(req);
                Object result = h.handle(req);
                if (result instanceof byte[]) {
                    type = "application/octet-stream";
                    out = (byte[]) result;
                    send(ex, status, type, out);
                    return;
                }
                if (result instanceof RawJson) {
                    out = ((RawJson) result).json.toString().getBytes(StandardCharsets.UTF_8);
                    status = ((RawJson) result).status;
                    send(ex, status, type, out);
                    return;
                }
                reply.addProperty("status", "ok");
                reply.add("result", result == null ? new JsonObject() : (JsonElement) result);
            } catch (CloudException e) {
                JsonObject err = new JsonObject();
                err.addProperty("code", e.code);
                err.addProperty("message", e.getMessage());
                reply.addProperty("status", "error");
                reply.add("error", err);
            } catch (Exception e) {
                status = 500;
                reply.addProperty("code", 500);
                reply.addProperty("msg", String.valueOf(e));
            }
            out = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        send(ex, status, type, out);
    }

    /** A reply sent as it is, without the status envelope (the RPC and oauth services). */
    public static class RawJson {
        public final int status;
        public final JsonElement json;

        public RawJson(int status, JsonElement json) {
            this.status = status;
            this.json = json;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * A query that carries _signature must be signed, over path?query (and the body for a POST),
     * with a key its sender holds: the device's access key, the user's message-centre key, the
     * login key or the client secret.
     */
    private void checkSignature(Req req) {
        String sig = req.query.get("_signature");
        if (sig == null) {
            return;
        }
        int i = req.rawQuery.lastIndexOf("&_signature=");
        String signed = req.path + "?" + req.rawQuery.substring(0, i);
        List<String> keys = new ArrayList<>();
        Device d = req.query.get("oid") == null ? null : devices.get(req.query.get("oid"));
        if (d != null) {
            keys.add(d.ak);
        }
        for (Account a : accounts.values()) {
            keys.add(a.messageKey);
        }
        keys.add(ZTELib.LOGIN_AK);
        keys.add(ZTELib.CLIENT_SECRET);
        int mode = "POST".equals(req.method) ? 1 : 0;
        for (String key : keys) {
            if (ZTELib.getInstence().getSignation(mode, signed, mode == 1 ? req.body : null, key).equals(sig)) {
                return;
            }
        }
        throw new CloudException(1003, "Bad signature");
    }

    // ---- helpers ----

    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], gson.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private Device ownDevice(Req req, String oid) {
        Account a = req.user();
        Device d = devices.get(oid);
        if (d == null || !(a.username.equals(d.owner) || d.sharedWith.contains(a.username))) {
            throw new CloudException(2001, "No such device");
        }
        return d;
    }

    /** A device call signed with its access key: the device itself. */
    private Device signedDevice(Req req) {
        Device d = devices.get(req.need("oid"));
        if (d == null) {
            throw new CloudException(2001, "No such device");
        }
        return d;
    }

    private JsonObject hostJson(Req req, Device d, String viewer) {
        JsonObject o = obj("oid", d.oid, "odm", d.odm, "name", d.name, "ak", d.ak, "model", d.model,
                "accessType", d.accessType, "url", req.base, "homeId", d.homeId, "roomId", d.roomId,
                "onlineStatus", d.status != 0);
        boolean shared = !d.owner.equals(viewer);
        o.addProperty("share", shared);
        o.addProperty("shareStatus", shared ? "2" : (d.sharedWith.isEmpty() ? "0" : "1"));
        return o;
    }

    private JsonArray hostsOf(Req req, Account a, String homeId, String roomId) {
        JsonArray arr = new JsonArray();
        for (Device d : devices.values()) {
            boolean mine = a.username.equals(d.owner) || d.sharedWith.contains(a.username);
            if (mine && (homeId == null || homeId.equals(d.homeId)) && (roomId == null || roomId.equals(d.roomId))) {
                arr.add(hostJson(req, d, a.username));
            }
        }
        return arr;
    }

    private static String sha256Hex(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    private Token issue(Account a) {
        Token t = new Token();
        t.username = a.username;
        t.expiresAt = System.currentTimeMillis() + tokenLifetimeMs;
        return t;
    }

    // ---- accounts, sessions, server info ----

    private void accountRoutes() {
        on("POST", "/oauth/token", req -> {
            Account a = accounts.get(String.valueOf(req.p("username")));
            if (a == null || !a.password.equals(req.p("password"))
                    || !ZTELib.CLIENT_SECRET.equals(req.p("client_secret"))) {
                return new RawJson(200, obj("error", "invalid_grant", "error_description", "Wrong user name or password"));
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, issue(a));
            return new RawJson(200, obj("access_token", token, "refresh_token", UUID.randomUUID().toString(),
                    "token_type", "bearer", "expires_in", tokenLifetimeMs / 1000, "scope", "read"));
        });
        on("GET", "/api/signin", req -> {
            Account a = req.user();
            return obj("user", obj("uid", a.uid, "username", a.username), "serverkeys", obj("messagecenter", a.messageKey));
        });
        on("GET", "/api/signout", req -> {
            Account a = req.user();
            tokens.values().removeIf(t -> t.username.equals(a.username));
            return null;
        });
        on("GET", "/api/signup-mobile", req -> {
            String username = req.need("username");
            if (accounts.containsKey(username)) {
                throw new CloudException(1000, "");
            }
            Account a = addAccount(username, req.need("password"));
            return obj("uid", a.uid);
        });
        on("GET", "/api/change-password", req -> {
            Account a = req.user();
            if (!a.password.equals(req.p("phrase"))) {
                throw new CloudException(1007, "Wrong password");
            }
            a.password = req.need("newphrase");
            return null;
        });
        on("GET", "/api/challenge", req -> {
            Cipher bf = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            bf.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ZTELib.getInstence().getBlowfishKeyWithServer()
                    .getBytes(StandardCharsets.UTF_8), "Blowfish"));
            Account a = accounts.get(new String(bf.doFinal(Base64.getDecoder().decode(req.need("username"))), StandardCharsets.UTF_8));
            if (a == null) {
                throw new CloudException(1005, "No such user");
            }
            a.challenge = UUID.randomUUID().toString().substring(0, 12);
            return obj("salt", a.salt, "challenge", a.challenge);
        });
        // bindUser: the password is hex(SHA(hex(SHA(password + salt)) + challenge)).
        on("POST", "/api/bindUser", req -> {
            Account a = req.user();
            Account target = accounts.get(req.need("username"));
            if (target == null || target.challenge.isEmpty()
                    || !sha256Hex(sha256Hex(target.password + target.salt) + target.challenge).equals(req.p("password"))) {
                throw new CloudException(1007, "Wrong password");
            }
            target.challenge = "";
            a.boundApps.add(req.need("appid"));
            return obj("appid", req.p("appid"));
        });
        on("GET", "/api/server-info", req -> {
            String b = req.base;
            return obj("hcmurl", b, "emcurl", b, "emcurlSCP2", b, "appRDUrl", b, "cloudstorageurl", b,
                    "app_act", b, "adstaturl", b, "appnorthurl", appNorthUrl == null ? b : appNorthUrl, "homehosturl", b + "/",
                    "ifttturl", b + "/", "privacyUrl", b + "/privacy/policy.html", "agreementurl", b + "/privacy/agreement.html",
                    "capabilityList", capabilities);
        });
        on("GET", "/api/use-new-page", req -> obj("resp", String.valueOf(req.p("fwversion")).compareTo(newPageFirmware) >= 0));
    }

    // ---- area picker: the list of areas and their clouds; its version changes with the list ----

    private void areaRoutes() {
        on("GET", "/api/get-domain-list", req -> {
            JsonArray list = new JsonArray();
            synchronized (areas) {
                areas.forEach(list::add);
            }
            JsonObject domain = new JsonObject();
            domain.addProperty("version", "V" + list.size());
            domain.add("domainInfo", list);
            return domain;
        });
    }

    // ---- devices ----

    private void deviceRoutes() {
        Handler list = req -> obj("hosts", hostsOf(req, req.user(), null, null));
        on("GET", "/api/list-hosts", list);
        on("GET", "/api/app/list-hosts", list);
        on("GET", "/api/host-info", req -> hostJson(req, ownDevice(req, req.need("oid")), req.user().username));
        on("POST", "/api/device-manage/bind", req -> {
            Account a = req.user();
            Device d = devices.get(req.need("oid"));
            if (d != null && d.owner != null && !d.owner.isEmpty() && !d.owner.equals(a.username)) {
                throw new CloudException(2021, "The device is bound to another account");
            }
            if (d == null) {
                d = addDevice(a.username, req.p("oid"), req.p("odm"), req.p("oid"), "", accessTypeOf(req.p("odm")));
            }
            d.owner = a.username;
            if (req.p("homeId") != null) d.homeId = req.p("homeId");
            if (req.p("roomId") != null) d.roomId = req.p("roomId");
            return hostJson(req, d, a.username);
        });
        on("POST", "/api/device-manage/unbind", req -> {
            Account a = req.user();
            Device d = ownDevice(req, req.need("oid"));
            if (!a.username.equals(d.owner)) {
                throw new CloudException(2002, "Only the owner can unbind");
            }
            devices.remove(d.oid);
            return null;
        });
        on("GET", "/api/device-manage/query-bindstatus", req -> {
            req.user();
            Device d = devices.get(req.need("oid"));
            return obj("bindStatus", d != null && d.owner != null ? 1 : 0);
        });
        on("POST", "/api/device-manage/set-home-room", req -> {
            for (JsonElement oid : JsonParser.parseString(req.need("oid")).getAsJsonArray()) {
                Device d = ownDevice(req, oid.getAsString());
                d.homeId = req.need("homeId");
                d.roomId = String.valueOf(req.p("roomId"));
            }
            return null;
        });
        on("GET", "/api/upsert-hostname", req -> {
            ownDevice(req, req.need("oid")).name = req.need("nickname");
            return null;
        });
        on("POST", "/api/upsert-hostname", req -> {
            ownDevice(req, req.need("oid")).name = req.need("nickname");
            return null;
        });
        on("POST", "/api/share-device/share", req -> {
            Account a = req.user();
            Device d = ownDevice(req, req.need("oid"));
            Account invitee = accounts.get(req.need("username"));
            if (invitee == null) {
                throw new CloudException(1005, "No such user");
            }
            Message m = addMessage(invitee.username, d.oid, 10, 1006, System.currentTimeMillis(), a.username + " shares " + d.name);
            m.pending = d.oid;
            return obj("messageId", m.emid);
        });
        on("POST", "/api/share-device/accept", req -> {
            Account a = req.user();
            Message m = findMessage(req.need("messageId"));
            if (m == null || !a.username.equals(m.to) || m.pending == null) {
                throw new CloudException(3001, "No such invitation");
            }
            if ("1".equals(req.p("accept"))) {
                devices.get(m.pending).sharedWith.add(a.username);
            }
            m.pending = null;
            return null;
        });
        on("POST", "/api/share-device/unshare", req -> {
            Account a = req.user();
            Device d = ownDevice(req, req.need("oid"));
            if (a.username.equals(d.owner)) {
                if (req.p("username") != null) d.sharedWith.remove(req.p("username"));
                else d.sharedWith.clear();
            } else {
                d.sharedWith.remove(a.username);
            }
            return null;
        });
        on("GET", "/api/get-shared-info-new", req -> {
            Device d = ownDevice(req, req.need("oid"));
            JsonArray users = new JsonArray();
            d.sharedWith.forEach(users::add);
            return obj("users", users);
        });
        // a router's own business calls, signed with its access key
        on("GET", "/api/v2/getrotdev", req -> {
            Device d = signedDevice(req);
            return obj("oid", d.oid, "type", d.model, "fwversion", d.fwversion, "hostname", d.name, "odm", d.odm, "status", d.status);
        });
        on("GET", "/api/keeplive", req -> {
            signedDevice(req).status = 1;
            return null;
        });
        // a camera's own business calls
        on("GET", "/api/v3/get-host-info", req -> {
            Device d = signedDevice(req);
            JsonObject state = obj("oid", d.oid, "status", d.status, "fwversion", d.fwversion, "shade", d.shade,
                    "anylock", d.anylock, "localtz", TimeZone.getDefault().getRawOffset() / 1000);
            return obj("config", obj("oid", d.oid, "name", d.name, "type", d.model), "state", state);
        });
        on("GET", "/api/v3/set-shade", req -> {
            signedDevice(req).shade = "1".equals(req.p("shade"));
            return null;
        });
        on("GET", "/api/v3/set-anylock", req -> {
            signedDevice(req).anylock = "1".equals(req.p("anylock"));
            return null;
        });
        on("GET", "/api/v3/clear-notify-status", req -> {
            signedDevice(req);
            return null;
        });
        // capability of a model: /api/ability/{model}/{firmware}[/5]
        on("GET", "/api/ability/*", req -> {
            String[] parts = req.path.split("/");
            JsonObject model = models.get(parts[3]);
            if (model == null) {
                throw new CloudException(2005, "Unknown model " + parts[3]);
            }
            req.user();
            if (parts.length > 5) {
                return obj("type", parts[3], "abilities", model.get("abilities"));
            }
            JsonObject cam = model.deepCopy();
            cam.addProperty("type", parts[3]);
            JsonArray fw = new JsonArray();
            fw.add(parts[4]);
            cam.add("fwversions", fw);
            return cam;
        });
        on("GET", "/api/v1/marketall", req -> {
            String locale = String.valueOf(req.p("locale"));
            JsonArray items = new JsonArray();
            for (JsonObject m : models.values()) {
                items.add(obj("type", m.get("_id"), "title", locale.startsWith("zh") ? "设备" : "Device"));
            }
            return obj("locale", locale, "items", items);
        });
        on("POST", "/api/ad-stat/v1/report", req -> {
            synchronized (reports) {
                reports.add(req.json.getAsJsonObject());
            }
            return obj("count", reports.size());
        });
        Handler diag = req -> {
            String sn = req.need("accType");
            JsonObject doc = (JsonObject) documents.computeIfAbsent("diag/" + sn, k -> obj("enable", "0", "method", "", "params", ""));
            if (req.path.endsWith("set-diag-enable")) doc.addProperty("enable", req.p("params"));
            if (req.path.endsWith("set-diagnosis")) {
                doc.addProperty("method", req.p("method"));
                doc.addProperty("params", req.p("params"));
            }
            return doc;
        };
        on("POST", "/api/v3/get-diag-chan-status", diag);
        on("POST", "/api/v3/get-diag-result", diag);
        on("POST", "/api/v3/set-diagnosis", diag);
        on("POST", "/api/v3/set-diag-enable", diag);
    }

    private static String accessTypeOf(String odm) {
        return "5".equals(odm) ? "FM-Router1.0" : "1".equals(odm) ? "FM-Camera1.0" : "SCP-ZLink2.0";
    }

    // ---- homes and rooms ----

    private void homeRoutes() {
        on("POST", "/api/home-manage/create-home", req -> {
            Account a = req.user();
            JsonObject home = obj("homeId", newId("h"), "homeName", req.need("homeName"), "owner", a.username);
            homes.put(home.get("homeId").getAsString(), home);
            return home;
        });
        on("GET", "/api/home-manage/query-list", req -> {
            Account a = req.user();
            JsonArray arr = new JsonArray();
            homes.values().stream().filter(h -> h.get("owner").getAsString().equals(a.username)).forEach(arr::add);
            return obj("homes", arr);
        });
        on("POST", "/api/room-manage/create-room", req -> {
            Account a = req.user();
            JsonObject home = homes.get(req.need("homeId"));
            if (home == null || !home.get("owner").getAsString().equals(a.username)) {
                throw new CloudException(2010, "No such home");
            }
            JsonObject room = obj("roomId", newId("r"), "roomName", req.need("roomName"), "homeId", req.p("homeId"));
            rooms.put(room.get("roomId").getAsString(), room);
            return room;
        });
        on("GET", "/api/room-manage/query-list", req -> {
            req.user();
            String homeId = req.need("homeId");
            JsonArray arr = new JsonArray();
            rooms.values().stream().filter(r -> r.get("homeId").getAsString().equals(homeId)).forEach(arr::add);
            return obj("rooms", arr);
        });
        on("GET", "/api/device-manage/ztelife2.0/query-list", req ->
                obj("hosts", hostsOf(req, req.user(), req.p("homeId"), req.p("roomId"))));
    }

    // ---- commands forwarded to devices ----

    private void commandRoutes() {
        on("POST", "/api/v1/self-app/mqtt-forwarding", req -> {
            Account a = req.user();
            JsonArray results = new JsonArray();
            for (JsonElement e : req.json.getAsJsonObject().getAsJsonArray("cmdList")) {
                JsonObject cmd = e.getAsJsonObject();
                Device d = devices.get(cmd.has("sn") ? cmd.get("sn").getAsString() : "");
                boolean ok = d != null && (a.username.equals(d.owner)) && d.status != 0;
                results.add(obj("sn", cmd.has("sn") ? cmd.get("sn").getAsString() : "", "code", ok ? 0 : 1,
                        "result", ok ? "done" : "device offline or not yours"));
            }
            String id = newId("cmd");
            commands.put(id, obj("pollID", id, "results", results));
            return obj("pollID", id);
        });
        on("POST", "/api/v1/self-app/get-mqtt-forwarding-result", req -> {
            req.user();
            JsonObject r = commands.get(req.need("pollID"));
            if (r == null) {
                throw new CloudException(4001, "No such command");
            }
            return r;
        });
        on("POST", "/api/v1/self-app/one-key-upgrade/exec-upgrade", req -> {
            Account a = req.user();
            for (JsonElement e : req.json.getAsJsonObject().getAsJsonArray("cmdList")) {
                JsonObject cmd = e.getAsJsonObject();
                Device d = devices.get(cmd.get("sn").getAsString());
                if (d == null || !a.username.equals(d.owner)) {
                    throw new CloudException(2001, "No such device");
                }
                d.fwversion = cmd.get("newVersion").getAsString();
                d.status = 2;
                upgrades.put(d.oid, obj("sn", d.oid, "newVersion", d.fwversion, "state", "upgrading"));
            }
            return null;
        });
        on("POST", "/api/v1/self-app/one-key-upgrade/get-upgrade-result", req -> {
            req.user();
            JsonArray arr = new JsonArray();
            for (JsonElement e : req.json.getAsJsonObject().getAsJsonArray("snList")) {
                JsonObject u = upgrades.get(e.getAsString());
                arr.add(u == null ? obj("sn", e.getAsString(), "state", "none") : u);
            }
            return obj("list", arr);
        });
    }

    // ---- message centre and push ----

    private Message findMessage(String emid) {
        synchronized (messages) {
            for (Message m : messages) {
                if (m.emid.equals(emid)) {
                    return m;
                }
            }
        }
        return null;
    }

    private List<Message> messagesOf(Req req, Account a) {
        String oid = req.p("oid");
        String cate = req.p("cate");
        List<Message> out = new ArrayList<>();
        synchronized (messages) {
            for (Message m : messages) {
                if (m.to.equals(a.username) && (oid == null || oid.equals(m.oid))
                        && (cate == null || cate.equals(String.valueOf(m.cate)))) {
                    out.add(m);
                }
            }
        }
        out.sort((x, y) -> Long.compare(y.ctime, x.ctime));
        return out;
    }

    private static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(ms));
    }

    private void messageRoutes() {
        Handler page = req -> {
            List<Message> list = messagesOf(req, req.user());
            int size = req.p("pagesize") == null ? 20 : Integer.parseInt(req.p("pagesize"));
            int num = req.p("pagenum") == null ? 1 : Integer.parseInt(req.p("pagenum"));
            JsonArray arr = new JsonArray();
            for (int i = (num - 1) * size; i < Math.min(list.size(), num * size); i++) {
                arr.add(gson.toJsonTree(list.get(i)));
            }
            return obj("total", list.size(), "list", arr);
        };
        on("GET", "/api/v3/emc/list-emc-page", page);
        on("GET", "/api/v3/emc/list-emc-detail", page);
        on("GET", "/api/v3/emc/list-emc-summary", page);
        Handler calendar = req -> {
            JsonArray days = new JsonArray();
            for (Message m : messagesOf(req, req.user())) {
                if (!days.contains(gson.toJsonTree(day(m.ctime)))) {
                    days.add(day(m.ctime));
                }
            }
            return obj("calendar", days);
        };
        on("GET", "/api/v3/emc/alarm-calendar", calendar);
        on("GET", "/api/v3/emc/message-calendar", calendar);
        Handler read = req -> {
            for (Message m : messagesOf(req, req.user())) {
                if (req.p("emid") == null || req.p("emid").equals(m.emid)) {
                    m.read = true;
                }
            }
            return null;
        };
        on("GET", "/api/v3/emc/set-emc-read", read);
        on("GET", "/api/v3/emc/set-system-message-read", read);
        Handler remove = req -> {
            List<Message> mine = messagesOf(req, req.user());
            String dayParam = req.p("day");
            synchronized (messages) {
                for (Message m : mine) {
                    if ((req.p("emid") == null || req.p("emid").equals(m.emid)) && (dayParam == null || dayParam.equals(day(m.ctime)))) {
                        messages.remove(m);
                    }
                }
            }
            return null;
        };
        on("GET", "/api/v3/emc/remove-emc", remove);
        on("GET", "/api/v3/emc/remove-alarm-calendar", remove);
        on("GET", "/api/v3/emc/remove-message-calendar", remove);
        on("GET", "/api/v3/userenv/set-pushtoken", req -> {
            Account a = req.user();
            boolean accept = !"false".equals(req.p("acceptpush"));
            a.pushToken = accept ? req.p("pushtoken") : null;
            return obj("pushaccount", a.uid, "pushtoken", a.pushToken, "acceptpush", accept);
        });
        on("GET", "/api/v3/userenv/change-nickname", req -> {
            ownDevice(req, req.need("oid")).name = req.need("nickname");
            return null;
        });
        on("POST", "/api/v3/userenv/set-userenv", req -> {
            for (JsonElement e : req.json.getAsJsonObject().getAsJsonArray("devices")) {
                JsonObject o = e.getAsJsonObject();
                Device d = devices.get(o.get("oid").getAsString());
                if (d != null) d.name = o.get("nickname").getAsString();
            }
            return null;
        });
    }

    // ---- cloud recordings and pictures ----

    private void cloudRoutes() {
        Handler groups = req -> {
            Device d = signedDevice(req);
            long start = req.p("startts") == null ? 0 : Long.parseLong(req.p("startts"));
            long end = req.p("endts") == null ? Long.MAX_VALUE : Long.parseLong(req.p("endts"));
            JsonArray arr = new JsonArray();
            for (JsonObject r : recordings.getOrDefault(d.oid, new ArrayList<>())) {
                if (r.get("startts").getAsLong() < end && r.get("endts").getAsLong() > start) {
                    arr.add(r);
                }
            }
            return obj("total", arr.size(), "tsgroups", arr);
        };
        on("GET", "/api/v3/cloud/get-camera-tsgroups", groups);
        on("GET", "/api/v3/cloud/get-camera-tsgroups-page", groups);
        Handler remove = req -> {
            Device d = signedDevice(req);
            List<JsonObject> list = recordings.getOrDefault(d.oid, new ArrayList<>());
            List<String> streams = new ArrayList<>();
            if (req.json != null && req.json.getAsJsonObject().has("stream")) {
                for (JsonElement e : req.json.getAsJsonObject().getAsJsonArray("stream")) streams.add(e.getAsString());
            } else if (req.p("stream") != null) {
                streams.add(req.p("stream"));
            }
            if ("day".equals(req.p("scope"))) {
                long start = Long.parseLong(req.need("startts"));
                long end = Long.parseLong(req.need("endts"));
                list.removeIf(r -> r.get("startts").getAsLong() >= start && r.get("startts").getAsLong() < end);
            } else {
                list.removeIf(r -> streams.contains(r.get("stream").getAsString()));
            }
            return obj("total", list.size());
        };
        on("GET", "/api/v3/cloud/remove-camera-tsgroups", remove);
        on("POST", "/api/v3/cloud/remove-camera-tsgroups", remove);
        // the url of the recording that starts at ts (seconds for a cloud video, ms for an alarm clip), of the
        // type asked (http or https)
        on("GET", "/api/v3/get-play-url", req -> {
            Device d = ownDevice(req, req.need("oid"));
            long ts = Long.parseLong(req.need("ts"));
            for (JsonObject r : recordings.getOrDefault(d.oid, new ArrayList<>())) {
                long start = r.get("startts").getAsLong();
                if (start == ts || start * 1000 == ts) {
                    String host = "https".equals(req.p("type")) && https != null
                            ? "https://127.0.0.1:" + https.getAddress().getPort() : url();
                    return obj("url", host + r.get("url").getAsString());
                }
            }
            throw new CloudException(9000, "No such recording");
        });
        on("GET", "/record/*", req -> {
            byte[] video = recordFiles.get(req.path);
            return video == null ? new RawJson(404, obj("code", 404, "msg", "No such recording")) : video;
        });
        // an encrypted picture: the bytes, a 0x01 end mark, zeros to the AES block, AES-128/ECB
        on("GET", "/pic/*", req -> {
            Picture p = pictures.get(req.path.substring(5));
            if (p == null) {
                throw new CloudException(404, "No such picture");
            }
            byte[] key = ZTELib.getInstence().getSectetKey(p.oid, p.mac, p.mediaKey, new byte[16], 16);
            int len = (p.plain.length / 16 + 1) * 16;
            byte[] padded = new byte[len];
            System.arraycopy(p.plain, 0, padded, 0, p.plain.length);
            padded[p.plain.length] = 1;
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(padded);
        });
    }

    // ---- RPC services: IFTTT linkages and scenes, home-host documents ----

    private RawJson rpcError(int status, int code, String msg) {
        return new RawJson(status, obj("code", code, "msg", msg));
    }

    private void rpcRoutes() {
        Handler linkages = req -> {
            try {
                req.user();
            } catch (CloudException e) {
                return rpcError(401, e.code, e.getMessage());
            }
            String rest = req.path.substring("/api/iftttapp/v1/".length());
            String[] parts = rest.split("/");
            String kind = parts[0];
            String id = parts.length > 1 ? parts[1] : null;
            if (id == null && "POST".equals(req.method)) {
                JsonObject doc = req.json.getAsJsonObject();
                doc.addProperty("id", newId(kind.substring(0, 1)));
                documents.put(kind + "/" + doc.get("id").getAsString(), doc);
                return new RawJson(200, doc);
            }
            if (id == null || "records".equals(id)) {
                // the records are those of the linkages whose trigger names a lock (its mac) in keys
                List<String> keys = id == null ? null : List.of(String.valueOf(req.query.get("keys")).split(","));
                JsonArray arr = new JsonArray();
                for (Map.Entry<String, JsonElement> e : documents.entrySet()) {
                    if (!e.getKey().startsWith(kind + "/")) continue;
                    JsonObject trigger = e.getValue().getAsJsonObject().getAsJsonObject("trigger");
                    if (keys == null || trigger != null && trigger.has("mac") && keys.contains(trigger.get("mac").getAsString())) {
                        arr.add(e.getValue());
                    }
                }
                return new RawJson(200, obj("total", arr.size(), "list", arr));
            }
            JsonElement doc = documents.get(kind + "/" + id);
            if (doc == null) {
                return rpcError(404, 404, "No such " + kind);
            }
            if (parts.length > 2 && "execute".equals(parts[2])) {
                doc.getAsJsonObject().addProperty("executed", doc.getAsJsonObject().has("executed") ? doc.getAsJsonObject().get("executed").getAsInt() + 1 : 1);
                return new RawJson(200, doc);
            }
            if (parts.length > 2 && "members".equals(parts[2])) {
                return new RawJson(200, obj("sceneMembers", doc.getAsJsonObject().get("sceneMembers")));
            }
            switch (req.method) {
                case "DELETE":
                    documents.remove(kind + "/" + id);
                    return new RawJson(200, obj("id", id));
                case "PUT":
                    JsonObject changed = req.json.getAsJsonObject();
                    changed.addProperty("id", id);
                    documents.put(kind + "/" + id, changed);
                    return new RawJson(200, changed);
                default:
                    return new RawJson(200, doc);
            }
        };
        for (String m : new String[]{"GET", "POST", "PUT", "DELETE"}) {
            on(m, "/api/iftttapp/v1/*", linkages);
            on(m, "/homehost/*", req -> {
                try {
                    req.user();
                } catch (CloudException e) {
                    return rpcError(401, e.code, e.getMessage());
                }
                String key = req.path;
                switch (req.method) {
                    case "GET":
                        JsonElement doc = documents.get(key);
                        return doc == null ? rpcError(404, 404, "No such document") : new RawJson(200, doc);
                    case "DELETE":
                        documents.remove(key);
                        return new RawJson(200, new JsonObject());
                    default:
                        documents.put(key, req.json == null ? new JsonObject() : req.json);
                        return new RawJson(200, req.json == null ? new JsonObject() : req.json);
                }
            });
        }
    }
}
