/*
 * Searches the local network for devices by sending a JSON-RPC Search request over UDP once per
 * second and collecting the replies. doInBackground holds a Wi-Fi multicast lock, opens both
 * sockets, starts run() on its own thread as the listener, and sends timeOut requests to port 8887
 * of the search address. Closing the receive socket afterwards makes the listener's blocked
 * receive fail and end, and join waits for it. onPostExecute then packs the gathered replies into
 * a ZNetResult for the request's handler and releases the lock.
 */
package lib.zte.router.net.udp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.mars.xlog.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import lib.zte.base.utils.LogUtils;
import lib.zte.router.ZTERouterSDK;
import lib.zte.router.logic.SmartAPI;
import lib.zte.router.net.ZTE_Message;
import lib.zte.router.util.ZNetResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSearchTask extends AsyncTask<ZTE_Message, Void, String> implements Runnable
{
	public MulticastSocket sendSocket;
	public MulticastSocket receiveSocket;
	public ZTE_Message request = null;
	public static String TAG = "DeviceSearchTask";
	/**
	 * Becomes RESULT_CONNECT_ERROR if setup or sending fails; onPostExecute uses it only when no
	 * reply arrived.
	 */
	public ZNetResult.RESULT_TYPE resultType = ZNetResult.RESULT_TYPE.RESULT_OK;

	/**
	 * Replies, kept one per sender address; filled by the listener thread and read by
	 * onPostExecute only after doInBackground has joined that thread.
	 */
	public JSONArray results = new JSONArray();
	public Thread listenThread;
	/**
	 * Without this lock Wi-Fi can drop incoming multicast packets; it stays held until
	 * onPostExecute.
	 */
	public WifiManager.MulticastLock multicastLock = null;//多播锁
	/**
	 * Sender address of the latest packet, also used to drop duplicate replies.
	 */
	public String remoteIp = null;

	@Override
	public void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	public String doInBackground(ZTE_Message... request)
	{
		int i = 0;
		this.request = request[0];
		try
		{
			// 增加wifi多播锁
			WifiManager wifi = (WifiManager) ZTERouterSDK.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			multicastLock = wifi.createMulticastLock("smartroute udp");
			multicastLock.acquire();

			// timeOut is the number of sends, one per second: 3 gives three packets over about
			// three seconds, while 0 or less sends nothing and the sockets close straight away.
			i = this.request.timeOut;
			sendSocket = new MulticastSocket();
			// Replies are read on local port 8888; the listener is started before the first send
			// so that early answers are not missed.
			receiveSocket = new MulticastSocket(8888);
			listenThread = new Thread(this);
			listenThread.start();

			JSONObject ipObj = new JSONObject();
			{
				JSONObject param = new JSONObject();
				{
					param.put("version", "3.0");
				}
				ipObj.put("jsonrpc", "2.0");
				ipObj.put("id", "0");
				ipObj.put("method", "Search");
				ipObj.put("params", param);
			}
			String data = ipObj.toString();

			byte[] dataBuff = data.getBytes();
			if (sendSocket != null)
			{
				InetAddress ia = InetAddress.getByName(ZTERouterSDK.getSearchAddress());
				LogUtils.logd(TAG, "UDP SERVER URL : " + ia.getHostAddress());
				DatagramPacket dp = new DatagramPacket(dataBuff, dataBuff.length, ia, 8887);
				LogUtils.logd(TAG, data.toString());
				// 每秒广播一次，共发送timeOut次
				while (i > 0)
				{
					i--;

					sendSocket.send(dp);
					Thread.sleep(1000);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			this.resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			this.resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
		}
		// Cleanup runs whether or not sending failed; closing receiveSocket is what unblocks the
		// listener's receive so the join below can return.
		try
		{
			if (sendSocket != null && !sendSocket.isClosed())
				sendSocket.close();
		}
		catch (Exception e1)
		{
			LogUtils.logd(TAG, e1.getMessage());
		}
		try
		{
			if (receiveSocket != null && !receiveSocket.isClosed())
				receiveSocket.close();
		}
		catch (Exception e)
		{
			LogUtils.logd(TAG, e.getMessage());
		}
		try
		{
			// Null when setup failed before the listener started, so there is nothing to wait for.
			if (listenThread != null)
				listenThread.join();
		}
		catch (InterruptedException e)
		{
			LogUtils.logd(TAG, e.getMessage());
		}
		return "result";
	}

	@Override
	public void onPostExecute(String result)
	{
		if (request != null)
		{
			if (request.handler != null)
			{
				Message msg = request.handler.obtainMessage();
				ZNetResult netResult = new ZNetResult(SmartAPI.SEND_TYPE.SEND_UDP);
				JSONObject jsonResult = new JSONObject();
				try
				{
					// Response shape is {"result": [reply, ...]}, with an empty array when nothing
					// answered.
					jsonResult.put("result", results);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				netResult.response = jsonResult;
				// Any reply counts as success even if a send failed; with no replies, a send error
				// is reported as RESULT_CONNECT_ERROR and otherwise the search ends as
				// RESULT_TIMEOUT.
				if (results.length() > 0)
				{
					netResult.resultTpe = ZNetResult.RESULT_TYPE.RESULT_OK;
				}
				else if (resultType != ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR)
				{
					netResult.resultTpe = ZNetResult.RESULT_TYPE.RESULT_TIMEOUT;
				}
				else
				{
					netResult.resultTpe = resultType;
				}
				msg.obj = netResult;
				boolean sent = request.handler.sendMessage(msg);
				LogUtils.logd("", String.valueOf(sent));
			}
		}
		// Released even when there is no handler to notify; the null check covers failures before
		// the lock was created.
		if (multicastLock != null)
		{
			multicastLock.release();
		}
	}

	@Override
	public void run()
	{
		byte[] receiveData = new byte[8192];
		// 创建数据包来接收来自服务器端的信息
		DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		if (receiveSocket == null) return;

		while (true)
		{
			try
			{
				receiveSocket.receive(receivePacket);
				// A packet read just as the socket closes is ignored.
				if (receiveSocket != null && !receiveSocket.isClosed())
				{
					String receiveBackData = new String(receiveData, 0, receivePacket.getLength());

					JSONObject reply = null;
					remoteIp = receivePacket.getAddress().getHostAddress();

					try
					{
						reply = new JSONObject(receiveBackData);
						if (reply.optJSONObject("result") != null)
						{
							reply = reply.getJSONObject("result");
						}
						reply.put("ipAddress", remoteIp);
					}
					catch (Exception e)
					{
						// A reply that is not JSON leaves reply null, so nothing is stored for it.
						Log.e(TAG, "HostSearchTask onPostExecute exception: " + e.getLocalizedMessage());
					}

					boolean found = false;
					if (results.length() > 0)
					{
						for (int i = 0; i < results.length(); i++)
						{
							JSONObject item = results.getJSONObject(i);
							// Keeps one entry per sender address; an empty address is treated as
							// already present, so such a reply is dropped.
							if (TextUtils.isEmpty(remoteIp) || item.optString("ipAddress").equals(remoteIp))
							{
								found = true;
								break;
							}
						}
					}
					if (!found && reply != null)
						results.put(reply);
				}
			}
			catch (Exception e)
			{
				// Closing the socket in doInBackground lands here and ends the thread.
				e.printStackTrace();
				break;
			}
		}
	}
}
