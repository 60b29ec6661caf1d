/*
 * Builds JSON-RPC 2.0 request envelopes wrapped in Android Message objects and sends them over
 * MQTT or TCP. Most buildMessage variants draw a fresh id from a shared synchronized counter, fill
 * in a default timeout and store a ZTE_Message in Message.obj; the RN variants take the id from
 * the caller instead. SendMessage then routes such a Message to the MQTT service held in NetUtils
 * or to a TCP AsyncTask, and searchDevice queues a device search task.
 */
package lib.zte.router.logic;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.concurrent.Executors;

import lib.zte.base.utils.LogUtils;
import lib.zte.router.net.NetUtils;
import lib.zte.router.net.ZTE_Message;
import lib.zte.router.net.mqtt.MQTTMgrService;
import lib.zte.router.net.tcp.TCPAesData;
import lib.zte.router.net.tcp.TCPGetData;
import lib.zte.router.net.udp.DeviceSearchTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAPI {

	public final static String TAG = "SmartAPI";
	public static enum SEND_TYPE {
		SEND_AUTO,
		SEND_HTTPS,//发送http消息
		SEND_TCP,//发送TCP消息
		SEND_MQTT,//发送MQTT消息
		SEND_UDP,//发送UDP消息
		SEND_ALL//发送所有消息
	}
	
	/**
	 * 函数功能描述：发送消息
	 * @param type 消息类型
	 * @param message
	 */
	public static boolean SendMessage(SEND_TYPE type,String aes_key, Message message){
		// Only the MQTT and TCP branches can return true; SEND_AUTO, SEND_UDP, SEND_ALL and
		// SEND_HTTPS all end at false.
		if(type == SEND_TYPE.SEND_MQTT){//发送MQTT消息
			LogUtils.logd("tldg", "send by mqtt");
			// This reference is set only after NetUtils has bound to the MQTT service, so before
			// that, or after the service is stopped, the call returns false without sending.
			MQTTMgrService mqttService = NetUtils.mqttService;
			if(mqttService!=null){
				try {
					// what is overwritten with 1 before the message goes to the service, so any
					// what value the caller set is lost.
					message.what = 1;
					return mqttService.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
			return false;
		} else if (type == SEND_TYPE.SEND_TCP){
			// A null or empty key picks the plain TCP task and any other key picks the AES task;
			// each call builds a new cached thread pool to run it.
			if(TextUtils.isEmpty(aes_key)){
				LogUtils.logd("gpr", "send by tcp ");
	        	new TCPGetData().executeOnExecutor(Executors.newCachedThreadPool(), message);
			} else {
				LogUtils.logd("gpr", "send by tcp with aes");
	        	new TCPAesData().executeOnExecutor(Executors.newCachedThreadPool(), message);
			}
			// True only means the task was scheduled; the send itself happens later on a pool
			// thread.
			return true;
		} else if(type == SEND_TYPE.SEND_HTTPS){
			
		}
		
		return false;
	}
	
	/**
	 * 默认超时时间
	 */
	public static int defaultTimeout = 8;
	
	/**
	 * 自动递增的message_id
	 */
	@SuppressLint("UseValueOf") 
	public static Integer messageIdCounter = new Integer(0);
	
	/* 自动递增的message_id
	 */
	public static synchronized Integer nextMessageId() {
		// Trace: at 0xFFFFFF the check fails and 0x1000000 is returned; the next call sees a value
		// above 0xFFFFFF, resets to 0 and returns 1, so ids never equal 0.
		if (messageIdCounter > 0xFFFFFF) { // 大于三个字节最大的数,则从0开始
			messageIdCounter = 0;
		}
		messageIdCounter++;
		return messageIdCounter;
	}
	
	/**
	 * 说    明：构造Message
	 * @param method	方法名
	 * @param params		参数
	 * @param timeout	超时时间
	 * @param handler	回调句柄
	 * @return			返回构造的Message
	 */
	public static Message buildMessage(String method,String aes, int timeout, Boolean isSmart, Boolean sendImmediately, JSONObject params, Handler handler) {
		// 生成params
		Message message = Message.obtain();
		// The envelope is {jsonrpc:"2.0", id, method, params} with id as a decimal string, while
		// ZTE_Message receives the same id as an int.
		JSONObject jo = new JSONObject();
		Integer idInt = nextMessageId();
		
		try {
			jo.put("jsonrpc", "2.0");
			jo.put("id", idInt.toString());
			jo.put("method", method);
			// JSONObject.put with a null value removes the key, so null params leave no params
			// field in the request.
			jo.put("params", params);
			// Zero or negative timeouts fall back to defaultTimeout, so 0 and -5 both become 8.
			if (timeout <= 0) {
				timeout = defaultTimeout;
			}
			ZTE_Message msg = new ZTE_Message(handler, aes,
					idInt.intValue(), isSmart, timeout, jo);
			// Only this overload sets sendImmediately; the other builders leave ZTE_Message at its
			// own default.
			msg.sendImmediately(sendImmediately);//set the message send immediately
			message.obj = msg;
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reached only after a JSONException, so callers must check for null before sending.
		return null;
	}
	
	public static Message buildMessageRN(Integer Message_Id, String method, String aes, int timeout, JSONObject params, Handler handler) {
		// 生成params
		Message message = Message.obtain();
		JSONObject jo = new JSONObject();
		// The id comes from the caller rather than nextMessageId(), so it is not checked against
		// counter ids, and a null Message_Id throws NullPointerException at toString().
		Integer idInt = Message_Id;
		
		try {
			jo.put("jsonrpc", "2.0");
			jo.put("id", idInt.toString());
			jo.put("method", method);
			jo.put("params", params);
			if (timeout <= 0) {
				timeout = defaultTimeout;
			}
			ZTE_Message msg = new ZTE_Message(handler, aes,
					idInt.intValue(), timeout, jo);
			message.obj = msg;
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static Message buildMessageRNTcp(Integer Message_Id, String method, String aes, int port, int timeout, JSONObject params, Handler handler) {
		// 生成params
		Message message = Message.obtain();
		JSONObject jo = new JSONObject();
		Integer idInt = Message_Id;
		
		try {
			jo.put("jsonrpc", "2.0");
			jo.put("id", idInt.toString());
			jo.put("method", method);
			jo.put("params", params);
			if (timeout <= 0) {
				timeout = defaultTimeout;
			}
			// Same as buildMessageRN, except that the port is also passed to ZTE_Message.
			ZTE_Message msg = new ZTE_Message(handler, aes,port,
					idInt.intValue(), timeout, jo);
			message.obj = msg;
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
		
	public static void searchDevice(Handler handler) {
		DeviceSearchTask task = new DeviceSearchTask();	
		ZTE_Message msg = new ZTE_Message(handler, 15);
		// SERIAL_EXECUTOR runs tasks one at a time across the whole process, so a second search
		// waits until the first one finishes.
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,msg);		
	}
	

	/**
	 * The remaining overloads follow one recipe and differ only in whether target and port reach
	 * ZTE_Message and whether params is a JSONObject or a JSONArray.
	 */
	public static Message buildMessage(String method, String target,int timeout, JSONObject params, Handler handler) {
		// 生成params
		Message message = Message.obtain();
		JSONObject jo = new JSONObject();
		Integer idInt = nextMessageId();
		
		try {
			jo.put("jsonrpc", "2.0");
			jo.put("id", idInt.toString());
			jo.put("method", method);
			jo.put("params", params);
			if (timeout <= 0) {
				timeout = defaultTimeout;
			}
			ZTE_Message msg = new ZTE_Message(handler, target,
					idInt.intValue(), timeout, jo);
			message.obj = msg;
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public static Message buildMessage(String method, String target,int timeout, JSONArray params, Handler handler) {
		// 生成params
		Message message = Message.obtain();
		JSONObject jo = new JSONObject();
		Integer idInt = nextMessageId();
		
		try {
			jo.put("jsonrpc", "2.0");
			jo.put("id", idInt.toString());
			jo.put("method", method);
			jo.put("params", params);
			if (timeout <= 0) {
				timeout = defaultTimeout;
			}
			ZTE_Message msg = new ZTE_Message(handler, target,
					idInt.intValue(), timeout, jo);
			message.obj = msg;
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	

	public static Message buildMessage(String method, String target,int port, int timeout, JSONObject params, Handler handler) {
		// 生成params
		Message message = Message.obtain();
		JSONObject jo = new JSONObject();
		Integer idInt = nextMessageId();
		
		try {
			jo.put("jsonrpc", "2.0");
			jo.put("id", idInt.toString());
			jo.put("method", method);
			jo.put("params", params);
			if (timeout <= 0) {
				timeout = defaultTimeout;
			}
			ZTE_Message msg = new ZTE_Message(handler, target, port,
					idInt.intValue(), timeout, jo);
			message.obj = msg;
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public static Message buildMessage(String method, String target,int port, int timeout, JSONArray params, Handler handler) {
		// 生成params
		Message message = Message.obtain();
		JSONObject jo = new JSONObject();
		Integer idInt = nextMessageId();
		
		try {
			jo.put("jsonrpc", "2.0");
			jo.put("id", idInt.toString());
			jo.put("method", method);
			jo.put("params", params);
			if (timeout <= 0) {
				timeout = defaultTimeout;
			}
			ZTE_Message msg = new ZTE_Message(handler, target, port,
					idInt.intValue(), timeout, jo);
			message.obj = msg;
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	

	public static Message buildMessage(String method,int timeout, JSONArray params, Handler handler) {
		// 生成params
		Message message = Message.obtain();
		JSONObject jo = new JSONObject();
		Integer idInt = nextMessageId();
		
		try {
			jo.put("jsonrpc", "2.0");
			jo.put("id", idInt.toString());
			jo.put("method", method);
			jo.put("params", params);
			if (timeout <= 0) {
				timeout = defaultTimeout;
			}
			// With no target or port given, ZTE_Message is built from just the handler, id,
			// timeout and envelope.
			ZTE_Message msg = new ZTE_Message(handler, idInt.intValue(), timeout, jo);
			message.obj = msg;
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	

	public static Message buildMessage(String method,int timeout, JSONObject params, Handler handler) {
		// 生成params
		Message message = Message.obtain();
		JSONObject jo = new JSONObject();
		Integer idInt = nextMessageId();
		
		try {
			jo.put("jsonrpc", "2.0");
			jo.put("id", idInt.toString());
			jo.put("method", method);
			jo.put("params", params);
			if (timeout <= 0) {
				timeout = defaultTimeout;
			}
			ZTE_Message msg = new ZTE_Message(handler, idInt.intValue(), timeout, jo);
			message.obj = msg;
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
