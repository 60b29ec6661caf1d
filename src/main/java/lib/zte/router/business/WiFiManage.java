/*
 * Wraps the Android WifiManager as one shared object that also acts as a broadcast receiver for
 * Wi-Fi events. Construction caches the WifiManager and the current connection info, then
 * registers this object for Wi-Fi radio-state and network-state broadcasts. onReceive records the
 * radio state; when the connected flag flips, it refreshes the cached info and posts a message to
 * every registered Handler. The connection helpers scan, look up saved or visible networks by
 * SSID, add or update configurations, and enable them by network id. scanResults and
 * configurations are snapshots that only startScan refreshes, so the lookup and listing methods
 * see whatever the last scan stored.
 */
package lib.zte.router.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.zte.base.utils.LogUtils;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.util.Connectivity;

@SuppressWarnings("unused")
public class WiFiManage extends BroadcastReceiver {
	/**
	 * Shared instance, built on the first getInstance call from the SDK context.
	 */
	public static WiFiManage instance = null;
	public Context context;
	/**
	 * Last EXTRA_WIFI_STATE value taken from a radio-state broadcast; it stays 0 until the first
	 * such broadcast arrives.
	 */
	public int wifiState;
	/**
	 * Compared against each network broadcast so that only a change triggers a refresh and a
	 * dispatch; because it starts false, the first CONNECTED broadcast always dispatches.
	 */
	public boolean connected;

	public WifiInfo wifiInfo; // Wifi的连接信息数据结构
	/**
	 * Scan results and configurations are replaced only by startScan.
	 */
	public List<ScanResult> scanResults;// 得到网络列表
	public List<WifiConfiguration> configurations;// WIFI配置
	public WifiManager wifiManager; // WifiManager
	public WifiManager.WifiLock wifiLock;

	// 无线状态监听回调，true表示监听一次后即释放
	public Map<Handler, Boolean> callbacks = new HashMap<Handler, Boolean>();

	/**
	 * Any exception during setup is swallowed, so a failed setup leaves wifiManager unset or the
	 * receiver unregistered and the constructor still returns normally.
	 */
	public WiFiManage(final Context context) {
		super();
		try {
			this.context = context;
			// 取得WifiManager对象和wifi连接信息，注册广播接收器
			initWifiInfo();
			// Registration uses the SDK's context rather than the context passed in.
			registerWifiReceiver();
		} catch (final Exception e) {
		}
	}

	/**
	 * Creates the instance lazily on the first call; every later call returns the same object.
	 */
	public static WiFiManage getInstance() {
		if (instance == null) {
			instance = new WiFiManage(ZTERouterSDK.getContext());
		}
		return instance;
	}

