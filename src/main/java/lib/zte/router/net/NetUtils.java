/*
 * Starts, binds and stops the MQTT manager service and reports the outcome to a caller-supplied
 * listener. startMqttServer stores the context and listener in static fields, then starts and
 * binds the service. The connection callback publishes the service in the static mqttService that
 * SmartAPI reads, and disconnection or stopMqttService clears that field again.
 */
package lib.zte.router.net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.tencent.mars.xlog.Log;

import lib.zte.router.net.mqtt.MQTTMgrService;
import lib.zte.router.net.mqtt.MqttServiceBinder;
import lib.zte.router.util.MqttServerInterface;

public class NetUtils {
	public static String TAG = "NetUtils";
	// 面向用户的接口消息
	public static MqttServerInterface mqttServerInterface;

	public static Context appContext;
	public static MQTTMgrService mqttService;	
	public MqttServiceConnection serviceConnection = new MqttServiceConnection();	
	
	public boolean startMqttServer(Context context){
		return startMqttServer(context,null);
	}
	
	/**
	 * Returns true once binding has been requested, not when it completes; the real result reaches
	 * the listener later through notifyServiceConnected.
	 */
	public boolean startMqttServer(Context context, MqttServerInterface serverInterface){
		NetUtils.setMqttServerInterface(serverInterface);
		appContext = context;
		Log.d(TAG,"startMqttServer mqttService:"+mqttService);
		// If the service is already held, the listener is told true at once, with no new start or
		// bind.
		if(mqttService == null){
			Intent intent =new Intent();
			intent.setClassName(appContext, MQTTMgrService.SERVICE_NAME);
			ComponentName comp = appContext.startService(intent);
			if (comp == null) {
				notifyServiceConnected(false);
				return false;
			}
			
			// Flags 0 means bindService does not create the service itself, so binding relies on
			// the startService call above.
			appContext.bindService(intent, serviceConnection, 0);
		}else{
			notifyServiceConnected(true);
		}
		
		return true;
	}
	
	public void stopMqttService(Context context){
		try{
			if(mqttService!=null){
				mqttService.disConnectAll();
				// unbindService throws IllegalArgumentException for a connection that was never
				// bound, as with another NetUtils instance; the empty catch swallows it and
				// finally still clears mqttService.
				context.unbindService(serviceConnection);
				mqttService.stopSelf();
			}
		}catch (Exception e) {} 
		finally{			
			mqttService = null;
		}
	}
	
	public final class MqttServiceConnection implements ServiceConnection{

		private MqttServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			// Other binder types are ignored, so no service is stored and the listener gets no
			// callback.
			if(binder instanceof MqttServiceBinder){
				Log.d(getTag(), "onServiceConnected");
				mqttService = ((MqttServiceBinder)binder).getService();	
				
				dispatchConnectionState(NetUtils.this, true);
			}
		
		}
		@Override
		public void onServiceDisconnected(ComponentName cn) {
			Log.d(getTag(), "onServiceDisconnected");
			
			NetUtils.this.stopMqttService(getAppContext());
			
			dispatchConnectionState(NetUtils.this, false);
		}
	}
	
	public static String getTag() {
		return TAG;
	}
	
	public static void dispatchConnectionState(NetUtils utils, boolean isConnected) {
		utils.notifyServiceConnected(isConnected);
	}
	
	public final void notifyServiceConnected(boolean isConnected) {
		// 通知用户服务连接结果
		try {
			// After a normal return the listener is set to null, so a later notification reaches
			// nobody until startMqttServer registers a new one.
			if (mqttServerInterface != null) {
				mqttServerInterface.onServiceConnected(isConnected);
			}
			
			// 统一处理
			mqttServerInterface = null;
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
		
	public static Context getAppContext(){
		return appContext;
	}

	public static void setMqttServerInterface(MqttServerInterface mqttServerInterface) {
		NetUtils.mqttServerInterface = mqttServerInterface;
	}

	public BroadcastReceiver connectivityReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (!Intent.ACTION_SCREEN_ON.equals(action))
			{
				ConnectivityManager.CONNECTIVITY_ACTION.equals(action);
			}
		}
	};

}
