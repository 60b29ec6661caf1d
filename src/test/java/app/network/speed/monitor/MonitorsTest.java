/*
 * Tests the network monitor inside an engine harness whose platform server reports a fixed outer
 * address with its operator and place. The test fires the registered network callbacks, waits for
 * the network_change result, then checks the stored operator and location and what the listener
 * heard. It then drives a Wi-Fi RSSI broadcast and an LTE signal update and checks that the
 * summary survives serialization. Last, a ping run must leave the wake lock released.
 */
package app.network.speed.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.network.phone.PrefStore;
import app.speed.task.EngineHarness;
import app.speedtest.model.LocationData;
import app.speedtest.model.NetworkClass;

import com.caict.speed.standin.PlatformServer;

import net.evnelia.NetInfoBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The monitors: network change with the outer-address probe, Wi-Fi and signal-strength updates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MonitorsTest {
    /**
     * Made fresh in setUp for each test and closed in tearDown.
     */
    EngineHarness h;
    /**
     * Everything the listener receives, in arrival order; the assertions index into it.
     */
    final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        h = new EngineHarness("<settings><module_list/></settings>");
        // The server answers the outer-address probe with this address, and ipInfo gives it
        // operator id 1 and its place.
        h.server.outerAddress = "203.0.113.45";
        h.server.ipInfo.put("203.0.113.45", new PlatformServer.IpInfo(1, "移动", "江苏", "南京"));
        // Registered before any network event so the first callbacks are captured.
        h.sdk.monitor.addListener(new NetworkMonitor.MonitorListener() {
            public void onLocationChanged(LocationData location) { heard.add(location); }
            public void onOperChanged(int operator) { heard.add(operator); }
            public void onNetChanged(NetworkClass networkClass) { heard.add(networkClass.getName()); }
            public void onWifiChanged(WifiInfo wifiInfo) { heard.add(wifiInfo); }
        });
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    public void networkChangeProbesTheOuterAddressAndMonitorsPassOnWifiAndSignal() throws Exception {
        ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
        // Calling onAvailable on each registered callback makes the active network appear to come
        // up, which starts the outer-address probe.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork());
        }
        JSONObject change = h.awaitResult("network_change", 30000);
        assertEquals("203.0.113.45", change.getString("outer_ip"));
        assertEquals("移动", change.getString("outer_oper"));
        assertEquals("WIFI", change.getString("netclass_name"));
        assertEquals(1, PrefStore.getOperId(h.app));
        assertEquals("江苏省", PrefStore.loadLocation(h.app).getProvince());
        assertEquals("203.0.113.45", h.sdk.monitor.getDataSummary().getCarrierId());
        // Only the net class and then the operator are heard here; no location or Wi-Fi entry is
        // expected yet.
        assertEquals(java.util.Arrays.asList("WIFI", 1), heard);
        // with nothing requested, the change matches a server again
        assertEquals(122, h.awaitResult("server_match", 30000).getInt("result"));

        // The RSSI broadcast should add a third entry, a WifiInfo.
        h.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        EngineHarness.pump(() -> heard.size() == 3, 30000);
        assertNotNull((WifiInfo) heard.get(2));

        // Only the LTE part carries values; the other technologies are empty defaults.
        SignalStrength signal = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-95).setRsrq(-10).setRssnr(12).build(),
                new CellSignalStrengthNr());
        shadowOf(h.app.getSystemService(TelephonyManager.class)).setSignalStrength(signal);
        // Waits until the monitor has taken in the new signal strength.
        EngineHarness.pump(() -> h.sdk.monitor.signalInfo != null, 30000);
        assertEquals(-95, h.sdk.monitor.getDataSummary().getCellInfo().getLteRsrp());
        // Expects 13, the value of TelephonyManager.NETWORK_TYPE_LTE.
        assertEquals(13, h.sdk.monitor.signalInfo.getNetType());
        // the summary, its cell values with it, goes through serialization
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(h.sdk.monitor.getDataSummary());
        // Reading the copy back shows the cell values are serialized with the summary.
        NetInfoBean copy = (NetInfoBean) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(-95, copy.getCellInfo().getLteRsrp());

        // a manual test holds the screen on while it runs
        h.run("{\"testtype\":\"ping\",\"params\":\"127.0.0.1\",\"pkg_count\":1}", "ping", 30000);
        // After the ping run ends, the most recent wake lock must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
