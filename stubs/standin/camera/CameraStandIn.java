/*
 * Stand-in for a camera's storage (TF card "usb" and NAS "nas") and the relay server in front of it, which this
 * machine can't have. It keeps the recordings in a folder, <root>/<module>/<device>/<yyyyMMdd>/, as the camera
 * writes them: the video <date>_<hhmmss>.mp4, its cover <date>_<hhmmss> (a JPEG) and its alarms
 * <date>_<hhmmss>.alarm (24-byte records: type, start, stop), with the indexes it keeps beside them (".dir_index":
 * the days that hold recordings, ".file_index": the recordings of a day, both in version 11 of the camera's
 * format). It serves:
 *  - the relay's file channel on a loopback port (the protocol of stubs/com/lib/RelayChannel), which checks the
 *    rsync password of the device (its fixed one, or the one derived from its id and model when it encrypts);
 *    breakOff makes it break off the next transfer of a file;
 *  - the camera's web server (/web/tf/<path under the TF card>&token=<stream token>) that the TCP relay reaches;
 *  - on the cloud stand-in: the relay address (/api/v3/get-local-stor-sync-channel and the scpv2 form), the
 *    device commands of /api/v3/appnorth/api/exec-cmd that read its indexes and storage status, the stream token
 *    and web server address of a TF recording (/api/v3/get-stream-token), and the online state of the user's
 *    cameras (/api/device-manage/ztelife2.0/query-list: "devices" with "oid" and "onlineStatus").
 */
package standin.camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lib.zte.homecare.server.CloudServer;
import lib.zte.homecare.utils.AESUtils;
import lib.zte.homecare.znative.ZTELib;

public class CameraStandIn {
    /** A camera: its id, model and whether it encrypts (which picks its rsync password). */
    public static class Camera {
        public final String oid;
        public final String model;
        public final boolean encrypts;
        /** An older camera: its day index has 16-byte records, without start and stop times. */
        public boolean shortIndex;

        Camera(String oid, String model, boolean encrypts) {
            this.oid = oid;
            this.model = model;
            this.encrypts = encrypts;
        }

        public String rsyncPassword() {
            if (!encrypts) {
                return ZTELib.getInstence().getFixrsy();
            }
            String password = AESUtils.encrypt(oid, model.isEmpty() ? "K549" : model);
            return password == null ? "" : password.replace("\n", "");
        }
    }

    private final File root;
    private final Map<String, Camera> cameras = new ConcurrentHashMap<>();
    private final ServerSocket relay;
    private final HttpServer web;
    private final Map<String, String> streamTokens = new ConcurrentHashMap<>();
    /** A file (path under the module) whose next transfer the camera breaks off halfway, closing the channel. */
    public volatile String breakOff;
    /** While set, the camera sends no video until it is counted down (a slow camera). */
    public volatile CountDownLatch hold;
    /** Storage status that a status request answers (2: working). */
    public volatile int storageStatus = 2;

