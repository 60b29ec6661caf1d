/*
 * Calls ZTERouterSDK.init twice with the test application and a do-nothing listener. It checks
 * what init keeps, how names resolve to string and raw resources, that the raw CA keystore opens
 * with RouterTests.BKS_PASSWORD, and that the phone's UUID survives the second init.
 */
package lib.zte.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZTERouterSDKTest {

    /** Init keeps the context and listener, names resolve to resources, the phone's id stays. */
    @Test
    public void initResolvesResourcesAndKeepsThePhoneId() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppRouterListener listener = new AppRouterListener() {
            public boolean onLocalDevice(String s) { return false; }
            public void keepAlive(String s) { }
            public void onRefreshDevice(String s) { }
            public boolean isRunBack() { return false; }
        };
        ZTERouterSDK.init(app, listener);

        assertSame(app, ZTERouterSDK.getContext());
        assertSame(listener, ZTERouterSDK.getAppRouterListener());
        // getString resolves by resource name, so it must match the string read by its generated
        // id.
        assertEquals(app.getString(com.talletia.smarthome.R.string.zsdk_router_server_timeout),
                ZTERouterSDK.getString("zsdk_router_server_timeout"));
        // An unknown name gives an empty string for strings and 0 for raw ids, not an exception.
        assertEquals("", ZTERouterSDK.getString("no_such_string"));
        assertEquals(0, ZTERouterSDK.getRawID("no_such_raw"));
        // the raw CA keystore that MQTT uses opens with the code's password
        KeyStore ca = KeyStore.getInstance("BKS");
        try (InputStream in = app.getResources().openRawResource(ZTERouterSDK.getRawID("ca"))) {
            ca.load(in, RouterTests.BKS_PASSWORD.toCharArray());
        }
        assertNotNull(ca.getCertificate("ca"));

        String uuid = ZTERouterSDK.getM_MobileDevInfo().getUUID();
        // A second init must not make a new UUID; the value is read before it and compared after.
        ZTERouterSDK.init(app, listener);
        assertEquals(uuid, ZTERouterSDK.getM_MobileDevInfo().getUUID());
        assertNotEquals("", uuid);
    }
}
