/*
 * Stand-in for the Cling UPnP library (org.teleal.cling, not served): only what UpnpScanner and
 * BrowserUpnpService call. The stack itself: a registry of found devices, a control point that
 * searches with SSDP (M-SEARCH, multicast or to one host) and reads each answering device's
 * description over HTTP, and a router that can be switched off.
 */
package org.teleal.cling;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.transport.Router;
import org.teleal.cling.transport.SwitchableRouter;

public class UpnpServiceImpl implements UpnpService {

    public static final String SSDP_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    /** How long a search listens for answers (its MX). */
    public static int searchSeconds = 2;

    private final RegistryImpl registry = new RegistryImpl();
    private final RouterImpl router = new RouterImpl();
    private final ControlPointImpl controlPoint = new ControlPointImpl();
    private volatile boolean shutdown;

    public Registry getRegistry() {
        return registry;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public Router getRouter() {
        return router;
    }

    public void shutdown() {
        shutdown = true;
        router.disable();
    }

    static class RouterImpl implements SwitchableRouter {
        private volatile boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean enable() {
            enabled = true;
            return true;
        }

        public boolean disable() {
            enabled = false;
            return true;
        }
    }

    class RegistryImpl implements Registry {
        private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
        private final Map<String, RemoteDevice> remote = new ConcurrentHashMap<>();

        public void addListener(RegistryListener listener) {
            listeners.add(listener);
        }

        public void removeListener(RegistryListener listener) {
            listeners.remove(listener);
        }

        public void removeAllRemoteDevices() {
            for (RemoteDevice device : new ArrayList<>(remote.values())) {
                remote.remove(device.getUdn());
                for (RegistryListener l : listeners) {
                    l.remoteDeviceRemoved(this, device);
                }
            }
        }

        void discovered(String udn, String searchType, String location) {
            DeviceType announced = DeviceType.valueOf(searchType);
            RemoteDevice pending = new RemoteDevice(udn, announced, new DeviceDetails(null, null), location);
            if (announced != null) {
                for (RegistryListener l : listeners) {
                    l.remoteDeviceDiscoveryStarted(this, pending);
                }
            }
            try {
                RemoteDevice device = describe(udn, location);
                if (remote.putIfAbsent(udn, device) == null) {
                    for (RegistryListener l : listeners) {
                        l.remoteDeviceAdded(this, device);
                    }
                }
            } catch (Exception e) {
                for (RegistryListener l : listeners) {
                    l.remoteDeviceDiscoveryFailed(this, pending, e);
                }
            }
        }
    }

    /** Reads a device description: its type, name, serial number and UDN. */
    static RemoteDevice describe(String udn, String location) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(location).openConnection();
        http.setConnectTimeout(2000);
        http.setReadTimeout(2000);
        String xml;
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            http.disconnect();
        }
        DeviceType type = DeviceType.valueOf(element(xml, "deviceType"));
        if (type == null) {
            throw new IllegalArgumentException("no device type in " + location);
        }
        String described = element(xml, "UDN");
        return new RemoteDevice(described == null ? udn : described.replaceFirst("^uuid:", ""), type,
                new DeviceDetails(element(xml, "friendlyName"), element(xml, "serialNumber")), location);
    }

    static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    class ControlPointImpl implements ControlPoint {
        public void search() {
            search(SSDP_ADDRESS);
        }

        public void search(final String host) {
            Thread t = new Thread(() -> run(host), "ssdp-search");
            t.setDaemon(true);
            t.start();
        }

        void run(String host) {
            if (!router.isEnabled() || shutdown) {
                return;
            }
            String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + ":" + SSDP_PORT
                    + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + searchSeconds + "\r\nST: ssdp:all\r\n\r\n";
            Set<String> seen = new HashSet<>();
            try (DatagramSocket socket = new DatagramSocket()) {
                byte[] data = request.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), SSDP_PORT));
                long end = System.currentTimeMillis() + searchSeconds * 1000L;
                byte[] buf = new byte[4096];
                while (!shutdown) {
                    int left = (int) (end - System.currentTimeMillis());
                    if (left <= 0) {
                        break;
                    }
                    socket.setSoTimeout(left);
                    DatagramPacket answer = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(answer);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    Map<String, String> headers = headers(new String(buf, 0, answer.getLength(), StandardCharsets.UTF_8));
                    String usn = headers.get("USN");
                    String location = headers.get("LOCATION");
                    if (usn == null || location == null) {
                        continue;
                    }
                    String udn = usn.split("::")[0].replaceFirst("^uuid:", "");
                    if (seen.add(udn)) {
                        registry.discovered(udn, headers.get("ST"), location);
                    }
                }
            } catch (Exception e) {
                // the network is gone: the search ends
            }
        }
    }

    static Map<String, String> headers(String message) {
        Map<String, String> headers = new ConcurrentHashMap<>();
        String[] lines = message.split("\r\n");
        if (lines.length == 0 || !lines[0].startsWith("HTTP/1.1 200")) {
            return headers;
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }
}
