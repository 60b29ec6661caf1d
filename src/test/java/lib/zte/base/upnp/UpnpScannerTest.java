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
    DatagramSocket ssdp;

    /** Two devices on one host: a printer and a camera, each answering the search and serving its description. */
    @Before
    public void devices() throws Exception {
        http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        for (String[] d : new String[][]{{"printer", "Printer", "PRN-7"}, {"camera", "NetworkCamera", "CAM-0001"}}) {
            byte[] xml = ("<root><device><deviceType>urn:schemas-upnp-org:device:" + d[1] + ":1</deviceType>"
                    + "<friendlyName>" + d[0] + "</friendlyName><serialNumber>" + d[2] + "</serialNumber>"
                    + "<UDN>uuid:" + d[0] + "-1</UDN></device></root>").getBytes(StandardCharsets.UTF_8);
            http.createContext("/" + d[0] + ".xml", ex -> {
                ex.sendResponseHeaders(200, xml.length);
                ex.getResponseBody().write(xml);
                ex.close();
            });
        }
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(HOST, 1900));
        Thread t = new Thread(() -> {
            try {
                DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
                ssdp.receive(search);
                for (String[] d : new String[][]{{"printer", "Printer"}, {"camera", "NetworkCamera"}}) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:" + d[1] + ":1\r\n"
                            + "USN: uuid:" + d[0] + "-1::urn:schemas-upnp-org:device:" + d[1] + ":1\r\n"
                            + "LOCATION: http://" + HOST + ":" + http.getAddress().getPort() + "/" + d[0] + ".xml\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void close() {
        http.stop(0);
        ssdp.close();
    }

    /** Job 7: a scan of one host reports the camera (not the printer) and announces the change. */
    @Test
    public void scanByIpReportsTheCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrowserUpnpService service = Robolectric.buildService(BrowserUpnpService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrowserUpnpService.class), service.onBind(null));
        List<Device> added = new CopyOnWriteArrayList<>();
        UpnpScanner scanner = new UpnpScanner(app, HOST, new UpnpScanner.UpnpScanResultListener() {
            public void onAddDevice(Device d) {
                added.add(d);
            }

            public void onRemoveDevice(Device d) {
            }
        });
        scanner.startScanByIp(HOST);
        RouterTests.await(() -> !added.isEmpty(), 10000);
        scanner.stopScan();

        assertEquals(1, added.size());
        assertEquals("CAM-0001", added.get(0).getDetails().getSerialNumber());
        assertEquals("NetworkCamera", added.get(0).getType().getType());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.welvitor.homecare.upnpdevice.change".equals(i.getAction())));
    }
}
