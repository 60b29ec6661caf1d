/*
 * Stand-in for the network-test platform's remote servers (they are not reachable here): one small
 * HTTP/1.1 server on loopback that plays the platform server (server check, server match list,
 * IP information, config files with their md5 list, result and log upload) and the speed-test
 * server (queue key, download stream, upload sink), and serves the test targets (web page, video
 * file, download files). Every answer is computed from the request and the server's own state.
 * Tests start it in-process and point the engine at it through ServerConfig.serverBaseUrl.
 */
package com.caict.speed.standin;

import com.caict.speed.api.Jni;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class PlatformServer implements AutoCloseable {
    /** A speed-test server this platform lists in its match answer. */
    public static class SpeedHost {
        public final String id, name, province, city, ip;
        public final int port;

        public SpeedHost(String id, String name, String province, String city, String ip, int port) {
            this.id = id; this.name = name; this.province = province; this.city = city; this.ip = ip; this.port = port;
        }
    }

    /** What the platform knows of an address: its operator id and place. */
    public static class IpInfo {
        public final int operatorId;
        public final String operator, region, city;

        public IpInfo(int operatorId, String operator, String region, String city) {
            this.operatorId = operatorId; this.operator = operator; this.region = region; this.city = city;
        }
    }

    private final ServerSocket socket;
    private final Thread acceptor;
    private volatile boolean closed;
    public final List<SpeedHost> speedHosts = Collections.synchronizedList(new ArrayList<>());
    /** The platform servers it plays, as the Host that a request names (host:port); its own address to begin with. */
    public final List<String> platformHosts = Collections.synchronizedList(new ArrayList<>());
    /** Config files by name; advertisedMd5 may give a file an md5 other than its content's. */
    public final Map<String, byte[]> configFiles = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, String> advertisedMd5 = Collections.synchronizedMap(new HashMap<>());
    /** Config entry name to file name, as the md5 list reports them. */
    public final Map<String, String> configEntries = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The outer address the platform sees for a loopback client (its NAT), and what it knows of addresses. */
    public volatile String outerAddress = "";
    public final Map<String, IpInfo> ipInfo = Collections.synchronizedMap(new HashMap<>());
    /** Uploaded files by path, as file name to bytes. */
    public final Map<String, Map<String, byte[]>> uploads = Collections.synchronizedMap(new HashMap<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> queueKeys = Collections.synchronizedMap(new HashMap<>());
    public volatile int videoBytes = 1200 * 1024;
    public volatile long downloadStreamLimit = 1L << 30;
    /** Bytes per second one speed-test connection may move (0: as fast as loopback goes), like a line rate. */
    public volatile long rateLimit = 0;

    public PlatformServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(this::acceptLoop, "platform-standin");
        acceptor.setDaemon(true);
        acceptor.start();
        platformHosts.add("127.0.0.1:" + port());
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void addConfigFile(String entry, String fileName, byte[] content) {
        configEntries.put(entry, fileName);
        configFiles.put(fileName, content);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        socket.close();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "platform-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            // the target runs to the last space: clients may leave spaces in a query unescaped
            int sp1 = lines[0].indexOf(' '), sp2 = lines[0].lastIndexOf(' ');
            if (sp1 < 0) return;
            String method = lines[0].substring(0, sp1);
            String target = sp2 > sp1 ? lines[0].substring(sp1 + 1, sp2) : lines[0].substring(sp1 + 1);
            // a request that reaches it as an HTTP proxy names the whole url
            target = target.replaceFirst("^http://[^/]*", "");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int k = lines[i].indexOf(':');
                if (k > 0) headers.put(lines[i].substring(0, k).trim().toLowerCase(), lines[i].substring(k + 1).trim());
            }
            String path = target;
            Map<String, String> query = new HashMap<>();
            int q = target.indexOf('?');
            if (q >= 0) {
                path = target.substring(0, q);
                for (String kv : target.substring(q + 1).split("&")) {
                    int e = kv.indexOf('=');
                    if (e > 0) query.put(kv.substring(0, e), decode(kv.substring(e + 1)));
                }
            }
            requests.add(method + " " + path);
            route(method, path, query, headers, in, out, c);
        } catch (Exception e) {
            // a client that goes away mid-answer ends its connection only
        }
    }

    private void route(String method, String path, Map<String, String> query, Map<String, String> headers,
                       InputStream in, OutputStream out, Socket c) throws Exception {
        if (path.equals("/dataServer/valid_server.php")) {
            send(out, 200, "application/json", "{\"valid\":" + platformHosts.contains(headers.get("host")) + "}");
        } else if (path.equals("/dataServer/mobilematch_list.php")) {
            JSONArray list = new JSONArray();
            for (SpeedHost h : new ArrayList<>(speedHosts)) {
                list.put(new JSONObject().put("hostid", h.id).put("pname", h.province).put("city", h.city)
                        .put("port", String.valueOf(h.port)).put("hostname", h.name).put("hostip", h.ip));
            }
            send(out, 200, "application/json", list.toString());
        } else if (path.equals("/dataServer/ipinfo.php")) {
            String ip = query.containsKey("ip") ? query.get("ip")
                    : (c.getInetAddress().isLoopbackAddress() ? outerAddress : c.getInetAddress().getHostAddress());
            IpInfo info = ipInfo.get(ip);
            JSONObject o = new JSONObject().put("ip", ip == null ? "" : ip);
            if (info != null) {
                o.put("operid", info.operatorId).put("oper", info.operator).put("region", info.region).put("city", info.city);
            }
            o.put("session", UUID.nameUUIDFromBytes(String.valueOf(ip).getBytes(StandardCharsets.UTF_8)).toString());
            send(out, 200, "application/json", o.toString());
        } else if (path.equals("/mobileapp/Config/ConfigMD5.php")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> e : new LinkedHashMap<>(configEntries).entrySet()) {
                String file = e.getValue();
                String md5 = advertisedMd5.containsKey(file) ? advertisedMd5.get(file) : md5(configFiles.get(file));
                list.put(new JSONObject().put("name", e.getKey()).put("md5", md5).put("filename", file));
            }
            send(out, 200, "application/json", list.toString());
        } else if (path.startsWith("/mobileapp/Config/")) {
            byte[] file = configFiles.get(path.substring("/mobileapp/Config/".length()));
            if (file == null) send(out, 404, "text/plain", "not found");
            else send(out, 200, "application/octet-stream", file);
        } else if (method.equals("POST") && (path.equals("/dataServer/upload_data_std.php") || path.equals("/mobileapp/upload_log_std.php"))) {
            byte[] body = readBody(in, headers);
            storeUpload(path, headers.get("content-type"), body);
            send(out, 200, "application/json", "{\"code\":0}");
        } else if (path.equals("/speed/dovalid")) {
            send(out, 200, "text/plain", queue(query));
        } else if (path.startsWith("/speed/File(") && path.endsWith(".dl")) {
            if (!Boolean.TRUE.equals(queueKeys.get(query.get("key")))) {
                send(out, 403, "text/plain", "no key");
                return;
            }
            stream(out, downloadStreamLimit, rateLimit);
        } else if (method.equals("POST") && path.equals("/speed/doAnalsLoad.do")) {
            byte[] buf = new byte[16 * 1024];
            long begin = System.nanoTime(), got = 0;
            // The upload sink reads to the end of the stream and writes no HTTP response at all,
            // so the client sees only the connection close.
            for (int n; (n = in.read(buf)) > 0; got += n) {
                pace(begin, got, rateLimit);
            }
        } else if (path.endsWith(".html")) {
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
            StringBuilder page = new StringBuilder("<html><head><title>" + name + "</title></head><body>");
            for (int i = 0; i < 200; i++) page.append("<p>").append(name).append(" line ").append(i).append("</p>");
            send(out, 200, "text/html", page.append("</body></html>").toString());
        } else if (path.startsWith("/video/")) {
            send(out, 200, "video/mp4", bytes(videoBytes, path), rateLimit);
        } else if (path.startsWith("/files/")) {
            // /files/<n>k.bin is a file of n KiB
            String name = path.substring(7);
            int kib = Integer.parseInt(name.replaceAll("\\D", ""));
            send(out, 200, "application/octet-stream", bytes(kib * 1024, path), rateLimit);
        } else {
            send(out, 404, "text/plain", "not found");
        }
    }

    /** The queue: a signed request gets "1|key"; a request that names a key releases it. */
    private String queue(Map<String, String> q) {
        String key = q.get("key");
        if (key != null && !key.isEmpty()) {
            return queueKeys.remove(key) != null ? "0|released" : "-1";
        }
        String text = String.format("%s,%s,%s,%s,%s,%s", "", q.getOrDefault("imei", ""), q.getOrDefault("model", ""),
                q.getOrDefault("time", ""), q.getOrDefault("bandwidth", ""), q.getOrDefault("app", ""));
        if (!Jni.b(text).equals(q.get("token"))) return "-1";
        String newKey = UUID.randomUUID().toString().replace("-", "");
        queueKeys.put(newKey, true);
        return "1|" + newKey;
    }

    private void storeUpload(String path, String contentType, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = contentType == null ? "" : contentType.replaceAll(".*boundary=", "");
        int nameAt = text.indexOf("filename=\"");
        int dataAt = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n--" + boundary);
        if (nameAt < 0 || dataAt < 0 || end < dataAt) return;
        String name = text.substring(nameAt + 10, text.indexOf('"', nameAt + 10));
        byte[] data = new byte[end - dataAt - 4];
        System.arraycopy(body, dataAt + 4, data, 0, data.length);
        uploads.computeIfAbsent(path, k -> Collections.synchronizedMap(new LinkedHashMap<>())).put(name, data);
    }

    private static String decode(String v) {
        try {
            // A plus sign is escaped before decoding, so a '+' in a query value stays a plus,
            // whereas form decoding as URLDecoder does it turns it into a space.
            return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return v;
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, state = 0;
        while ((c = in.read()) >= 0) {
            b.write(c);
            // Only four CR or LF characters in a row end the head, so a head closed by a bare
            // "\n\n", which HTTP parsers are advised to accept, is not taken as ended here.
            state = (c == '\r' || c == '\n') ? state + 1 : 0;
            if (state == 4) return b.toString("ISO-8859-1").trim();
        }
        return null;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        // The body length comes only from Content-Length; a chunked body, which HTTP/1.1 permits,
        // is read as empty here.
        int len = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        byte[] body = new byte[len];
        int off = 0;
        while (off < len) {
            int n = in.read(body, off, len - off);
            if (n < 0) break;
            off += n;
        }
        return body;
    }

    private static void send(OutputStream out, int status, String type, String body) throws IOException {
        send(out, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        send(out, status, type, body, 0);
    }

    /** Answers with body, sending it at rate bytes per second (0: at once). */
    private static void send(OutputStream out, int status, String type, byte[] body, long rate) throws IOException {
        // Every status but 200 carries the reason phrase "Error", and each answer closes its
        // connection, whereas HTTP/1.1 keeps connections open by default.
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        long begin = System.nanoTime();
        for (int off = 0; off < body.length; off += 16 * 1024) {
            pace(begin, off, rate);
            out.write(body, off, Math.min(16 * 1024, body.length - off));
        }
        out.flush();
    }

    /** An endless-looking file: random bytes until the limit or until the client goes away. */
    private static void stream(OutputStream out, long limit, long rate) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + limit
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        byte[] buf = new byte[64 * 1024];
        new Random().nextBytes(buf);
        long begin = System.nanoTime();
        for (long sent = 0; sent < limit; sent += buf.length) {
            pace(begin, sent, rate);
            out.write(buf, 0, (int) Math.min(buf.length, limit - sent));
        }
        out.flush();
    }

    /** Waits until moving done bytes since begin keeps to rate bytes per second. */
    private static void pace(long begin, long done, long rate) {
        if (rate <= 0) return;
        long due = begin + done * 1_000_000_000L / rate;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static byte[] bytes(int n, String seed) {
        byte[] b = new byte[n];
        new Random(seed.hashCode()).nextBytes(b);
        return b;
    }

    public static String md5(byte[] data) {
        if (data == null) return "";
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
