/*
 * Tracks connectivity changes and, when the network category or SSID changes, probes the public
 * IP, operator and location in the background and publishes the outcome. Platform network
 * callbacks or the broadcast receiver call onNetChanged, which compares the active NetworkClass
 * with lastInfo and notifies observers with the new NetworkClass. On a category or SSID change it
 * also calls resetNetInfo and starts netInitTask on a new thread. netInitTask writes its results
 * into netDesc, signalLevel and PrefStore, then posts an Integer status to observers on the main
 * thread. probeGeneration, guarded by this object's lock, lets resetNetInfo invalidate a probe
 * that is still running.
 */
package net.evnelia;

import app.util.DnsUtil;
import app.util.HostChecker;
import app.util.Logger;
import app.util.RegionName;
import app.util.ThreadUtil2;
import app.speedtest.model.LocationData;
import app.speedtest.model.NetworkClass;
import app.network.phone.NetworkUtils2;
import app.network.phone.PhoneInfo;
import app.network.phone.PrefStore;
import app.network.speed.monitor.base.ObservableBase;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

public class NetworkInfoMgr extends ObservableBase {
    public ConnectivityManager connectivityManager = null;
    public WifiManager wifiManager = null;
    public NetworkCallbackImpl callback ;
    /**
     * Set to the probed public IP on success and cleared by resetNetInfo; collectNetInfo exposes
     * it as carrierId.
     */
    public String netDesc ="";
    /**
     * Holds the operator id from the last successful probe, or 0 after resetNetInfo;
     * collectNetInfo copies it into simSlot.
     */
    public int signalLevel = 0;
    public Context context = null;
    /**
     * The last network accepted by onNetChanged, compared by category, id and SSID against each
     * new reading. It is replaced with a fresh NetworkClass when the network drops.
     */
    public NetworkClass lastInfo = new NetworkClass();
    public BroadcastReceiver receiver;
    /**
     * Bumped by resetNetInfo. netInitTask drops its result when this value differs from the one it
     * captured at start. It is read and written only under this object's lock.
     */
    private int probeGeneration = 0;

    public NetworkInfoMgr(TelephonyManager telephonyManager, ConnectivityManager connectivityManager, WifiManager wifiManager, Context context) {
        this.connectivityManager = connectivityManager;
        this.wifiManager = wifiManager;
        this.context = context;
        callback = new NetworkCallbackImpl(this);
        // Starts from a cleared state, which also blanks the stored outer IP and operator
        // description in PrefStore.
        resetNetInfo();
    }

    /**
     * False only after callback registration threw, in which case stopMonitor skips unregistering.
     */
    public boolean initOk = true;

    @Override
    public void startMonitor() {
        try {
            callback.register(connectivityManager);
            initOk = true;
        } catch (Exception e) {
            Logger.error(NetworkInfoMgr.class.getSimpleName(), e);
            initOk = false;
            // Without callbacks no change events arrive, so one probe is started directly to fill
            // the network info once.
            new Thread(netInitTask).start();
        }
    }

