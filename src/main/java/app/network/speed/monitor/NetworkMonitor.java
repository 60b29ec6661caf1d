/*
 * Aggregates network, Wi-Fi, location and signal-strength changes and fans them out to registered
 * MonitorListener callbacks. It observes a WifiMonitor and a NetworkInfoMgr as a
 * java.util.Observer, and listens to TelephonyManager signal strengths as a PhoneStateListener.
 * startMonitor begins delivery and stopMonitor ends it; update routes each observable's payload to
 * the matching notify method. The latest location and signal info are kept in fields and combined
 * on demand in getDataSummary.
 */
package app.network.speed.monitor;

import app.network.phone.NetworkUtils2;
import app.network.phone.PhoneInfo;
import app.network.phone.PrefStore;
import app.speedtest.model.LocationData;
import app.speedtest.model.NetworkClass;
import app.speedtest.model.UserProfile;
import app.util.Logger;
import app.wifi.WifiMonitor;
import app.network.speed.monitor.base.ObservableBase;
import net.evnelia.CellSignalCollector;
import net.evnelia.CellSignalInfo;
import net.evnelia.NetInfoBean;
import net.evnelia.NetworkInfoMgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NetworkMonitor extends    PhoneStateListener
							implements Observer {
	/**
	 * Callbacks run synchronously on the thread that calls the matching notify method, in the
	 * order listeners were added.
	 */
	public interface MonitorListener{
		public void onLocationChanged(LocationData location);
		
		public void onOperChanged(int operator);
		
		public void onNetChanged(NetworkClass networkClass);
		
		public void onWifiChanged(android.net.wifi.WifiInfo wifiInfo);
	}
	
	/**
	 * Observables that are started and stopped together; the constructor replaces this list with a
	 * fresh one.
	 */
	public List<ObservableBase> monitors = new ArrayList<ObservableBase>();
	public LocationData  		currentLocation;
	public UserProfile 		netInfo 		= new UserProfile();
	public NetInfoBean   		dataSummary  	= new NetInfoBean();
	public Context    			context;
	public PhoneInfo   		networkHelper;
	/**
	 * Null until the first signal-strength callback; getDataSummary attaches it even while still
	 * null.
	 */
	public CellSignalInfo 		signalInfo;
	public TelephonyManager 	telephony;
	public ConnectivityManager connectivity;
	public WifiManager 		wifi;
	public NetworkInfoMgr 		cellMonitor;
	
	public List<MonitorListener> listeners = new ArrayList<MonitorListener>();
	
	public NetworkMonitor(Context context) {
		super();
		this.context 		= context;
		this.signalInfo  	= null;
		this.networkHelper 	= null;
		this.telephony		= null;
		this.connectivity   = null;
		this.wifi  		 	= null;
		this.cellMonitor 	= null;
		
		telephony 	= (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		connectivity= (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		wifi 		= (WifiManager) context.getSystemService(context.WIFI_SERVICE);
		networkHelper = PhoneInfo.getInstance(this.context );

		cellMonitor = new NetworkInfoMgr(telephony, connectivity, wifi,
				this.context );
		// The list holds WifiMonitor first, then cellMonitor, and startMonitor and stopMonitor
		// walk it in that order.
		monitors 	= new ArrayList<ObservableBase>();
		monitors.add(new WifiMonitor(this.context ));
		monitors.add(cellMonitor);
	}
	/**
	 * Listeners are told before the location is cached and persisted, so a listener calling
	 * getLocation still gets the previous value. Null locations are dropped with no notification.
	 */
	public void updateLocation(LocationData location) {
		if (location != null) {
			for (MonitorListener l : listeners)
				l.onLocationChanged(location);
			this.currentLocation = location;
			PrefStore.saveLocation(context, location);
		}
	}

	public void addListener(MonitorListener l) {
		this.listeners.add(l);
	}
	public UserProfile loadNetInfo() {
		netInfo = PhoneInfo.getInstance(this.context).collectDeviceInfo();
		return netInfo;
	}

	public final void notifyOperChanged(int operId) {
		for (MonitorListener l : listeners)
			l.onOperChanged(operId);
	}
	
	public void removeListener(MonitorListener l) {
		listeners.remove(l);
	}
	
	public LocationData getLocation() {
		// On first use this falls back to the stored location, which carries "-1" coordinates if
		// none was ever saved.
		if (this.currentLocation == null)
			this.currentLocation = PrefStore.loadLocation(this.context);
		return this.currentLocation;
	}

	public final void notifyNetChanged(NetworkClass networkClass) {
		for (MonitorListener l : listeners)
			l.onNetChanged(networkClass);
	}
	public NetworkInfoMgr getCellMonitor() {
		return cellMonitor;
	}

	public final void notifyWifiChanged(android.net.wifi.WifiInfo wifiInfo) {
		for (MonitorListener l : listeners)
			l.onWifiChanged(wifiInfo);
	}
	public NetInfoBean getDataSummary() {
		// Each call replaces dataSummary with a fresh collection and attaches the latest
		// signalInfo.
		dataSummary = cellMonitor.collectNetInfo();
		dataSummary.setCellInfo(signalInfo);
		return dataSummary;
	}
	public void resetState() {
		clearState();
	}

	/**
	 * Observers are attached before each monitor starts, so its first notification reaches update.
	 * A failure to register the telephony listener is logged rather than thrown, and the
	 * observable monitors keep running.
	 */
	public void startMonitor() {
		Logger.info("Monitor", "start");
		for (ObservableBase base : monitors) {
			base.addObserver(this);
			base.start();
		}
		try {
			telephony.listen(this, LISTEN_SIGNAL_STRENGTHS);
		} catch (Exception e) {
			Logger.error("Monitor", e);
		}
	}

	public void stopMonitor() {
		Logger.info("Monitor", "stop");
		// Each monitor is stopped before this observer is detached; then the signal listener is
		// unregistered with LISTEN_NONE.
		for (ObservableBase base : monitors) {
			base.stop();
			base.deleteObserver(this);
		}
		try {
			telephony.listen(this, LISTEN_NONE);
		} catch (Exception e) {
			Logger.error("Monitor", e);
		}
	}
	
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		// Rebuilt on every callback from the helper's current net type and the new strength.
		signalInfo = CellSignalCollector.collect(context, telephony, this.networkHelper.getNetType(), signalStrength);
		
		// A net-change event fires only when cellular is connected, the reported type is non-zero,
		// it differs from the helper's type, and notifySingleNetType accepts it.
		if (NetworkUtils2.isCellularConnected(context)) {
			if (signalInfo.getNetType() != 0) {
				if (networkHelper.getNetType() != signalInfo.getNetType()) {
					// Only the new type is passed in; the first argument is fixed at 0.
					NetworkClass nc = NetworkUtils2.toNetworkTypeInfo(0, signalInfo.getNetType(), context);
					boolean willUseSingleNetType = networkHelper.notifySingleNetType(signalInfo.getNetType());
					Logger.info("Monitor", "onSignalStrengthsChanged willUseSingleNetType=" + willUseSingleNetType);
					if (willUseSingleNetType) {
						notifyNetChanged(nc);
					}
				}
			}
		}		
	}
	

	public void clearState() {
	}

	@Override
	public void update(Observable observable, Object data) {
		// A LocationData payload is handled first, whichever observable sent it.
		if (data instanceof LocationData) {
			updateLocation((LocationData) data);
		} else if (observable instanceof WifiMonitor) {
			if (data instanceof android.net.wifi.WifiInfo) {
				notifyWifiChanged((android.net.wifi.WifiInfo) data);
			}
		} else if (observable instanceof NetworkInfoMgr) {
			if (data instanceof NetworkClass) {
				notifyNetChanged((NetworkClass) data);
			} else {
				// Any other NetworkInfoMgr payload is cast to Integer and unboxed as the operator
				// id, so it must be a non-null Integer.
				notifyOperChanged((Integer) data);
			}
		}
	}

}
