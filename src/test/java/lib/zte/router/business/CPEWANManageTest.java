/*
 * Checks CPEWANManage against one RouterStandIn router that holds an ISP account. Each test starts
 * an asynchronous WAN call whose listener fills an AtomicReference, then waits with
 * RouterTests.await while the main looper runs. It then checks that value together with the
 * router's state. Cases cover line detection, a PPPoE set and read-back, a refused set, a WAN
 * never set up, an unreadable WAN entry, and a refused bridge setting that shows a toast.
 */
package lib.zte.router.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import lib.zte.router.RouterTests;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.business.CPEWANManage.CPEWAN;
import lib.zte.router.business.CPEWANManage.WANDetectType;
import lib.zte.router.business.CPEWANManage.WANStatus;
import lib.zte.router.business.CPEWANManage.WANType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CPEWANManageTest {

    RouterStandIn router;
    CPEWANManage wan;

    @Before
    public void router() throws Exception {
        ZTERouterSDK.init(RuntimeEnvironment.getApplication(), null);
        RouterTests.workThread();
        router = new RouterStandIn("OID-W", "127.0.0.2").start(0);
        // The account the router holds; the PPPoE test dials with the same pair.
        router.ispUser = "user@isp";
        router.ispPassword = "secret";
        CPEDevice.setPort(router.getTcpPort());
        // The manager works on the device as the search found it, in LAN at the router's address.
        wan = new CPEWANManage(CPEDeviceTest.found(router));
    }

    @After
    public void close() {
        router.close();
    }

    /** Detection on the router finds the line's WAN type. */
    @Test
    public void detectsTheWanType() throws Exception {
        // Line type "4" is expected to come back as DetPPPoE.
        router.lineType = "4";
        AtomicReference<WANDetectType> type = new AtomicReference<>();
        wan.tryGetWANType(type::set);
        RouterTests.await(() -> type.get() != null, 30000);

        assertEquals(WANDetectType.DetPPPoE, type.get());
    }

    /** A PPPoE setup dials with the ISP account, and the WAN then reads back as connected. */
    @Test
    public void setsPppoeAndReadsItBack() throws Exception {
        AtomicReference<Boolean> set = new AtomicReference<>();
        // The listener also gets an error id, which these tests drop.
        wan.trySetWANConfig(new CPEWAN(WANType.PPPoE, "user@isp", "secret"), (ok, errId) -> set.set(ok));
        RouterTests.await(() -> set.get() != null, 30000);
        assertTrue(set.get());

        AtomicReference<CPEWAN> read = new AtomicReference<>();
        wan.tryGetWANConfigStatus(read::set);
        RouterTests.await(() -> read.get() != null, 30000);
        assertEquals(WANType.PPPoE, read.get().getWANType());
        assertEquals(WANStatus.HAVE_CONNECTED, read.get().getWANStatus());
        // The read-back address must be the router's ispAddress.
        assertEquals(router.ispAddress, read.get().getIPAddress());
    }

    /** The router refuses a PPPoE setup without a password; the listener hears false. */
    @Test
    public void refusedSetupReportsFalse() throws Exception {
        AtomicReference<Boolean> set = new AtomicReference<>();
        wan.trySetWANConfig(new CPEWAN(WANType.PPPoE, "user@isp", ""), (ok, errId) -> set.set(ok));
        RouterTests.await(() -> set.get() != null, 30000);

        assertFalse(set.get());
        // No Device.Connect.1 entry exists after the refusal, so nothing was partly stored.
        assertNull(router.parms.get("Device.Connect.1"));
    }

    /** A WAN never set up (-32002) reads as type UnKnown rather than as no configuration. */
    @Test
    public void wanNeverSetUpIsUnknown() throws Exception {
        AtomicReference<CPEWAN> read = new AtomicReference<>();
        // A null answer becomes a CPEWAN with no data, so the wait ends either way and the type
        // check decides.
        wan.tryGetWANConfigStatus(w -> read.set(w == null ? new CPEWAN(null) : w));
        RouterTests.await(() -> read.get() != null, 30000);

        assertEquals(WANType.UnKnown, read.get().getWANType());
    }

    /** A WAN entry whose numbers do not parse still answers the listener. */
    @Test
    public void anUnreadableWanStillAnswers() throws Exception {
        // Map.of is immutable, so it is copied into a ConcurrentHashMap the router can change;
        // Type is empty, so it can't be read as a number.
        router.parms.put("Device.Connect.1", new ConcurrentHashMap<>(Map.of("Type", "", "Status", "3", "V4Status", "1", "ErrorDesc", "0")));
        AtomicReference<CPEWAN> read = new AtomicReference<>();
        wan.tryGetWANConfigStatus(w -> read.set(w == null ? new CPEWAN(null) : w));
        RouterTests.await(() -> read.get() != null, 30000);

        // The listener still gets a CPEWAN, just with no WAN type.
        assertNull(read.get().getWANType());
    }

    /** A refused bridge setting shows the business error with the router's error id. */
    @Test
    public void refusedBridgeShowsTheBusinessError() throws Exception {
        AtomicReference<Boolean> done = new AtomicReference<>();
        // Each element maps a parameter path to the values to set, here Type "4" on
        // Device.Connect.1.
        JSONArray sets = new JSONArray().put(new JSONObject().put("Device.Connect.1", new JSONObject().put("Type", "4")));
        wan.setWanBridge(done::set, sets);
        // Both the listener and the toast are awaited, as either may come first.
        RouterTests.await(() -> done.get() != null && ShadowToast.getLatestToast() != null, 30000);

        assertFalse(done.get());
        // The toast is businessErrorMsg followed by the router's error id, here "WAN.Type".
        assertEquals(wan.businessErrorMsg + "WAN.Type", ShadowToast.getTextOfLatestToast());
    }
}
