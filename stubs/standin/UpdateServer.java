/*
 * Stand-in for the app update server (a remote server): a small HTTP server on the loopback with
 * its own list of versions per app id. It answers the version check (a newer version, as a
 * bsdiff patch made here against the version the client has when the client can patch, else
 * whole), the batch check and the version-info call, and serves the files it made.
 * breakPatches makes it serve patches that can't be applied.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UpdateServer {

    private static UpdateServer instance;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, List<Version>> apps = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    public volatile boolean breakPatches;

    private static final class Version {
        final int code;
        final String name;
        final String summary;
        final byte[] content;

        Version(int code, String name, String summary, byte[] content) {
            this.code = code;
            this.name = name;
            this.summary = summary;
            this.content = content;
        }
    }

    private UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized UpdateServer get() {
        if (instance == null) {
            try {
                instance = new UpdateServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Adds a version of an app; content is the package (a zip for RN apps, an APK else). */
    public synchronized void addVersion(String appId, int code, String name, String summary, byte[] content) {
        apps.computeIfAbsent(appId, k -> new ArrayList<>()).add(new Version(code, name, summary, content));
    }

    private Version latest(String appId) {
        Version best = null;
        for (Version v : apps.getOrDefault(appId, new ArrayList<>())) {
            if (best == null || v.code > best.code) best = v;
        }
        return best;
    }

    private Version version(String appId, long code) {
        for (Version v : apps.getOrDefault(appId, new ArrayList<>())) {
            if (v.code == code) return v;
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json";
        synchronized (this) {
            if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                out = files.get(path.substring(7));
                type = "application/octet-stream";
            } else if (path.endsWith("/app/client/app/os")) {
                JsonObject req = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                JsonObject app = req.getAsJsonObject("app");
                boolean patchAble = req.has("patch_able") && req.get("patch_able").getAsInt() == 1;
                Object bo = newer(app.get("app_id").getAsString(), app.get("version_code").getAsInt(), patchAble);
                out = reply(bo == null ? "1001" : "0000", bo == null ? "no new version" : "", bo);
            } else if (path.endsWith("/app/client/apps/os")) {
                JsonObject req = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                List<Object> list = new ArrayList<>();
                for (JsonElement e : req.getAsJsonArray("apps")) {
                    JsonObject a = e.getAsJsonObject();
                    Object bo = newer(a.get("app_id").getAsString(), a.get("version_code").getAsInt(), false);
                    if (bo != null) list.add(bo);
                }
                out = reply("0000", "", list);
            } else if (path.endsWith("/app/client/version/info")) {
                JsonObject req = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                out = info(req.get("app_id").getAsString(), req.get("version_code").getAsLong());
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        }
        ex.getResponseHeaders().add("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(out.length));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The newer version's answer, or null when the client has the latest. */
    private Object newer(String appId, int clientCode, boolean patchAble) throws IOException {
        Version latest = latest(appId);
        if (latest == null || latest.code <= clientCode) return null;
        Version old = patchAble ? version(appId, clientCode) : null;
        String file;
        if (old != null) {
            file = appId + "_" + clientCode + "_" + latest.code + ".patch";
            ByteArrayOutputStream patch = new ByteArrayOutputStream();
            try {
                Diff.diff(old.content, latest.content, patch);
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] bytes = patch.toByteArray();
            if (breakPatches) bytes = java.util.Arrays.copyOf(bytes, bytes.length / 2);
            files.put(file, bytes);
        } else {
            file = appId + "_" + latest.code + (appId.contains(".") ? ".apk" : ".zip");
            files.put(file, latest.content);
        }
        Map<String, Object> bo = new LinkedHashMap<>();
        bo.put("app_id", appId);
        bo.put("version_code", latest.code);
        bo.put("version_name", latest.name);
        bo.put("summary", latest.summary);
        bo.put("url", url("files/" + file));
        bo.put("is_patch", old != null ? 1 : 0);
        return bo;
    }

    private byte[] info(String appId, long code) {
        Version v = version(appId, code);
        if (v == null) return reply("1002", "unknown version", null);
        JsonArray history = new JsonArray();
        for (Version h : apps.get(appId)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", appId + "_" + h.code);
            item.addProperty("versionName", h.name);
            item.addProperty("publishTime", String.valueOf(h.code));
            item.addProperty("versionSummaryLocal", h.summary);
            history.add(item);
        }
        JsonObject bo = new JsonObject();
        bo.addProperty("summaryLocal", latest(appId).summary);
        bo.addProperty("provider", "standin");
        bo.addProperty("versionSummaryLocal", v.summary);
        bo.addProperty("versionName", v.name);
        bo.add("versionInfoList", history);
        return reply("0000", "", bo);
    }

    private byte[] reply(String code, String msg, Object bo) {
        Map<String, Object> codeMap = new LinkedHashMap<>();
        codeMap.put("code", code);
        codeMap.put("msg", msg);
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("code", codeMap);
        all.put("bo", bo);
        return gson.toJson(all).getBytes(StandardCharsets.UTF_8);
    }
}
