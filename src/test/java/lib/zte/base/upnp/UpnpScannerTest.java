/*
 * Runs UpnpScanner against two UPnP devices served on the loopback. An HTTP server hands out
 * device descriptions for a printer and a camera, and two UDP sockets answer every M-SEARCH with
 * one SSDP response per device, each pointing at its description. Each test binds a
 * BrowserUpnpService into Robolectric's bindService and starts a scan, either of one host or
 * across the LAN. It then waits up to 30 seconds for a device to arrive and checks that every
 * reported device is the camera and that a device-change broadcast was sent. Setup and teardown
 * run around every test, opening and closing the sockets and setting and clearing the interface
 * property.
 */
package lib.zte.base.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.zte.router.RouterTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.teleal.cling.model.meta.Device;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpnpScannerTest {

    static final String HOST = "127.0.0.6";
    HttpServer http;
    DatagramSocket unicast;
    MulticastSocket multicast;

    /**
     * Two devices on one host: a printer and a camera, each answering every search (to the host's SSDP port, or
     * to the multicast group on the loopback interface) and serving its description. jUPnP is kept on loopback.
     */
    @Before
    public void devices() throws Exception {
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        // Port 0 lets the system pick a free port; answer reads it back from http.getAddress() for
        // each LOCATION header.
        http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        for (String[] d : new String[][]{{"printer", "Printer", "PRN-7"}, {"camera", "NetworkCamera", "CAM-0001"}}) {
            // The serial number and device type in each description are what scan asserts on, so
            // the camera row must stay NetworkCamera with serial CAM-0001.
            byte[] xml = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1"
                    + "</major><minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:" + d[1]
                    + ":1</deviceType><friendlyName>" + d[0] + "</friendlyName><manufacturer>test</manufacturer>"
                    + "<modelName>" + d[0] + "</modelName><serialNumber>" + d[2] + "</serialNumber>"
                    + "<UDN>uuid:" + d[0] + "-1</UDN></device></root>").getBytes(StandardCharsets.UTF_8);
            http.createContext("/" + d[0] + ".xml", ex -> {
                ex.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
                ex.sendResponseHeaders(200, xml.length);
                ex.getResponseBody().write(xml);
                ex.close();
            });
        }
        http.start();
        // the host's SSDP port (a scan of one host) and the multicast group on loopback (a scan of the LAN)
        unicast = new DatagramSocket(null);
        // Reuse has to be set before bind, which is why the socket is created unbound; it lets
        // this socket and the multicast one share port 1900.
        unicast.setReuseAddress(true);
        unicast.bind(new InetSocketAddress(HOST, 1900));
        multicast = new MulticastSocket(1900);
        multicast.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lo"));
        for (DatagramSocket ssdp : new DatagramSocket[]{unicast, multicast}) {
            Thread t = new Thread(() -> answer(ssdp));
            // Daemon threads don't keep the JVM alive; each loop ends when close() closes its
            // socket and receive throws.
            t.setDaemon(true);
            t.start();
        }
    }

    void answer(DatagramSocket ssdp) {
        try {
            while (true) {
                DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
                ssdp.receive(search);
                // Datagrams that are not M-SEARCH requests are skipped, so no response is ever
                // sent for one.
                if (!new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) {
                    continue;
                }
                // Both devices answer each search, so the scanner also sees the printer and has to
                // leave it out by its type.
                for (String[] d : new String[][]{{"printer", "Printer"}, {"camera", "NetworkCamera"}}) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "ST: urn:schemas-upnp-org:device:" + d[1] + ":1\r\n"
                            + "USN: uuid:" + d[0] + "-1::urn:schemas-upnp-org:device:" + d[1] + ":1\r\n"
                            + "LOCATION: http://" + HOST + ":" + http.getAddress().getPort() + "/" + d[0] + ".xml\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII);
                    // Each reply goes back unicast to the address and port that the search came
                    // from.
                    ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
                }
            }
        } catch (Exception ignored) {
            // closed
        }
    }

    @After
    public void close() {
        http.stop(0);
        unicast.close();
        multicast.close();
        // Cleared so the loopback-only setting does not carry into other tests running in the same
        // JVM.
        System.clearProperty("org.jupnp.network.useInterfaces");
    }

    /** A scan of one host reports the camera (not the printer) and announces the change. */
    @Test
    public void scanByIpReportsTheCamera() throws Exception {
        scan(scanner -> scanner.startScanByIp(HOST));
    }

    /** A scan of the LAN (SSDP multicast) reports the camera too. */
    @Test
    public void scanOfTheLanReportsTheCamera() throws Exception {
        scan(UpnpScanner::startScan);
    }

    /**
     * Shared body of both tests; start decides whether the scan covers one host or the whole LAN.
     */
    void scan(java.util.function.Consumer<UpnpScanner> start) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrowserUpnpService service = Robolectric.buildService(BrowserUpnpService.class).create().get();
        // Registers the service's binder so that when the scanner binds BrowserUpnpService it gets
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrowserUpnpService.class), service.onBind(null));
        // A copy-on-write list, because onAddDevice may be called from other threads while the
        // test thread polls and iterates over it.
        List<Device> added = new CopyOnWriteArrayList<>();
        UpnpScanner scanner = new UpnpScanner(app, new UpnpScanner.UpnpScanResultListener() {
            public void onAddDevice(Device d) {
                added.add(d);
            }

            public void onRemoveDevice(Device d) {
            }
        });
        start.accept(scanner);
        // Returns once at least one device has arrived and fails after 30 seconds without one.
        RouterTests.await(() -> !added.isEmpty(), 30000);
        scanner.stopScan();
        service.onDestroy();

        // discovery start and the add both report the described camera
        for (Device d : added) {
            assertEquals("CAM-0001", d.getDetails().getSerialNumber());
            assertEquals("NetworkCamera", d.getType().getType());
        }
        // Searches every intent the application broadcast during the test for the device-change
        // action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.welvitor.homecare.upnpdevice.change".equals(i.getAction())));
    }
}
