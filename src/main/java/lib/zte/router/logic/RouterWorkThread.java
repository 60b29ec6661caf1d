/*
 * Keeps one shared background thread with its own looper, reached through getInstance(), and hands
 * out handlers bound to that looper. start() must run before any handler can be made, and a
 * UI-thread handler can also be stored here for other code to fetch.
 */
package lib.zte.router.logic;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class RouterWorkThread extends HandlerThread implements Callback {
	
	public static String threadName = "SRM_PROC_MANG";
	public static RouterWorkThread instance;
	
	public Handler uiHandler = null;
	public Handler workHandler = null;
	
	
	public static RouterWorkThread getInstance() {
		if (instance == null) {
			instance = new RouterWorkThread();
		}
		
		return instance;
	}
	
	
	public RouterWorkThread() {
		super(threadName);
	}
	
	public Handler getMyHandler() {
		if (workHandler == null) {
			// HandlerThread.getLooper() returns null while the thread is not alive, so before
			// start() this yields null and leaves workHandler unset, letting a later call retry.
			Looper looper = this.getLooper();
			if (looper != null) {
				workHandler = new  Handler(looper, this);
			}
		}
		
		return workHandler;
	}
	
	@Override
	public void start() {
		try {
			super.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Handler getMyHandler(Callback callBack) {
		Looper looper = this.getLooper();
		Handler retHandler = null;
		if (looper != null) {
			retHandler = new  Handler(looper, callBack);
		}
		
		return retHandler;
	}
	
	public Handler getUIHandler() {
		return uiHandler;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		return true;
	}

	public void setUIHandler(Handler uiHandler, Class<?> clazz) {
		this.uiHandler = uiHandler;
	}
}
