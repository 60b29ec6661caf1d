/*
 * Stand-in for the log server and the crash API (remote servers): a small HTTP server on the
 * loopback that answers the app's log-task, log-upload, feedback, salvage-task, crash-upload and
 * crash-event calls from its own state. Tasks are queued per app id by the test; uploads are kept
 * by file name; feedback is accepted only for a file that was uploaded; a crash event is accepted
 * only when its signature matches the HMAC-SHA1 of its base parameters with the key given here.
 * client() is an OkHttp client that sends every request, whatever its host, to this server.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MultipartReader;
import okhttp3.OkHttpClient;
import okio.Buffer;

public final class LogServer {

    private static LogServer instance;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, Deque<Map<String, Object>>> tasks = new HashMap<>();
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> feedbackTaskIds = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, byte[]> crashUploads = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> crashEvents = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> salvageStatus = new HashMap<>();
    private String signKey = "";
    /** While set, feedback is refused, as by a server in trouble. */
    public volatile boolean feedbackDown;

    private LogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The one server of this process, started on first use. */
    public static synchronized LogServer get() {
        if (instance == null) {
            try {
                instance = new LogServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** A client whose requests all reach this server (scheme, host and port replaced). */
    public OkHttpClient client() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1")
                    .port(server.getAddress().getPort()).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
    }

    public synchronized void addTask(String appId, String taskId, long beginTime, long endTime) {
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("taskId", taskId);
        task.put("selectModules", Collections.singletonList("all"));
        task.put("beginTime", beginTime);
        task.put("endTime", endTime);
        tasks.computeIfAbsent(appId, k -> new ArrayDeque<>()).add(task);
    }

    public synchronized void setSalvageStatus(String empId, int status) {
        salvageStatus.put(empId, status);
    }

    public synchronized int salvageStatus(String empId) {
        return salvageStatus.getOrDefault(empId, 0);
    }

    public void setSignKey(String key) {
        signKey = key;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String answer;
        synchronized (this) {
            if (path.contains("/feedback/client/log/task/")) {
                Deque<Map<String, Object>> queue = tasks.get(path.substring(path.lastIndexOf('/') + 1));
                answer = queue == null || queue.isEmpty() ? reply("1004", "no task", null) : reply("0000", "", queue.poll());
            } else if (path.endsWith("/file/upload")) {
                String name = storeParts(ex, body, "file", uploads);
                answer = name == null ? reply("2001", "no file", null) : reply("0000", "", "/files/" + name);
            } else if (path.endsWith("/feedback/client/user")) {
                JsonObject fb = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                String url = fb.has("logUrl") ? fb.get("logUrl").getAsString() : "";
                boolean known = !feedbackDown && url.startsWith("/files/") && uploads.containsKey(url.substring(7));
                if (known) feedbackTaskIds.add(fb.get("logTaskId").getAsString());
                answer = known ? reply("0000", "", null) : reply("3001", "unknown file " + url, null);
            } else if (path.endsWith("/log/getTask")) {
                answer = reply("0000", "", salvageStatus(query.getOrDefault("empId", "")));
            } else if (path.endsWith("/log/updateTaskStatus")) {
                int status = Integer.parseInt(query.getOrDefault("status", "0"));
                salvageStatus.put(query.getOrDefault("empNo", ""), status);
                answer = reply("0000", "", status);
            } else if (path.endsWith("/upload")) {
                String name = storeParts(ex, body, "multipartFile", crashUploads);
                answer = name == null ? reply("2001", "no file", null) : reply("0000", "", null);
            } else if (path.endsWith("/api/v3/scpnorth/api/eventreport")) {
                boolean signed = signatureOk(ex.getRequestURI().getRawQuery(), query);
                if (signed) crashEvents.add(new String(body, StandardCharsets.UTF_8));
                answer = signed ? "{\"status\":\"ok\",\"result\":{},\"error\":{\"code\":0,\"message\":\"\"}}"
                        : "{\"status\":\"error\",\"result\":{},\"error\":{\"code\":401,\"message\":\"bad signature\"}}";
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String reply(String code, String msg, Object bo) {
        Map<String, Object> codeMap = new LinkedHashMap<>();
        codeMap.put("code", code);
        codeMap.put("msg", msg);
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("code", codeMap);
        all.put("bo", bo);
        return gson.toJson(all);
    }

    /** Keeps the multipart parts named partName; returns the last file name, or null. */
    private String storeParts(HttpExchange ex, byte[] body, String partName, Map<String, byte[]> into) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return null;
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        String name = null;
        try (MultipartReader reader = new MultipartReader(new Buffer().write(body), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                if (disposition != null && disposition.contains("name=\"" + partName + "\"")) {
                    int f = disposition.indexOf("filename=\"");
                    name = f < 0 ? partName : disposition.substring(f + 10, disposition.indexOf('"', f + 10));
                    into.put(name, part.body().readByteArray());
                }
            }
        }
        return name;
    }

    /** The query's signature against the HMAC-SHA1 of "POST/<path>?<base parameters>". */
    private boolean signatureOk(String rawQuery, Map<String, String> query) {
        StringBuilder signed = new StringBuilder();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String key = URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8);
            if (key.equals("signature") || key.equals("_signature") || key.equals("ak") || key.equals("access_token")) continue;
            if (signed.length() > 0) signed.append('&');
            signed.append(key).append('=').append(URLEncoder.encode(query.get(key), StandardCharsets.UTF_8));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(signKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(
                    ("POST/api/v3/scpnorth/api/eventreport?" + signed).getBytes(StandardCharsets.UTF_8)));
            return expected.equals(query.get("signature"));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }
}
