/*
 * Drives WiFiManage against Robolectric's shadow WifiManager. A scan result for HomeNet is
 * planted, the singleton is rebuilt, and a main-looper Handler is registered for status reports.
 * connectSSID is then checked three ways. The first join adds a quoted WifiConfiguration and
 * enables it. A repeat while connected changes nothing. A repeat after the link drops enables the
 * stored entry again. Link changes are fed in as NETWORK_STATE_CHANGED broadcasts, and each report
 * is awaited before asserting, since the receiver answers asynchronously.
 */
package lib.zte.router.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import lib.zte.router.RouterTests;
import lib.zte.router.ZTERouterSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WiFiManageTest {

    /** Joining a network that the scan shows configures it with the password, enables it, and the link's coming up is reported; joining it again leaves the link alone, or reuses the stored network once off it. */
    @Test
    public void connectsToAScannedNetworkAndReportsTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZTERouterSDK.init(app, null);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2437)));
        // Clears the singleton so getInstance builds a new one against this test's application and
        // scan results, not one left over from an earlier test.
        WiFiManage.instance = null;
        WiFiManage wifi = WiFiManage.getInstance();
        AtomicReference<Message> status = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            // Copies the message because the Looper recycles the original once this callback
            // returns, which would clear what and arg2 before the asserts read them.
            status.set(Message.obtain(msg));
            return true;
        });
        wifi.regWiFiStatusChangeCallback(handler, true);

        assertTrue(wifi.connectSSID("HomeNet", "pass1234"));
        WifiConfiguration added = wm.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps ASCII SSIDs and WPA keys wrapped in double quotes, hence the
        // escaped quotes here and in the key check.
        assertEquals("\"HomeNet\"", added.SSID);
        assertEquals("\"pass1234\"", added.preSharedKey);
        assertEquals(added.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);

        Intent up = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        up.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(up);
        RouterTests.await(() -> status.get() != null, 30000);

        assertEquals(454742812, status.get().what);
        assertEquals(1, status.get().arg2);
        // The registration made with true is dropped after its first report, so the handler is
        // registered again before the disconnect below.
        assertTrue(wifi.callbacks.isEmpty());

        // on HomeNet now, joining it again leaves the connection alone
        wm.disableNetwork(added.networkId);
        assertTrue(wifi.connectSSID("HomeNet", "pass1234"));
        assertFalse(shadowOf(wm).isNetworkEnabled(added.networkId));

        // off it, joining it again enables the stored network instead of storing it a second time
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
        status.set(null);
        wifi.regWiFiStatusChangeCallback(handler, true);
        Intent down = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        down.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(down);
        RouterTests.await(() -> status.get() != null, 30000);
        assertTrue(wifi.connectSSID("HomeNet", "pass1234"));
        // Still one entry, so the second join reused the stored configuration instead of adding
        // another.
        assertEquals(1, wm.getConfiguredNetworks().size());
        assertTrue(shadowOf(wm).isNetworkEnabled(added.networkId));
    }
}
