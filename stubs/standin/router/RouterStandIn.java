/*
 * Stand-in for the router device (hardware that can't run here). It answers the app's JSON-RPC
 * messages over the same paths as the router: the UDP "Search" broadcast (port 8887, answered to
 * port 8888), TCP (plain JSON, or AES when it is encrypted) and MQTT through a broker. Every answer
 * is computed from the request and the router's own state (its parameter tree).
 */
package standin.router;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import lib.zte.router.net.tcp.Aes;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class RouterStandIn implements Closeable {

    public static final int SEARCH_PORT = 8887;
    public static final int REPLY_PORT = 8888;
    /** No such object path (e.g. a WAN that was never set up). */
    public static final int ERR_NO_OBJECT = -32002;
    public static final int ERR_INVALID_PARAMS = -32602;
    public static final int ERR_NO_METHOD = -32601;

    /** One command of the "FttrAgent" method (by CmdType): parameter in, result out. */
    public interface Agent {
        JSONObject handle(JSONObject parameter) throws Exception;
    }

    public final String oid;
    public final String ip;
    public String hostname;
    public String model = "FTTR-SR";
    public String softwareVersion = "V1.0.0";
    public String cookie;
    public boolean encrypted;
    public int devRole = 1;
    public int bindStatus;
    /** The WAN type that detection finds on the line (WANDetectType numbering: 3 DHCP, 4 PPPoE, 5 static). */
    public volatile String lineType = "3";
    /** The ISP's dial-up account and the address its DHCP server hands out. */
    public String ispUser = "";
    public String ispPassword = "";
    public String ispAddress = "100.64.0.2";
    /** Line speed in Mbit/s, measured by the speed test. */
    public int lineSpeed = 300;
    public long detectMillis = 300;

    public final Map<String, Map<String, String>> parms = new ConcurrentHashMap<>();
    public final Map<String, Agent> agents = new ConcurrentHashMap<>();
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final List<String> phoneTopics = new CopyOnWriteArrayList<>();

    public ServerSocket tcpServer;
    public MulticastSocket searchSocket;
    public MqttAsyncClient mqtt;
    public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    public volatile boolean closed;

    public RouterStandIn(String oid, String ip) {
        this.oid = oid;
        this.ip = ip;
        this.hostname = "Router-" + oid;
        this.cookie = Integer.toHexString((oid + ip).hashCode());
        parms.put("Device.Detect", new ConcurrentHashMap<>(Map.of("Status", "1", "Type", "0")));
        parms.put("Device.SpeedDiag", new ConcurrentHashMap<>(Map.of("enable", "0")));
    }

    /** Listens for searches and for TCP on its own loopback address (port 0 picks a free one). */
    public RouterStandIn start(int tcpPort) throws Exception {
        tcpServer = new ServerSocket();
        tcpServer.setReuseAddress(true);
        tcpServer.bind(new InetSocketAddress(ip, tcpPort));
        thread("tcp", this::acceptLoop);
        searchSocket = new MulticastSocket(SEARCH_PORT);
        thread("udp", this::searchLoop);
        return this;
    }

    public int getTcpPort() {
        return tcpServer.getLocalPort();
    }

    /** Connects to the broker (host:port, TLS) and listens on topic; answers go to the bound phones' topics. */
    public void startMqtt(String broker, SocketFactory tls, String topic) throws Exception {
        mqtt = new MqttAsyncClient("ssl://" + broker, "router_" + oid, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setSocketFactory(tls);
        options.setHttpsHostnameVerificationEnabled(false);
        mqtt.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String t, MqttMessage message) throws Exception {
                JSONObject reply = handle(new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)));
                for (String phone : phoneTopics) {
                    mqtt.publish(phone, reply.toString().getBytes(StandardCharsets.UTF_8), 1, false);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        mqtt.connect(options).waitForCompletion(10000);
        mqtt.subscribe(topic, 1).waitForCompletion(10000);
    }

    /** The phone's topic that MQTT answers go to (the router learns it when the phone binds it). */
    public void bindPhone(String phoneTopic) {
        phoneTopics.add(phoneTopic);
        bindStatus = 1;
    }

    public JSONObject searchReply() throws Exception {
        JSONObject info = new JSONObject();
        info.put("Oid", oid);
        info.put("Hostname", hostname);
        info.put("ModelName", model);
        info.put("SoftwareVersion", softwareVersion);
        info.put("Cookie", cookie);
        info.put("Encryption", encrypted ? "1" : "0");
        info.put("Status", "1");
        info.put("DevRole", devRole);
        info.put("BindStatus", bindStatus);
        return info;
    }

    /** Carries out one JSON-RPC request and gives its answer. */
    public JSONObject handle(JSONObject request) throws Exception {
        received.add(request);
        JSONObject reply = new JSONObject();
        reply.put("jsonrpc", "2.0");
        reply.put("id", request.opt("id"));
        String method = request.optString("method");
        try {
            switch (method) {
                case "Search":
                    reply.put("result", searchReply());
                    break;
                case "GetParm":
                    reply.put("result", getParm(request.getJSONObject("params")));
                    break;
                case "SetParm":
                    Object params = request.get("params");
                    if (params instanceof JSONArray) {
                        JSONArray sets = (JSONArray) params;
                        for (int i = 0; i < sets.length(); i++) {
                            setParm(sets.getJSONObject(i));
                        }
                    } else {
                        setParm((JSONObject) params);
                    }
                    reply.put("result", new JSONObject());
                    break;
                case "FttrAgent":
                    reply.put("reply", agent(request.getJSONObject("params")));
                    break;
                default:
                    throw new Refusal(ERR_NO_METHOD, "Method not found", null);
            }
        } catch (Refusal r) {
            reply.remove("result");
            JSONObject error = new JSONObject();
            error.put("code", r.code);
            error.put("message", r.getMessage());
            if (r.business != null) {
                error.put("data", new JSONObject().put("Business", r.business));
            }
            reply.put("error", error);
        }
        return reply;
    }

    public JSONObject getParm(JSONObject params) throws Exception {
        JSONObject result = new JSONObject();
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String path = it.next();
            Map<String, String> values = parms.get(path);
            if (values == null) {
                throw new Refusal(ERR_NO_OBJECT, "No such object: " + path, null);
            }
            JSONArray names = params.getJSONArray(path);
            JSONObject out = new JSONObject();
            for (int i = 0; i < names.length(); i++) {
                String value = values.get(names.getString(i));
                if (value != null) {
                    out.put(names.getString(i), value);
                }
            }
            result.put(path, out);
        }
        return result;
    }

    public void setParm(JSONObject params) throws Exception {
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String path = it.next();
            JSONObject values = params.getJSONObject(path);
            Map<String, String> set = new ConcurrentHashMap<>();
            for (Iterator<String> names = values.keys(); names.hasNext(); ) {
                String name = names.next();
                set.put(name, values.getString(name));
            }
            if (path.equals("Device.Connect.1")) {
                setWan(set);
            } else if (path.equals("Device.Detect")) {
                if ("0".equals(set.get("Status"))) {
                    detect();
                }
            } else if (path.equals("Device.SpeedDiag")) {
                if (!set.containsKey("enable") || !set.get("enable").matches("[01]")) {
                    throw new Refusal(ERR_INVALID_PARAMS, "enable is 0 or 1", "SpeedDiag.enable");
                }
                parms.get(path).putAll(set);
                int level = lineSpeed >= 1000 ? 1 : lineSpeed >= 500 ? 2 : lineSpeed >= 100 ? 3 : 4;
                parms.get(path).put("level", "1".equals(set.get("enable")) ? String.valueOf(level) : "4");
            } else if (parms.containsKey(path)) {
                parms.get(path).putAll(set);
            } else {
                throw new Refusal(ERR_NO_OBJECT, "No such object: " + path, null);
            }
        }
    }

    /** Sets the WAN up as asked (WANType numbering: 1 PPPoE, 2 DHCP, 3 static) and dials it. */
    public void setWan(Map<String, String> set) throws Refusal {
        String type = set.get("Type");
        Map<String, String> wan = new ConcurrentHashMap<>();
        wan.put("Type", type == null ? "" : type);
        if ("1".equals(type)) {
            String user = set.get("Username");
            String password = set.get("Password");
            if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
                throw new Refusal(ERR_INVALID_PARAMS, "PPPoE needs a user name and a password", "PPPoE.Account");
            }
            wan.put("Username", user);
            wan.put("Password", password);
            boolean accepted = user.equals(ispUser) && password.equals(ispPassword);
            connected(wan, accepted, accepted ? ispAddress : null, accepted ? "0" : "4");
        } else if ("2".equals(type)) {
            connected(wan, true, ispAddress, "0");
        } else if ("3".equals(type)) {
            String address = set.get("IPAddress");
            if (address == null || !address.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
                throw new Refusal(ERR_INVALID_PARAMS, "bad static address", "Static.IPAddress");
            }
            for (String name : new String[]{"SubnetMask", "Gateway", "Dns1", "Dns2"}) {
                if (set.get(name) != null) {
                    wan.put(name, set.get(name));
                }
            }
            connected(wan, true, address, "0");
        } else {
            throw new Refusal(ERR_INVALID_PARAMS, "unknown WAN type " + type, "WAN.Type");
        }
        parms.put("Device.Connect.1", wan);
    }

    public void connected(Map<String, String> wan, boolean up, String address, String errorDesc) {
        wan.put("Status", up ? "3" : "6");
        wan.put("V4Status", up ? "1" : "0");
        wan.put("ErrorDesc", errorDesc);
        wan.put("CurrentMode", "1");
        if (address != null) {
            wan.put("IPAddress", address);
        }
    }

    /** Starts a WAN-type detection: Status 0 now, Status 1 with the line's type a moment later. */
    public void detect() {
        Map<String, String> det = parms.get("Device.Detect");
        det.put("Status", "0");
        det.put("Type", "0");
        timer.schedule(() -> {
            det.put("Type", lineType);
            det.put("Status", "1");
        }, detectMillis, TimeUnit.MILLISECONDS);
    }

    public JSONObject agent(JSONObject params) throws Exception {
        JSONObject parameter = params.getJSONObject("request").getJSONObject("parameter");
        Agent agent = agents.get(parameter.optString("CmdType"));
        JSONObject reply = new JSONObject();
        if (agent == null) {
            reply.put("errCode", "1");
        } else {
            reply.put("errCode", "0");
            reply.put("result", agent.handle(parameter).toString());
        }
        return reply;
    }

    public void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = tcpServer.accept();
                thread("conn", () -> serve(socket));
            } catch (Exception e) {
                return;
            }
        }
    }

    /** Reads one request (a JSON line, or one AES message), answers it and closes. */
    public void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            JSONObject request = null;
            int len;
            while (request == null && (len = in.read(buf)) > 0) {
                all.write(buf, 0, len);
                try {
                    byte[] plain = encrypted ? Aes.decrypt(all.toByteArray()) : all.toByteArray();
                    request = new JSONObject(new String(plain, StandardCharsets.UTF_8).trim());
                } catch (Exception notYet) {
                    // not a whole message yet
                }
            }
            if (request == null) {
                return;
            }
            byte[] reply = handle(request).toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(encrypted ? Aes.encrypt(reply) : reply);
            out.flush();
        } catch (Exception e) {
            // the app went away
        }
    }

    public void searchLoop() {
        byte[] buf = new byte[8192];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                searchSocket.receive(packet);
                JSONObject request = new JSONObject(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!"Search".equals(request.optString("method"))) {
                    continue;
                }
                byte[] reply = handle(request).toString().getBytes(StandardCharsets.UTF_8);
                try (java.net.DatagramSocket out = new java.net.DatagramSocket(new InetSocketAddress(ip, 0))) {
                    out.send(new DatagramPacket(reply, reply.length, packet.getAddress(), REPLY_PORT));
                }
            } catch (Exception e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    public void thread(String name, Runnable run) {
        Thread t = new Thread(run, "router-" + oid + "-" + name);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() {
        closed = true;
        timer.shutdownNow();
        try {
            if (tcpServer != null) {
                tcpServer.close();
            }
            if (searchSocket != null) {
                searchSocket.close();
            }
            if (mqtt != null) {
                if (mqtt.isConnected()) {
                    mqtt.disconnectForcibly(1000);
                }
                mqtt.close();
            }
        } catch (Exception e) {
            // closing anyway
        }
    }

    public static class Refusal extends Exception {
        public final int code;
        public final String business;

        public Refusal(int code, String message, String business) {
            super(message);
            this.code = code;
            this.business = business;
        }
    }
}