    public void refreshAfterDelay(int delay) {
        // Blocks the calling thread for delay ms, then posts onNetChanged to the calling thread's
        // Looper after another delay ms. With 1000, the check runs about 2 s after the call. The
        // calling thread must have a Looper.
        ThreadUtil2.sleep(delay);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onNetChanged();
            }
        }, delay);
    }

    /**
     * Runs on a fresh thread after a 100 ms pause. A failed fetch, an address that is neither IPv4
     * nor IPv6, or a local or reserved address stores operator id -2. Otherwise it stores the IP,
     * operator and location. A status is posted in either case, unless resetNetInfo ran meanwhile.
     */
    public Runnable netInitTask = new Runnable() {
        @Override
        public void run() {
            boolean success = false;
            int generation;
            synchronized (NetworkInfoMgr.this) {
                // The generation is read before the slow fetch, so a reset during the 100 ms pause
                // or during the fetch is detected afterward.
                generation = probeGeneration;
            }
            ThreadUtil2.sleep(100);
            DnsUtil.NetworkProbeResult info = new DnsUtil.NetworkProbeResult();
            boolean infoOk = DnsUtil.fetchNetInfo(info);
            synchronized (NetworkInfoMgr.this) {
                // This check runs under the same lock that resetNetInfo and onNetChanged use, so
                // results from a probe older than the latest reset are not stored.
                if (generation != probeGeneration) {
                    return;
                }
                if (!infoOk || !(HostChecker.isIpv4(info.ip) || HostChecker.isIpv6(info.ip))||HostChecker.isLocalAddress(info.ip)||HostChecker.isReservedAddress(info.ip)) {
                    PrefStore.saveOperId(context, -2);
                    Logger.info(NetworkInfoMgr.class.getSimpleName(), "onNetInfoInitFinish failed");
                } else {
                    setNetDesc(info.ip);
                    PrefStore.saveOuterIp(context, info.ip);
                    setSignalLevel(info.operatorId);
                    LocationData locationData = new LocationData();
                    // An empty region or city leaves that part of the saved location unset. A city
                    // name is saved with the suffix 市 appended.
                    if (!info.region.isEmpty()) {
                        locationData.setProvince(RegionName.formatRegionName(info.region));
                    }
                    if (!info.city.isEmpty()) {
                        locationData.setCity(info.city + "市");
                    }
                    PrefStore.saveLocation(context, locationData);
                    // Overwrites the -1 that onNetChanged saved when it started the probe.
                    PrefStore.saveOperId(context, info.operatorId);
                    PrefStore.saveOperDesc(context, info.operatorDesc);
                    PhoneInfo.getInstance(context).notifyCardChange();
                    success = true;
                    Logger.info(NetworkInfoMgr.class.getSimpleName(), "onNetInfoInitFinish success");
                }
            }

            // Posted after the lock is released: 1 after a successful store, 2 after the failure
            // branch.
            postStatus(success ? 1 : 2);
        }
    };


    public void setNetDesc(String netDesc) {
        this.netDesc = netDesc;
    }


    @Override
    public void stopMonitor() {
        if (initOk) {
            callback.unregister(connectivityManager);
        }
    }



    public NetworkInfo currentNetworkInfo() {
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Builds a fresh NetInfoBean from NetworkUtils2, PhoneInfo and the values the last probe left
     * in netDesc and signalLevel. Before a probe finishes, those read as empty text and 0. The
     * SSID is read from WifiManager only while Wi-Fi is connected.
     */
    @SuppressLint("NewApi")
    public NetInfoBean collectNetInfo() {
        NetInfoBean info = new NetInfoBean();
        info.setNetType(NetworkUtils2.getNetTypeCode(context));
        NetworkClass networkClass = NetworkUtils2.getActiveNetType(context);
        info.setAreaCode(networkClass.getId());
        boolean isWifi =  NetworkUtils2.isWifiConnected(context);
        if (isWifi){
            info.normalizeQuotedName(wifiManager.getConnectionInfo().getSSID());
         }
        info.setCarrierStub(PhoneInfo.getInstance(context).getMccFromImsi());
        info.setPlmnStub(PhoneInfo.getInstance(context).getMncFromImsi());
        info.setCarrierStubTwo(NetworkUtils2.getNetTypeName(context));
        info.setMac(PhoneInfo.getInstance(context).getMobileOperatorName());
        info.setSimSlot(signalLevel + "");
        info.setBssid(NetworkUtils2.getIpAddress(isWifi));
        info.setOperator(NetworkUtils2.getIpByType(2));
        info.setLastUpdate(NetworkUtils2.getIpByType(0));
        info.setSsid(NetworkUtils2.getIpByType(1));
        info.setCarrierId(getNetDesc());
        return info;
    }

    /**
     * A null network is ignored; otherwise observers receive the NetworkClass itself. postStatus
     * sends Integer codes instead, so observers must tell the two apart by type.
     */
    public final void notifyNetChanged(NetworkClass network) {
        if (network == null) {
            return;
        }
        setChanged();
        notifyObservers(network);
    }

    public String getNetDesc() {
        return netDesc;
    }

    /**
     * Synchronized on the same lock as probeGeneration, so calls from callbacks, the receiver and
     * delayed handlers run one at a time. A probe thread started here cannot capture its
     * generation until this method returns.
     */
    public synchronized void onNetChanged() {
        NetworkClass cur_net_class = NetworkUtils2.getActiveNetType(context);
        Logger.info(NetworkInfoMgr.class.getSimpleName(), "onNetChangeReceiver " + cur_net_class.toString());
        Logger.info(NetworkInfoMgr.class.getSimpleName(), "last:" + lastInfo.toString() + " cur:" + cur_net_class.toString());


        NetworkInfo info = currentNetworkInfo();
        // A missing or unconnected network resets lastInfo and the probe state, so the next
        // connected reading is compared against a fresh NetworkClass.
        if (info == null) {
            Logger.info(NetworkInfoMgr.class.getSimpleName(), "info null");
            lastInfo = new NetworkClass();
            resetNetInfo();
            return;
        }
        if (info.getState() != NetworkInfo.State.CONNECTED) {
            Logger.info(NetworkInfoMgr.class.getSimpleName(), "info.getState:" + info.getState().toString());
            lastInfo = new NetworkClass();
            resetNetInfo();
            return;
        }
        //判断是否有定位权限
        boolean locationPermission = false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermission = true;
        }

        //有定位权限的情况下 老网络是未知的就不做任何处理
        if (locationPermission) {
            // With location permission, a reading with id 9 and the platform's "<unknown ssid>"
            // placeholder is treated as incomplete, on either side of the comparison. The call
            // then returns without notifying or updating lastInfo. Without the permission, such
            // readings go through the normal comparison.
            if (lastInfo.getId() == 9 && lastInfo.getSsid().equals("<unknown ssid>")) {
                //不做任何事件
                return;
            }
            //当前是未知网络 先不做处理
            if (cur_net_class.getId() == 9 && cur_net_class.getSsid().equals("<unknown ssid>")) {
                //不做任何事件
                return;
            }
        }

        // Any difference in category, id or SSID notifies observers, but only a category or SSID
        // difference restarts the probe. Example: same category and SSID with a new id notifies
        // observers and updates lastInfo without touching PrefStore.
        if ((cur_net_class.getCategory() != lastInfo.getCategory() || cur_net_class.getId() != lastInfo.getId() || !cur_net_class.getSsid().equals(lastInfo.getSsid()))) {
            Logger.info(NetworkInfoMgr.class.getSimpleName(), "network changed from " + lastInfo.toString() + " to " + cur_net_class.toString());
            NetworkUtils2.logIpAddresses();
            // For category 2 this only adds a log line with the current WifiInfo SSID and BSSID.
            if (cur_net_class.getCategory() == 2) {
                WifiInfo cur_wifi_info = wifiManager.getConnectionInfo();
                if (cur_wifi_info != null) {
                    Logger.info(NetworkInfoMgr.class.getSimpleName(), "cur_wifi_info:" + cur_wifi_info.getSSID() + "(" + cur_wifi_info.getBSSID() + ")");
                }
            }
            Logger.info(NetworkInfoMgr.class.getSimpleName(), "onNetworkChange " + cur_net_class.toString());
            notifyNetChanged(cur_net_class);
            //只有网络类型或ssid发生变化才会开启重新检查
            if (cur_net_class.getCategory() != lastInfo.getCategory() || !cur_net_class.getSsid().equals(lastInfo.getSsid())) {
                // The order matters. resetNetInfo bumps the generation so a probe already running
                // discards its result. Operator id -1 is then saved as the pending value, and only
                // after that is the new probe thread started.
                lastInfo = cur_net_class;
                resetNetInfo();
                PrefStore.saveOperId(context, -1);
                //开启新的线程请求
                new Thread(netInitTask).start();

            } else {
                lastInfo = cur_net_class;
            }
        } else {
            Logger.info(NetworkInfoMgr.class.getSimpleName(), "network not change");
        }
    }
    public final void postStatus(int i) {
        // Delivers on the main Looper, so observers always get status codes on the main thread,
        // whatever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(i);
            }
        });
    }


    public final void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    /**
     * Clears the stored outer IP and operator description but leaves the saved operator id
     * unchanged; callers set that themselves. The lock is reentrant, so calling this from the
     * synchronized onNetChanged works, and the increment is locked because netInitTask reads it on
     * another thread.
     */
    public final void resetNetInfo() {
        Logger.info(NetworkInfoMgr.class.getSimpleName(), "resetNetInfo");
        synchronized (this) {
            probeGeneration++;
        }
        setNetDesc("");
        setSignalLevel(0);
        PrefStore.saveOuterIp(context, "");
        PrefStore.saveOperDesc(context, "");
    }

    /**
     * Forwards platform network events to the parent manager. The first onAvailable and any
     * validated capability change run onNetChanged at once, while link-property changes and
     * network loss go through refreshAfterDelay(1000).
     */
    @TargetApi(21)
    public static class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {


        public NetworkInfoMgr parent;
        /**
         * Once the first onAvailable sets this flag, nothing in these classes resets it, so only
         * that first call triggers onNetChanged.
         */
        public boolean registered = false;

        public NetworkCallbackImpl(NetworkInfoMgr parent1) {
            this.parent = parent1;
        }


        public void register(ConnectivityManager manager) {
            if (manager != null) {
                // The request comes from a default NetworkRequest.Builder. register and unregister
                // do nothing when the manager is null.
                manager.registerNetworkCallback(new NetworkRequest.Builder().build(), this);
            }
        }

        public void unregister(ConnectivityManager manager) {
            if (manager != null) {
                manager.unregisterNetworkCallback(this);
            }
        }

        //网络已连接
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Logger.debug(NetworkCallbackImpl.class.getSimpleName(), "onAvailable " + network);
            if (!registered) {
                registered = true;
                parent.onNetChanged();
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Only validated networks trigger a check, whatever their transport.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                // 检查网络是否已通过互联网验证
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                }
                parent.onNetChanged();
            }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            // refreshAfterDelay blocks this callback thread for the first second before scheduling
            // the check.
            super.onLinkPropertiesChanged(network, linkProperties);
            Logger.debug(NetworkCallbackImpl.class.getSimpleName(), "onLinkPropertiesChanged: " + network + "  if:" + linkProperties.getInterfaceName());
            //等待网络稳定后，再获取网络信息
            parent.refreshAfterDelay(1000);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Logger.debug(NetworkCallbackImpl.class.getSimpleName(), "onLost " + network);
            // Loss is handled like a link change, waiting for the network to settle before
            // checking.
            parent.refreshAfterDelay(1000);
        }
    }


    /**
     * Inner receiver that runs the enclosing manager's onNetChanged for connectivity broadcasts
     * only; other actions are ignored.
     */
    public class NetChangeReceiver extends BroadcastReceiver {
        public NetChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onNetChanged();
            }
        }
    }
}
