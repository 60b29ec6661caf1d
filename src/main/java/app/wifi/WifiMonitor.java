/*
 * Turns Wi-Fi broadcasts into observer notifications. register() installs a receiver for signal
 * strength, network state and Wi-Fi state changes. Each broadcast, whatever its action, reads the
 * current WifiInfo and passes it to observers. unregister() removes the receiver that register()
 * created, so calls must pair.
 */
package app.wifi;

import app.network.speed.monitor.base.ObservableBase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public
class WifiMonitor
        extends ObservableBase
{
    public Context     context;
    public WifiManager wifiManager;
    public BroadcastReceiver  receiver;

    public WifiMonitor(Context context)
    {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void register()
    {
        // Each register() call replaces the receiver field, so only the latest receiver can be
        // unregistered.
        receiver = new WifiStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    @Override
    public void unregister()
    {
        context.unregisterReceiver(receiver);
    }


    public class WifiStateReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            WifiInfo info = wifiManager.getConnectionInfo();
            setChanged();
            notifyObservers(info);
        }
    }
}