    public CameraStandIn(File root, CloudServer cloud) throws IOException {
        this.root = root;
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "camera-relay");
        accept.setDaemon(true);
        accept.start();
        CloudServer.Handler channel = req -> {
            req.user();
            if (!cameras.containsKey(req.need("oid"))) {
                throw new CloudServer.CloudException(4004, "no such device");
            }
            JsonObject result = new JsonObject();
            result.addProperty("relayserver", "127.0.0.1");
            result.addProperty("port", relay.getLocalPort());
            return result;
        };
        cloud.on("GET", "/api/v3/get-local-stor-sync-channel", channel);
        cloud.on("POST", "/api/scpv2/devices/mgt/getLocalStorSyncChannel", channel);
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/web/tf/", this::serveVideo);
        web.start();
        cloud.on("GET", "/api/v3/get-stream-token", req -> {
            req.user();
            String oid = req.need("oid");
            if (!cameras.containsKey(oid)) {
                throw new CloudServer.CloudException(4004, "no such device");
            }
            String token = java.util.UUID.randomUUID().toString().replace("-", "");
            streamTokens.put(token, oid);
            JsonObject result = new JsonObject();
            result.addProperty("oid", oid);
            result.addProperty("reqtype", Integer.parseInt(req.need("reqtype")));
            result.addProperty("token", token);
            result.addProperty("reqserver", "127.0.0.1:" + web.getAddress().getPort());
            result.addProperty("sessionkey", "session-" + oid);
            result.addProperty("encryptmode", 0);
            return result;
        });
        cloud.on("GET", "/api/device-manage/ztelife2.0/query-list", req -> {
            CloudServer.Account user = req.user();
            JsonArray devices = new JsonArray();
            for (CloudServer.Device device : cloud.devices.values()) {
                if (user.username.equals(device.owner) || device.sharedWith.contains(user.username)) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("oid", device.oid);
                    entry.addProperty("name", device.name);
                    entry.addProperty("onlineStatus", device.status != 0);
                    devices.add(entry);
                }
            }
            JsonObject result = new JsonObject();
            result.add("devices", devices);
            return result;
        });
        cloud.on("POST", "/api/v3/appnorth/api/exec-cmd", req -> {
            req.user();
            return new CloudServer.RawJson(200, execute(req.body));
        });
    }

    public Camera addCamera(String oid, String model, boolean encrypts) {
        Camera camera = new Camera(oid, model, encrypts);
        cameras.put(oid, camera);
        return camera;
    }

    public void stop() throws IOException {
        relay.close();
        web.stop(0);
    }

    /** A TF recording over HTTP, for a stream token that the cloud gave out for its camera. */
    private void serveVideo(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/web/tf/".length());
        int at = path.indexOf("&token=");
        String oid = at < 0 ? null : streamTokens.get(path.substring(at + 7));
        File file = at < 0 ? null : new File(root, "usb/" + path.substring(0, at));
        if (oid == null || !path.startsWith(oid + "/") || path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(at < 0 || oid == null ? 403 : 404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private File deviceDir(String module, String oid) {
        return new File(root, module + "/" + oid);
    }

    /**
     * Records a video on the camera's storage at date (yyyyMMdd) and time (HHmmss), with its cover and alarm
     * records ({type, start, stop} triples), and brings the indexes up to date. Returns the video's path under
     * the module ("<oid>/<date>/<date>_<time>.mp4").
     */
    public String record(String module, String oid, String date, String time, int seconds, byte[] video,
                         byte[] cover, long... alarms) throws IOException {
        File day = new File(deviceDir(module, oid), date);
        day.mkdirs();
        String name = date + "_" + time;
        Files.write(new File(day, name + ".mp4").toPath(), video);
        Files.write(new File(day, name).toPath(), cover);
        if (alarms.length > 0) {
            ByteBuffer records = ByteBuffer.allocate(alarms.length * 8);
            for (long value : alarms) {
                records.putLong(value);
            }
            Files.write(new File(day, name + ".alarm").toPath(), records.array());
        }
        Camera camera = cameras.get(oid);
        Files.write(new File(day, ".file_index").toPath(), fileIndex(day, seconds, camera != null && camera.shortIndex));
        Files.write(new File(deviceDir(module, oid), ".dir_index").toPath(), dirIndex(deviceDir(module, oid)));
        return oid + "/" + date + "/" + name + ".mp4";
    }

    private final Map<String, Integer> lengths = new ConcurrentHashMap<>();

    /** Version 11: a 16-byte header (version 1.1, record count) and one 32-byte (or 16-byte) record per video. */
    private byte[] fileIndex(File day, int seconds, boolean shortRecords) throws IOException {
        TreeMap<String, File> videos = new TreeMap<>();
        for (File file : day.listFiles()) {
            if (file.getName().endsWith(".mp4")) {
                videos.put(file.getName(), file);
            }
        }
        int size = shortRecords ? 16 : 32;
        ByteBuffer index = ByteBuffer.allocate(16 + size * videos.size());
        index.put((byte) 1).put((byte) 1).putShort((short) videos.size()).position(16);
        for (File video : videos.values()) {
            String time = video.getName().substring(9, 15);
            lengths.putIfAbsent(video.getPath(), seconds);
            int length = lengths.get(video.getPath());
            long start = java.time.LocalDateTime.parse(day.getName() + time,
                    java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    .atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
            index.put((byte) Integer.parseInt(time.substring(0, 2))).put((byte) Integer.parseInt(time.substring(2, 4)))
                    .put((byte) Integer.parseInt(time.substring(4, 6))).put((byte) (1 << 4))
                    .putInt(length).putInt((int) video.length());
            if (shortRecords) {
                index.putInt(0);
            } else {
                index.putLong(start).putLong(start + length).putInt(0);
            }
        }
        return index.array();
    }

    /** A 16-byte header and one 64-byte entry per year: the year, then a 4-byte day bitmap per month. */
    private static byte[] dirIndex(File device) {
        TreeMap<Integer, byte[]> years = new TreeMap<>();
        for (File day : device.listFiles(File::isDirectory)) {
            String date = day.getName();
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(4, 6));
            int dom = Integer.parseInt(date.substring(6, 8));
            byte[] entry = years.computeIfAbsent(year, y -> ByteBuffer.allocate(64).putInt(y).array());
            entry[4 + (month - 1) * 4 + 3 - (dom - 1) / 8] |= (byte) (1 << ((dom - 1) % 8));
        }
        ByteBuffer index = ByteBuffer.allocate(16 + 64 * years.size());
        index.put((byte) 1).put((byte) 1).putShort((short) years.size()).position(16);
        for (byte[] entry : years.values()) {
            index.put(entry);
        }
        return index.array();
    }

    /** Answers a ZLink 2.0 command: the indexes ("syncDirIndex", "syncFileIndex") or the storage status. */
    private JsonObject execute(String body) throws IOException {
        JsonObject command = JsonParser.parseString(body).getAsJsonObject();
        String oid = command.get("deviceId").getAsString();
        JsonObject service = command.getAsJsonObject("params").getAsJsonArray("services").get(0).getAsJsonObject();
        String module = "Nas".equals(service.get("serviceName").getAsString()) ? "nas" : "usb";
        JsonObject params = new JsonObject();
        if (!cameras.containsKey(oid)) {
            JsonObject error = new JsonObject();
            error.addProperty("code", -1);
            return error;
        }
        if ("propertyGet".equals(service.get("type").getAsString())) {
            params.addProperty("status", storageStatus);
        } else if ("syncDirIndex".equals(service.get("subType").getAsString())) {
            params.addProperty("dirIndex", encoded(new File(deviceDir(module, oid), ".dir_index")));
        } else {
            String date = service.getAsJsonObject("params").get("date").getAsString();
            params.addProperty("fileIndex", encoded(new File(deviceDir(module, oid), date + "/.file_index")));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("serviceName", service.get("serviceName").getAsString());
        answer.add("params", params);
        JsonArray services = new JsonArray();
        services.add(answer);
        JsonObject result = new JsonObject();
        result.add("services", services);
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return reply;
    }

    private static String encoded(File file) throws IOException {
        return file.exists() ? Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) : "";
    }

    private void acceptLoop() {
        while (!relay.isClosed()) {
            try {
                Socket socket = relay.accept();
                Thread session = new Thread(() -> serve(socket), "camera-relay-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One session of the file channel: AUTH, then LIST and GET under the module's folder. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            File module = null;
            String password = null;
            String line;
            while ((line = readLine(in)) != null) {
                String[] words = line.split(" ");
                if ("AUTH".equals(words[0])) {
                    module = words.length == 4 && "rsync".equals(words[1]) ? new File(root, words[3]) : null;
                    password = words.length == 4 ? words[2] : null;
                    reply(out, module != null ? "OK" : "ERR bad login");
                } else if (module == null) {
                    reply(out, "ERR not logged in");
                    return;
                } else if (words.length < 2 || !allowed(words[1], password)) {
                    reply(out, "ERR access denied");
                    return;
                } else if ("LIST".equals(words[0])) {
                    File dir = new File(module, words[1]);
                    List<String> lines = new ArrayList<>();
                    list(module, dir, lines);
                    for (String entry : lines) {
                        reply(out, entry);
                    }
                    reply(out, "END");
                } else if ("GET".equals(words[0])) {
                    File file = new File(module, words[1]);
                    if (!file.isFile()) {
                        reply(out, "ERR not found");
                        continue;
                    }
                    CountDownLatch slow = hold;
                    if (slow != null && file.getName().endsWith(".mp4")) {
                        try {
                            slow.await(20, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    reply(out, "SIZE " + file.length());
                    long limit = -1;
                    if (words[1].equals(breakOff)) {
                        breakOff = null;
                        limit = file.length() / 2;
                    }
                    try (InputStream data = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long sent = 0;
                        int n;
                        while ((n = data.read(buffer)) != -1) {
                            if (limit >= 0 && sent + n > limit) {
                                out.write(buffer, 0, (int) (limit - sent));
                                out.flush();
                                return;
                            }
                            out.write(buffer, 0, n);
                            sent += n;
                        }
                    }
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    /** Paths stay inside the module; the device named first in the path must have been logged in to. */
    private boolean allowed(String path, String password) {
        Camera camera = cameras.get(path.split("/")[0]);
        return !path.contains("..") && camera != null && camera.rsyncPassword().equals(password);
    }

    private static void list(File module, File dir, List<String> lines) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                list(module, file, lines);
            } else {
                lines.add(file.length() + " " + module.toPath().relativize(file.toPath()));
            }
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
            line.append((char) c);
        }
        return line.toString();
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
