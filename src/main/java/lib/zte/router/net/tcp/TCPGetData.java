/*
 * Sends one plain-text JSON request over TCP and gives the parsed JSON reply to the handler
 * carried in the request message. doInBackground connects using the address, port and timeouts in
 * message.obj, then starts a thread on this same object whose run() writes the request as one
 * line, while the background thread reads until the bytes form a complete JSON object. socket,
 * message, resultType and dataSent are shared by the two threads, and onPostExecute turns them
 * into a ZNetResult. getIdFromMessage is also used by TCPAesData.
 */
package lib.zte.router.net.tcp;

import android.os.AsyncTask;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import lib.zte.base.utils.LogUtils;
import lib.zte.router.logic.SmartAPI;
import lib.zte.router.net.ZTE_Message;
import lib.zte.router.util.ZNetResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送TCP请求
 * */
public class TCPGetData extends AsyncTask<Message, Void, String> implements Runnable {
    public static String TAG = "TCPGetData";
    public Socket socket;
    public Thread receiveThread;
    public PrintWriter printWriter = null;
    public String responseContent = "";
    public Message message;

    public ZNetResult.RESULT_TYPE resultType = ZNetResult.RESULT_TYPE.RESULT_OK;
    public Boolean dataSent = false;

    /**
     * Casts message.obj without a null check, so callers must pass a message whose obj is set.
     */
    public static int getIdFromMessage(Message message){
        ZTE_Message msg = (ZTE_Message) message.obj;
        return msg.id;
    }

    @Override
    public void run() {
        if (socket == null) return;
        try {
            ZTE_Message zteMsg = (ZTE_Message) message.obj;
            if (zteMsg == null || zteMsg.request == null) {
                return;
            }
            printWriter = new PrintWriter(socket.getOutputStream());
            // println ends the request with the platform line separator, unlike TCPAesData, which
            // writes raw encrypted bytes.
            printWriter.println(zteMsg.request.toString());
            printWriter.flush();
            dataSent = true;
            LogUtils.logd(TAG, "send:" + zteMsg.request.toString());
        } catch (SocketTimeoutException e) {
            LogUtils.loge(TAG, "SocketTimeoutException");
            e.printStackTrace();
            resultType = ZNetResult.RESULT_TYPE.RESULT_TIMEOUT;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public String doInBackground(Message... params) {
        message = params[0];
        final int BUF_LEN = 8 * 1024;
        byte[] buf = new byte[BUF_LEN]; // 一次读取的数组
        byte[] recBuf = new byte[BUF_LEN];// socket读取到的所有数据
        try {
            ZTE_Message zteMsg = (ZTE_Message) message.obj;
            if (zteMsg == null || zteMsg.request == null) {
                return "";
            }
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(zteMsg.destAddress, zteMsg.port);
            LogUtils.logd(TAG, "TCP SERVER URL : " + zteMsg.destAddress + ":" + zteMsg.port);
            // Default 2000 ms, replaced by params.connectTimeout when the request has a params
            // object.
            int connectTimeout = 2000;//连接超时，单位毫秒
            JSONObject jsonObject = zteMsg.request.optJSONObject("params");
            if (jsonObject != null) {
                connectTimeout = jsonObject.optInt("connectTimeout", 2000);
            }
            socket.connect(socketAddress, connectTimeout);
            if (socket.isConnected()) {
                // Read timeouts of 1 second or less become 2 seconds; for example timeOut 0 gives
                // setSoTimeout(2000) and 4 gives 4000.
                if (zteMsg.timeOut <= 1){
                    zteMsg.timeOut = 2;//读取超时，单位秒
                }
                socket.setSoTimeout(zteMsg.timeOut * 1000);
                DataInputStream  socketInput = new DataInputStream(socket.getInputStream());
                receiveThread = new Thread(this);
                receiveThread.start();

                String responseText = "";
                int lenAll = 0;
                int len = 0;
                // read until the collected bytes form a complete JSON object or the stream ends
                while ((len = socketInput.read(buf)) >= 0) {
                    // Grows to at least double when the chunk does not fit the free space; for
                    // example a buffer of 8192 bytes holding 8000, plus a 500-byte chunk, grows to
                    // max(16384, 8500) = 16384.
                    if (len > recBuf.length - lenAll) {
                        recBuf = Arrays.copyOf(recBuf, Math.max(recBuf.length * 2, lenAll + len));
                    }
                    System.arraycopy(buf, 0, recBuf, lenAll, len);
                    lenAll += len;
                    // The whole buffer is decoded each time, so a multi-byte UTF-8 character split
                    // across two reads decodes correctly once both halves have arrived.
                    responseText = new String(recBuf, 0, lenAll, "UTF-8");
                    try{
                        // A successful parse means the reply is complete; otherwise reading
                        // continues, and end of stream (-1) leaves the partial text as the
                        // response.
                        new JSONObject(responseText);
                        break;
                    } catch (JSONException e){
                    }
                }
                responseContent = responseText;
            }
        } catch (SocketTimeoutException e) {
            // Both a connect timeout and a read timeout land here as RESULT_TIMEOUT, since this
            // class has no flag to tell them apart.
            LogUtils.loge(TAG, "SocketTimeoutException");
            e.printStackTrace();
            resultType = ZNetResult.RESULT_TYPE.RESULT_TIMEOUT;
        } catch (SocketException e2) {
            e2.printStackTrace();
            resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
        } catch (UnknownHostException e3) {
            e3.printStackTrace();
            resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
        } catch (IOException e1) {
            e1.printStackTrace();
            resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
        }
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.logd(TAG, "doInBackground content : " + responseContent);
        return responseContent;
    }

    @Override
    public void onPostExecute(String result) {
        LogUtils.logd(TAG, "recv:" + result);
        ZTE_Message zteMsg = (ZTE_Message) message.obj;
        if (zteMsg == null) return;
        JSONObject jo = null;
        try {
            // An empty or non-JSON result leaves jo null and turns a still-OK result into
            // RESULT_CONNECT_ERROR.
            jo = new JSONObject(result);
            jo.getInt("id");
        }catch (JSONException e){
            LogUtils.loge(TAG, "onPostExecute is not a json string:"+result);
            e.printStackTrace();
            if (jo == null && resultType == ZNetResult.RESULT_TYPE.RESULT_OK) {
                resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
            }
        }

        // A negative id gets no callback, and a null handler is skipped without logging.
        if (zteMsg.id >= 0) {
            if (zteMsg.handler != null) {
                Message handlerMsg = zteMsg.handler.obtainMessage();
                ZNetResult netResult = new ZNetResult(SmartAPI.SEND_TYPE.SEND_TCP);
                netResult.setId(getIdFromMessage(message));
                netResult.response = jo;
                // After the request line was sent, any non-OK outcome is reported as
                // RESULT_TIMEOUT.
                if (dataSent && resultType != ZNetResult.RESULT_TYPE.RESULT_OK) {
                    resultType = ZNetResult.RESULT_TYPE.RESULT_TIMEOUT;
                }
                netResult.resultTpe = resultType;
                handlerMsg.obj = netResult;
                zteMsg.handler.sendMessage(handlerMsg);
            }
        } else {
            LogUtils.logd(TAG, "id ");
        }

        super.onPostExecute(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
