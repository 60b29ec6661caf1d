/*
 * Waits for network connectivity on behalf of one listener. register installs a broadcast receiver
 * for connectivity changes, and each broadcast makes checkNetworkStatus test whether the active
 * network has the internet capability; if it does, the listener is told. The helper does not
 * unregister itself after notifying, so the caller must call unregister, and until then later
 * broadcasts can call the listener again. isNetworkAvailable is a separate one-off check that
 * works whether or not the helper is registered.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.annotation.RequiresApi;

import com.tencent.mars.xlog.Log;

import java.util.Objects;

public class ESQueryNetStateHelper {
    private static final String TAG = "ESQueryNetStateHelper";

    private final Context context;

    private final ConnectivityManager connectivityManager;

    private final BroadcastReceiver networkChangeReceiver;

    private boolean registered;

    private WaitNetListener listener;

    /**
     * Capability 12 is NetworkCapabilities.NET_CAPABILITY_INTERNET. Nothing is sent when there is
     * no capabilities object, the capability is absent, or no listener is set.
     */
    @RequiresApi(api = 23)
    private void checkNetworkStatus() {
        NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(this.connectivityManager.getActiveNetwork());
        if (networkCapabilities != null &&
                networkCapabilities.hasCapability(12)) {
            Log.d("ESQueryNetStateHelper", "onAvailable");
            if (this.listener != null)
                this.listener.onAvailable();
        }
    }

    public ESQueryNetStateHelper(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        // The receiver is built once here so that unregister can pass the same instance that
        // register installed.
        this.networkChangeReceiver = new BroadcastReceiver() {
            @Override
            @RequiresApi(api = 23)
            public void onReceive(Context context, Intent intent) {
                if (Objects.equals(intent.getAction(), "android.net.conn.CONNECTIVITY_CHANGE"))
                    ESQueryNetStateHelper.this.checkNetworkStatus();
            }
        };
    }

    /**
     * Reads the active network at call time through NetworkInfo and does not depend on register.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public void register(WaitNetListener listener) {
        Log.d("ESQueryNetStateHelper", "register");
        // A second register call while registered is ignored, including its listener, so the first
        // listener stays until unregister.
        if (this.registered)
            return;
        this.listener = listener;
        this.context.registerReceiver(this.networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.registered = true;
    }

    public void unregister() {
        Log.d("ESQueryNetStateHelper", "unregister");
        // Returning early keeps unregisterReceiver from being called for a receiver that is not
        // registered, which Android rejects with an IllegalArgumentException.
        if (!this.registered)
            return;
        this.context.unregisterReceiver(this.networkChangeReceiver);
        this.listener = null;
        this.registered = false;
    }

    /**
     * True from register until unregister, whether or not the network has come back.
     */
    public boolean isWaitingForNet() {
        return this.registered;
    }

    public interface WaitNetListener {
        void onAvailable();
    }
}
