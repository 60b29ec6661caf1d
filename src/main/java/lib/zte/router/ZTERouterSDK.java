package lib.zte.router;

import android.content.Context;

import lib.zte.homecare.resContainer.ResContainer;
import lib.zte.router.net.NetUtils;
import lib.zte.router.util.MqttServerInterface;

/**
 * The router SDK's entry: its context, the app's listener, this phone's info, resources by name
 * and the MQTT service.
 */
public class ZTERouterSDK {

    public static Context context;
    public static AppRouterListener appRouterListener;
    public static MobileDevInfo m_MobileDevInfo;
    public static NetUtils netUtils = new NetUtils();
    /** Where the LAN search is broadcast; a setting, so that a run can keep it on this machine. */
    public static String searchAddress = "255.255.255.255";

    public static void init(Context ctx, AppRouterListener listener) {
        setContext(ctx);
        appRouterListener = listener;
        m_MobileDevInfo = new MobileDevInfo(context);
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
    }

    public static AppRouterListener getAppRouterListener() {
        return appRouterListener;
    }

    public static MobileDevInfo getM_MobileDevInfo() {
        if (m_MobileDevInfo == null && context != null) {
            m_MobileDevInfo = new MobileDevInfo(context);
        }
        return m_MobileDevInfo;
    }

    /** Starts and binds the MQTT service; serverInterface hears whether that worked. */
    public static boolean startMqttServer(MqttServerInterface serverInterface) {
        return netUtils.startMqttServer(context, serverInterface);
    }

    public static int getRawID(String name) {
        return ResContainer.getInstence().getRawID(context, name);
    }

    public static String getString(String key) {
        return ResContainer.getInstence().getString(context, key);
    }

    public static String getSearchAddress() {
        return searchAddress;
    }

    public static void setSearchAddress(String address) {
        searchAddress = address;
    }
}
