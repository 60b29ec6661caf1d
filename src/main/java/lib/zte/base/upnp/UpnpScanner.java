/*
 * Discovers UPnP devices by binding to a background UPnP service and passing registry events to a
 * caller-supplied listener. startScan and startScanByIp each bind their own connection. When the
 * service connects, that connection clears remote devices, attaches the shared registry listener,
 * runs a search and enables the router. stopScan uses the shared service handle and the scanning
 * flag to detach the listener and unbind.
 */
package lib.zte.base.upnp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import lib.zte.base.utils.LogUtils;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.transport.SwitchableRouter;

public class UpnpScanner {

	public Context context;

	public AndroidUpnpService upnpService;
	public UpnpScanResultListener resultListener;
	/**
	 * 注册设备监听器
	 */
	public BrowseRegistryListener registryListener = new BrowseRegistryListener();

	public UpnpScanner(Context context, UpnpScanResultListener listener){
		this.context = context;
		this.resultListener = listener;
	}

	/**
	 * Read by ipScanConnection only when the service connects. It stays empty unless the second
	 * constructor or startScanByIp sets it.
	 */
	public String targetIp = "";
	public UpnpScanner(Context context,String ip, UpnpScanResultListener listener){
		this.context = context;
		this.targetIp = ip;
		this.resultListener = listener;
	}

	/**
	 * 开始扫描
	 */
	public void startScan() {
		context.getApplicationContext().bindService(new Intent(context, BrowserUpnpService.class),
				scanConnection, Context.BIND_AUTO_CREATE);
		// Set as soon as the bind is requested, before any connection callback, so stopScan
		// unbinds even if the service never connected.
		scanning = true;
	}

	public void startScanByIp(String ip) {
		// Stored before binding because the connection callback reads it later.
		targetIp = ip;
		context.getApplicationContext().bindService(new Intent(context, BrowserUpnpService.class),
				ipScanConnection, Context.BIND_AUTO_CREATE);
		scanning = true;
	}

	/**
	 * 停止扫描
	 */
	public void stopScan(){

		// The handle is null before a connection arrives and after a disconnect, so removal is
		// skipped then.
		if (upnpService != null) {
			upnpService.getRegistry().removeListener(registryListener);
		}
		// This will stop the UPnP service if nobody else is bound to it
		if (scanning){
			// Both connections are unbound because either may be the bound one. The exception from
			// unbinding the other is caught.
			try {
				context.getApplicationContext().unbindService(scanConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				context.getApplicationContext().unbindService(ipScanConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			scanning = false;
		}

	}
	/**
	 * 用来连接后台服务
	 * 扫描联网设备
	**/
	public ServiceConnection scanConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;

			if(upnpService != null) {
				// Drops remote devices left from earlier scans before the listener is attached and
				// a new search starts.
				upnpService.getRegistry().removeAllRemoteDevices();
			}
			// Add current devices
			upnpService.getRegistry().addListener(registryListener);
			// Get ready for future device advertisements
			// Now search for all device types...
			upnpService.getControlPoint().search();
			((SwitchableRouter) upnpService.get().getRouter()).enable();

		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the handle is cleared. scanning stays true, so stopScan still unbinds.
			upnpService = null;
		}

	};

	public boolean scanning = false;

	/**
	 * 用来连接后台服务
	 * 扫描联网设备
	 **/
	public ServiceConnection ipScanConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;

			if(upnpService != null) {
				upnpService.getRegistry().removeAllRemoteDevices();
			}
			// Add current devices
			upnpService.getRegistry().addListener(registryListener);
			// Get ready for future device advertisements
			// Now search at the target IP...
			upnpService.getControlPoint().search(targetIp);
			((SwitchableRouter) upnpService.get().getRouter()).enable();

		}

		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
		}

	};
	/**
	 * 扫描结果监听器
	 */
	public class BrowseRegistryListener extends DefaultRegistryListener {

		@Override

		public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
			// A device is reported when its discovery begins. If discovery then fails, it is
			// withdrawn.
			deviceAdded(device);
		}

		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device,
				final Exception ex) {
			deviceRemoved(device);

		}

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			deviceAdded(device);
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
			deviceRemoved(device);
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			deviceAdded(device);
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			deviceRemoved(device);
		}

		public void deviceAdded(Device device) {
			// Keeps only devices whose lower-cased type contains "camera" or equals "mediaserver".
			// For example, "NetworkCamera" passes and "MediaRenderer" is dropped.
			if (!device.getType().getType().toLowerCase().contains("camera")
					&& !device.getType().getType().toLowerCase().equals("mediaserver")) {
				return;
			}
			// Devices without a serial number are ignored.
			if (TextUtils.isEmpty(device.getDetails().getSerialNumber())) {
				return;
			}
			// A logging failure is caught, so the device is still reported.
			try {
				LogUtils.logd("Device", device.getDetails().toString());
				LogUtils.logd("Camera cid", device.getDetails().getSerialNumber());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The wrapper is unwrapped at once, so the listener gets the original Device.
			final DeviceDisplay d = new DeviceDisplay(device);
			resultListener.onAddDevice(d.getDevice());
			Intent intent = new Intent();
			intent.setAction("com.welvitor.homecare.upnpdevice.change");
			context.sendBroadcast(intent);
		}
		public void deviceRemoved(Device device){
			// Removal applies no type or serial filter, unlike deviceAdded.
			resultListener.onRemoveDevice(device);
			Intent intent = new Intent();
			intent.setAction("com.welvitor.homecare.upnpdevice.change");
			context.sendBroadcast(intent);

			try {
				// Only a null serial is skipped here; an empty one is still logged.
				if (device.getDetails().getSerialNumber() != null) {
					LogUtils.logd("UpnpDeviceRemoved", device.getDetails().getSerialNumber());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 扫描回调接口
	 */
	public interface UpnpScanResultListener {

		public void onAddDevice(Device d);

		public void onRemoveDevice(Device d);
	}

	/**
	 * 设备包装类
	 */
	public class DeviceDisplay {

		public Device device;

		public DeviceDisplay(Device device) {
			this.device = device;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			DeviceDisplay that = (DeviceDisplay) o;
			// Equality and hashing delegate to the wrapped device, so wrappers of equal devices
			// match in sets and maps.
			return device.equals(that.device);
		}

		@Override
		public int hashCode() {
			return device.hashCode();
		}

		public Device getDevice() {
			return device;
		}

		public String toString() {
			// Returns the serial upper-cased, e.g. "abc123" becomes "ABC123".
			return device.getDetails().getSerialNumber().toUpperCase();
		}

	}

	public AndroidUpnpService getUpnpService() {
		return upnpService;
	}

	/**
	 * Replaces the handle that stopScan uses to remove the registry listener.
	 */
	public void setUpnpService(AndroidUpnpService upnpService) {
		this.upnpService = upnpService;
	}
}