	/**
	 * 判断网络是否存在
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isOpenNetwork(final Context context) {
		// Returns true only when an active network exists and reports itself available; with no
		// active network the result is false.
		final ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager.getActiveNetworkInfo() != null)
			return connManager.getActiveNetworkInfo().isAvailable();

		return false;
	}

	/**
	 * Selects the branch in createWifiConfiguration; INVALID matches no branch and yields a config
	 * with only the quoted SSID set.
	 */
	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
	}

	// 提供一个外部接口，传入要连接的无线网
	public boolean connectSSID(final String SSID, final String Password) {
		if (SSID == null) {
			return false;
		}
		try {
			// The platform reports the SSID wrapped in double quotes, so the bare name is quoted
			// before comparing; for example, Home matches "Home". When the device is already on
			// that network, the method returns true without reconnecting. A null wifiInfo gives ""
			// and never matches.
			if (("\"" + SSID + "\"").equals(getSSID())) {
				return true;
			} else {
				// 连接已配置的网络
				final WifiConfiguration config = findTargetSSID(SSID, Password);
				// True here means a connection was requested, not that the device has joined the
				// network.
				if (config != null) {
					connectConfiguration(config);
					return true;
				}
				return false;
			}
		} catch (final Exception e) {

			e.printStackTrace();

			return false;
		}
	}

	// 提供一个外部接口，开WiFi
	public void openWifi() {

		try {
			// Both openWifi and closeWifi lock on this object so they cannot interleave; the
			// enable call is skipped while the radio is already on or still turning on.
			synchronized (this) {
				if (!getmWifiManager().isWifiEnabled()) {
					if (getmWifiManager().getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
						getmWifiManager().setWifiEnabled(true);
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	// 提供一个外部接口，关WiFi
	public void closeWifi() {
		try {
			synchronized (this) {
				if (getmWifiManager().isWifiEnabled()) {
					// The disable call is skipped when the radio is already off or is still
					// turning off.
					if (getmWifiManager().getWifiState() != WifiManager.WIFI_STATE_DISABLING) {
						getmWifiManager().setWifiEnabled(false);
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// 检查当前WIFI状态
	public boolean isWifiConnected() {
		// Queries ConnectivityManager for the Wi-Fi network live instead of reading the cached
		// connected flag; the result is false when context is null or no Wi-Fi info exists.
		boolean result = false;
		if (context != null) {
			final ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo wiFiNetInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wiFiNetInfo != null) {
				result = wiFiNetInfo.isConnected();
			}
		}

		return result;
	}

	public void creatWifiLock() {
		try {
			// A new call replaces any earlier lock reference held in wifiLock.
			wifiLock = getmWifiManager().createWifiLock("ExampleWifiLock");
		} catch (final Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Creates the lock on first use; if creation failed, acquire throws and the exception is
	 * ignored.
	 */
	public void acquireWifiLock() {
		try {
			if (wifiLock == null) {
				creatWifiLock();
			}
			wifiLock.acquire();
		} catch (final Exception e) {
		}

	}

	public void releaseWifiLock() {
		try {
			// Releases only a lock that is held; any exception, including one from a lock never
			// created, is printed and ignored.
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		} catch (final Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Builds a configuration without saving it. All allowed-sets are cleared first so that only
	 * the bits chosen for the cipher type end up set, and the SSID is stored quoted.
	 */
	public final WifiConfiguration createWifiConfiguration(final String SSID,
			final String Password, final WifiCipherType type) {
		final WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + SSID + "\"";
		if (type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.wepKeys[0] = "";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		}
		if (type == WifiCipherType.WIFICIPHER_WEP) {
			// A 10-, 26- or 58-digit hex key is stored raw, and any other password is quoted as
			// ASCII; for example, 1234567890 stays raw while abcde becomes "abcde". An empty or
			// null password leaves wepKeys[0] unset.
			if (!TextUtils.isEmpty(Password)) {
				if (isWepKey(Password)) {
					config.wepKeys[0] = Password;
				} else {
					config.wepKeys[0] = "\"" + Password + "\"";
				}
			}
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		}
		if (type == WifiCipherType.WIFICIPHER_WPA) {
			// The WPA pre-shared key is stored quoted, TKIP and CCMP are both allowed as group and
			// pairwise ciphers, and hiddenSSID is set.
			config.preSharedKey = "\"" + Password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		}
		return config;
	}

	public final boolean isHexString(final String s) {
		// Checks characters from the end; the first non-hex character returns false, so an empty
		// string returns true.
		for (int i = s.length() - 1; i >= 0; i--) {
			final char c = s.charAt(i);
			if (!(((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'F')) || ((c >= 'a') && (c <= 'f')))) {
				return false;
			}
		}
		return true;
	}

	public final boolean isWepKey(final String key) {
		// check is wep key
		final int len = key.length();
		// Only hex keys of lengths 10, 26 or 58 pass; for example, a 13-character ASCII key fails
		// here before any hex check. A null key throws.
		if (!((len == 10) || (len == 26) || (len == 58))) {// easy check
			return false;
		}
		return isHexString(key);
	}

	public final void handleWifiStateChange(final Intent intent) {
		// Falls back to 0 when the broadcast carries no state extra.
		final int wifiState = intent.getIntExtra(
				WifiManager.EXTRA_WIFI_STATE, 0);
		LogUtils.logd("Sam", "wifiState " + wifiState);
		this.wifiState = wifiState;
	}

	public final void handleConnectionChange(final Intent intent) {
		final Parcelable parcelableExtra = intent
				.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (null != parcelableExtra) {
			final NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
			final NetworkInfo.State state = networkInfo.getState();
			// Only CONNECTED counts as connected, so states such as CONNECTING or DISCONNECTING
			// count as disconnected.
			final boolean isConnected = state == NetworkInfo.State.CONNECTED;
			LogUtils.logd("Sam wifi", "isConnected:" + isConnected
					+ ";m_IsConnected:" + connected + ";m_WifiState:"
					+ wifiState);
			// Only a change notifies listeners, so repeated CONNECTED broadcasts stay silent.
			// wifiInfo is refreshed before the dispatch so that handlers calling getSSID or
			// getIPAddress see the new connection.
			if (connected != isConnected) {
				LogUtils.logd("Sam wifi", "begin");
				connected = isConnected;
				initWifiInfo();
				dispatchStatuChangeMsg(this.wifiState, connected);
			}
		}
	}

	// 搜索匹配SSID
	public WifiConfiguration findTargetSSID(final String newSSID,
			final String Password) {
		try {
			// WifiManager.startScan returns before the scan finishes, so the lists read here may
			// come from an earlier scan.
			startScan();
			printScanResults();// 取得扫描结果
			WifiConfiguration config;
			// Configured networks take priority over scan results. A match is returned with its
			// existing networkId. A non-null password is written to the saved config through
			// updateNetwork; if the platform refuses the update, no config is returned.
			if (configurations != null) {
				final Iterator<WifiConfiguration> iterator = configurations
						.iterator();
				while (iterator.hasNext()) {
					config = iterator.next();
					// A saved config with a null SSID throws, and the catch below turns that into
					// a null return.
					if (config.SSID.equals("\"" + newSSID + "\"")) {
						if (Password != null) {
							config.preSharedKey = "\"" + Password + "\"";
							if (getmWifiManager().updateNetwork(config) == -1) {
								return null;
							}
						}
						return config;
					}
				}
			}

			// A network that is visible but not yet saved gets a new configuration, which
			// configTargetSSID also adds to the platform.
			if (scanResults != null) {
				final Iterator<ScanResult> it = scanResults.iterator();
				while (it.hasNext()) {
					final ScanResult result = it.next();
					// Scan results hold the SSID without quotes, so the bare name is compared.
					if (newSSID.equals(result.SSID)) {
						return configTargetSSID(newSSID, Password);
					}
				}
			}
			return null;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 添加配置
	public WifiConfiguration configTargetSSID(final String newSSID,
			final String Password) {

		try {
			// With a password this builds the same WPA settings as createWifiConfiguration; a null
			// password makes an open network with KeyMgmt NONE.
			WifiConfiguration wifiConfiguration = new WifiConfiguration();
			wifiConfiguration.allowedAuthAlgorithms.clear();
			wifiConfiguration.allowedGroupCiphers.clear();
			wifiConfiguration.allowedKeyManagement.clear();
			wifiConfiguration.allowedPairwiseCiphers.clear();
			wifiConfiguration.allowedProtocols.clear();
			wifiConfiguration.SSID = "\"" + newSSID + "\"";
			if (Password != null) {
				wifiConfiguration.preSharedKey = "\"" + Password + "\"";
				wifiConfiguration.hiddenSSID = true;
				wifiConfiguration.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wifiConfiguration.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.TKIP);
				wifiConfiguration.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				wifiConfiguration.allowedPairwiseCiphers
						.set(WifiConfiguration.PairwiseCipher.TKIP);

				wifiConfiguration.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.CCMP);
				wifiConfiguration.allowedPairwiseCiphers
						.set(WifiConfiguration.PairwiseCipher.CCMP);
				wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
			} else {
				wifiConfiguration.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
			}

			if (getmWifiManager() != null) {
				// addNetwork returns -1 on failure, and the method then returns null. When
				// wifiManager is null, the config is returned without being added.
				wifiConfiguration.networkId = getmWifiManager().addNetwork(
						wifiConfiguration);
				if (wifiConfiguration.networkId == -1) {
					return null;
				}
			}
			return wifiConfiguration;

		}

		catch (final Exception e) {

			e.printStackTrace();

			return null;
		}

	}

	public void connectConfiguration(final WifiConfiguration config) {

		try {
			// Dropping the current link first, then enabling with disableOthers true, lets
			// reconnect pick only the chosen network.
			getmWifiManager().disconnect();
			getmWifiManager().enableNetwork(config.networkId, true);
			getmWifiManager().reconnect();
		} catch (final Exception e) {

			e.printStackTrace();

		}
	}

	public void connectConfiguration(final int index) {
		try {

			// The index points into the last configurations snapshot; a negative index or a null
			// list throws, and the exception is ignored.
			if (index >= configurations.size()) {
				return;
			}
			// 连接配置好指定ID的网络
			getmWifiManager().enableNetwork(
					configurations.get(index).networkId, true);

		} catch (final Exception e) {
		}
	}

	public void addNetwork(final WifiConfiguration wcg) {
		try {
			final int wcgID = getmWifiManager().addNetwork(wcg);
			// The new network is enabled with disableOthers true; any exception is ignored.
			getmWifiManager().enableNetwork(wcgID, true);
		} catch (final Exception e) {

		}
	}

	public void disconnectWifi(final int netId) {
		try {
			// Disabling the saved network keeps the platform from rejoining it automatically once
			// the link drops.
			getmWifiManager().disableNetwork(netId);
			getmWifiManager().disconnect();
		} catch (final Exception e) {

		}
	}

	public boolean reConnectWifi(final String ssid, final String pwd)
			throws InterruptedException {
		// Blocks the calling thread for long stretches. It polls every 1 s while the radio is
		// enabling, waits up to 15 scans 5 s apart (75 s), replaces any saved config for the SSID
		// with a fresh WPA one, then polls up to 15 times 2 s apart (30 s) for the connection. The
		// boolean from waitForScanResult is not checked, so the method goes on even when the SSID
		// never appeared.
		openWifi();
		while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
			sleep(1000);
		}
		startScan();
		sleep(1000);
		waitForScanResult(ssid, 15);

		final WifiConfiguration tempConfig = isExsits(ssid);
		if (tempConfig != null) {
			wifiManager.removeNetwork(tempConfig.networkId);
		}

		final WifiConfiguration wifiConfig = createWifiConfiguration(ssid, pwd,
				WifiCipherType.WIFICIPHER_WPA);
		if (wifiConfig != null) {
			final int netID = wifiManager.addNetwork(wifiConfig);
			// Short-circuit order: reconnect runs only if enabling succeeded, and waiting runs
			// only if both calls succeeded.
			if (wifiManager.enableNetwork(netID, true)
					&& wifiManager.reconnect() && waitForConnection(ssid)) {
				releaseWifiLock();
				return true;
			}
		}
		return false;
	}

	public void startScan() {
		// 开始扫描网络
		try {
			// Requests a scan and then immediately reads both lists into the cached fields.
			getmWifiManager().startScan();
			scanResults = getmWifiManager().getScanResults();
			configurations = getmWifiManager().getConfiguredNetworks();
		} catch (final Exception e) {
		}
	}

	// 得到网络列表
	public List<ScanResult> GetWifiList() {
		try {
			return scanResults;
		} catch (final Exception e) {
			return null;
		}
	}

	public final void printScanResults() {
		// 查看扫描结果
		if (scanResults == null)
			return;
		System.out.print("Scan SSID");
		// Prints the SSID, capabilities and signal level of each result to standard output.
		for (final ScanResult result : scanResults) {
			System.out.println(result.SSID);
			System.out.println(result.capabilities);
			System.out.println(result.level);
		}
	}

	// Supplicant（请求者）行为
	public SupplicantState getSupplicantState() {
		try {
			// Returns INVALID when wifiInfo is null. wifiInfo is a snapshot from the last
			// initWifiInfo, so it can be stale.
			return wifiInfo.getSupplicantState();
		} catch (final Exception e) {
		}

		return SupplicantState.INVALID;
	}

	public NetworkInfo.DetailedState getDetailedState() {
		try {
			// getDetailedStateOf()获取最新的 DetailedState
			LogUtils.logd("getDetailedState", wifiInfo.getSupplicantState()
					.name());
			// Maps the cached supplicant state to a DetailedState; any exception yields FAILED.
			return WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return NetworkInfo.DetailedState.FAILED;
	}

	// 返回当前链接接入点的相关信息，包括MAC地址、SSID、IP地址等
	public String getBSSID() {
		// These getters all read the cached wifiInfo, which changes only in the constructor and on
		// a connection change; they return "" or 0 when it is null.
		return (wifiInfo == null) ? "" : wifiInfo.getBSSID();
	}

	// 当前连接网络IP
	public int getIPAddress() {
		return (wifiInfo == null) ? 0 : wifiInfo.getIpAddress();
	}

	// 接入点的网络ID
	public int getNetworkId() {
		return (wifiInfo == null) ? 0 : wifiInfo.getNetworkId();
	}

	// MAC地址
	public String getMacAddress() {
		return (wifiInfo == null) ? "" : wifiInfo.getMacAddress();
	}

	// ACESS POINT的 SSID
	public String getSSID() {
		return (wifiInfo == null) ? "" : wifiInfo.getSSID();
	}

	public String getWifiInfo() {
		return (wifiInfo == null) ? "" : wifiInfo.toString();
	}

	public StringBuilder lookUpScan() {
		final StringBuilder stringBuilder = new StringBuilder();
		if (scanResults == null) {
			return stringBuilder;
		}
		// Numbers entries from 1, producing for example Index_1:<result> followed by a newline per
		// entry.
		for (int i = 0; i < scanResults.size(); i++) {
			stringBuilder.append("Index_"
					+ new Integer(i + 1).toString() + ":");
			stringBuilder.append((scanResults.get(i)).toString());
			stringBuilder.append("\n");
		}
		return stringBuilder;
	}

	// Wifi配置信息
	public List<WifiConfiguration> getConfiguration() {
		try {
			return configurations;
		} catch (final Exception e) {
			return null;
		}
	}

	public final void init() {
	}

	public final boolean waitForScanResult(final String ssid,
			final int repeatTimes) throws InterruptedException {
		// Each round sleeps 5 s before scanning, and the first exact unquoted SSID match returns
		// true; for example, repeatTimes 15 waits up to 75 s. It reads a local list and leaves the
		// scanResults field untouched.
		for (int i = 0; i < repeatTimes; i++) {
			sleep(5000);
			getmWifiManager().startScan();
			final List<ScanResult> scanResults = getmWifiManager()
					.getScanResults();
			final Iterator<ScanResult> iterator = scanResults.iterator();
			while (iterator.hasNext()) {
				final ScanResult scanResult = iterator.next();
				LogUtils.logd("sss:", scanResult.SSID);
				if (scanResult.SSID.equals(ssid))
					return true;
			}

		}
		return false;
	}

	// 搜索匹配SSID
	public WifiConfiguration isExsits(final String SSID) {

		// Compares against the quoted form that saved configurations use; a null wifiManager or a
		// null list throws to the caller.
		final List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();
		final Iterator<WifiConfiguration> iterator = existingConfigs.iterator();
		while (iterator.hasNext()) {
			final WifiConfiguration existingConfig = iterator.next();
			if (existingConfig.SSID.equals(("\"" + SSID + "\""))) {
				return existingConfig;
			}
		}
		return null;
	}

	public void sleep(final long time) throws InterruptedException {
		Thread.sleep(time);
	}

	public String getStringIPAddress() {

		return intToIp(getIPAddress());
	}

	public final String intToIp(final int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	public final boolean waitForConnection(final String ssid)
			throws InterruptedException {

		int times = 0;
		// Makes at most 15 checks 2 s apart, about 30 s in all, and returns true on the first
		// Wi-Fi connection whose SSID equals the argument.
		while (times < 15) {
			if (Connectivity.isConnectedWifi(context)) {
				final String wifiSSID = Connectivity.getWifiSSID(context);
				if (wifiSSID.equals(ssid)) {
					return true;
				}
			}
			times++;
			sleep(2000);
		}
		return false;
	}

	public final void initWifiInfo() {
		// Needs a non-null context; it is called again on every connection change to refresh
		// wifiInfo.
		setmWifiManager((WifiManager) context
				.getSystemService(Context.WIFI_SERVICE)); // 取得WifiManager对像
		wifiInfo = getmWifiManager().getConnectionInfo();// 取得WifiInfo对象
	}

	public final void registerWifiReceiver() {
		final IntentFilter filter = new IntentFilter();
		// Both actions arrive in onReceive on this same object.
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		ZTERouterSDK.getContext().registerReceiver(this, filter);
	}

	public boolean regWiFiStatusChangeCallback(final Handler handler,
			final boolean isOnce) {
		if (null == handler)
			return false;
		try {
			// The Handler is the map key, so registering the same handler again replaces its once
			// flag instead of adding a second entry.
			callbacks.put(handler, isOnce);
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean unregWiFiStatusChangeCallback(final Handler handler) {
		if (null == handler)
			return false;
		try {
			// Returns false when the handler was never registered.
			if (callbacks.containsKey(handler)) {
				callbacks.remove(handler);
				return true;
			} else {
				return false;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 无线状态监听
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// WIFI开关
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// A single broadcast can match only one action, so at most one handler runs per
			// intent.
			handleWifiStateChange(intent);
		}
		// 监听WIFI连接状态 WIFI是否已经连接
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION
				.equals(intent.getAction())) {
			handleConnectionChange(intent);
		}
	}

	public void dispatchStatuChangeMsg(final int wifiState,
			final boolean isConnection) {
		LogUtils.logd("Sam wifi", "dispatchStatuChangeMsg begin");
		// Each handler receives a message with a fixed what code, arg1 set to the radio state and
		// arg2 set to 1 when connected or 0 otherwise.
		final Iterator<Map.Entry<Handler, Boolean>> iter = callbacks.entrySet()
				.iterator();
		while (iter.hasNext()) {
			final Map.Entry<Handler, Boolean> entry = iter.next();
			final Handler handler = entry.getKey();
			// 无线状态变化消息
			final Message msg = handler.obtainMessage(
					454742812, wifiState,
					isConnection ? 1 : 0);
			handler.sendMessage(msg);
			if (entry.getValue()) {
				// Once-only entries are removed through the iterator, which avoids a
				// ConcurrentModificationException while the map is being walked.
				iter.remove();
			}
		}
	}

	/**
	 * Pairs a handler with a once flag, the same pairing that the callbacks map holds as key and
	 * value.
	 */
	public class WiFiStatusChangeListenerEntity {
		@SuppressWarnings("unused")
		public WiFiStatusChangeListenerEntity(final Handler handler,
				final boolean once) {
			OnChangeHandler = handler;
			IsOnlyOnce = once;
		}

		public Handler OnChangeHandler;
		public boolean IsOnlyOnce;
	}

	/**
	 * Returns null when initWifiInfo never completed, for example if the constructor's setup
	 * failed.
	 */
	public WifiManager getmWifiManager() {
		return wifiManager;
	}

	public void setmWifiManager(final WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}
}
