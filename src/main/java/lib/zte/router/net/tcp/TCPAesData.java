/*
 * Sends one request over TCP with its bytes encrypted by Aes and gives the decrypted reply to the
 * handler carried in the request message. doInBackground connects using the address, port and
 * timeouts in message.obj, then starts a thread on this same object whose run() encrypts and
 * writes the request, while the background thread reads the reply and tries to decrypt it as it
 * grows. The two threads share socket, message, resultType and dataSent, and message is set before
 * the writer thread starts. onPostExecute parses the decrypted text as JSON, settles the result
 * type and posts a ZNetResult to the handler.
 */
package lib.zte.router.net.tcp;

import android.os.AsyncTask;
import android.os.Message;

import com.tencent.mars.xlog.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import lib.zte.base.utils.LogUtils;
import lib.zte.router.logic.SmartAPI;
import lib.zte.router.net.ZTE_Message;
import lib.zte.router.util.ZNetResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送TCP请求，需要对数据进行aes加密解密
 * */
public class TCPAesData extends AsyncTask<Message, Void, String> implements Runnable {
    public static String TAG = "TCPAesData";
    public Socket socket;
    public Thread receiveThread;
    public PrintWriter printWriter = null;
    public OutputStream outputStream = null;
    public InputStream inputStream = null;
    public String responseContent = "";
    public Message message;

    /**
     * Starts as RESULT_OK and is changed only by a failure in either thread; onPostExecute reads
     * it last.
     */
    public ZNetResult.RESULT_TYPE resultType = ZNetResult.RESULT_TYPE.RESULT_OK;
    /**
     * Set by run() once the encrypted request is flushed; onPostExecute then reports any non-OK
     * outcome as RESULT_TIMEOUT.
     */
    public Boolean dataSent = false;

    /**
     * Renders bytes as uppercase hex, two digits per byte, so the encrypted request can be logged;
     * for example 0x0A gives "0A" and -1 gives "FF".
     */
    public static String parseByte2HexStr(byte buf[]) {
        StringBuilder sb = new StringBuilder();
        for (byte aBuf : buf) {
            // Masking with 0xFF maps a negative byte into 0..255, so -1 yields "ff" rather than
            // "ffffffff".
            String hex = Integer.toHexString(aBuf & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    @Override
    public void run() {
        // Runs on receiveThread; doInBackground assigns and connects socket before this thread
        // starts.
        if (socket == null) return;
        try {
            ZTE_Message zteMsg = (ZTE_Message) message.obj;
            if (zteMsg == null || zteMsg.request == null) {
                return;
            }
            LogUtils.logd(TAG, "send data src :" + zteMsg.request.toString());
            // The request's JSON text is encrypted whole and written as raw bytes with no length
            // prefix or line end, so the reading side can only tell the reply is complete by
            // decrypting it successfully.
            byte[] bs = Aes.encrypt(zteMsg.request.toString().getBytes());
            LogUtils.logd(TAG, "send data encrypt :" + parseByte2HexStr(bs));
            outputStream = socket.getOutputStream();
            outputStream.write(bs);
            outputStream.flush();
            dataSent = true;
            LogUtils.logd(TAG, "send msgid:"+ zteMsg.id+",body:" + zteMsg.request.toString());
        } catch (SocketTimeoutException e) {
            LogUtils.loge(TAG, "SocketTimeoutException");
            e.printStackTrace();
            resultType = ZNetResult.RESULT_TYPE.RESULT_TIMEOUT;
        } catch (Exception e) {
            // Closing the socket from this thread also makes the blocked read in doInBackground
            // end with an exception.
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

        int receivedLength = 0;
        int readLength = 0;
        int length = 0;

        // 80 KB per read; the accumulation buffer starts at the same size.
        final int BUF_LEN = 80 * 1024;

        byte[] buf = new byte[BUF_LEN]; //一次读取的数组
        byte[] recBuf = new byte[BUF_LEN];//socket读取到的所有数据
        boolean timeout = false;

        int zteMsgId = -1;

        try {
            ZTE_Message zteMsg = (ZTE_Message) message.obj;
            if (zteMsg == null || zteMsg.request == null) {
                return "";
            }
            zteMsgId = zteMsg.id;
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(zteMsg.destAddress, zteMsg.port);
            LogUtils.logd(TAG, "TCP SERVER URL : " + zteMsg.destAddress + ":" + zteMsg.port+",msg timeout:"+zteMsg.timeOut);
            // Default 5000 ms, replaced by params.connectTimeout when the request has a params
            // object; optInt keeps 5000 if the key is missing or not a number.
            int connectTimeout = 5000;//连接超时，单位毫秒
            JSONObject jsonObject = zteMsg.request.optJSONObject("params");
            if (jsonObject != null) {
                connectTimeout = jsonObject.optInt("connectTimeout", 5000);
            }
            socket.connect(socketAddress, connectTimeout);
            if (socket.isConnected()) {
                // from here on a SocketTimeoutException is a read timeout, not a connect failure
                timeout = true;
                // A read timeout of 1 second or less, including 0 or negative, is raised to 5
                // seconds; for example timeOut 1 gives setSoTimeout(5000) while 3 gives 3000.
                if (zteMsg.timeOut <= 1){
                    zteMsg.timeOut = 5;//读取超时，单位秒
                }
                socket.setSoTimeout(zteMsg.timeOut * 1000);
                inputStream = socket.getInputStream();
                // The writer thread starts only after the input stream is obtained, so the reply
                // can be read as soon as the request goes out.
                receiveThread = new Thread(this);
                receiveThread.start();
                while (true) {
                    readLength = inputStream.read(buf);
                    LogUtils.logd(TAG, "read data:"+readLength);
                    if (readLength <= 0) {
                        break;
                    }
                    length = readLength + receivedLength;
                    // Grows tenfold when the next chunk would fill or overflow the buffer; one
                    // read adds at most 80 KB and the buffer is never smaller than that, so one
                    // growth is enough, for example 81920 becomes 819200.
                    if (recBuf.length <= length) {
                        byte[] newRecBuf = new byte[recBuf.length * 10];
                        System.arraycopy(recBuf, 0, newRecBuf, 0, recBuf.length);
                        recBuf = newRecBuf;
                        LogUtils.logd(TAG, "enlarge capacity");
                    }
                    System.arraycopy(buf, 0, recBuf, receivedLength, readLength);
                    LogUtils.logd(TAG, "tmplength:" + readLength + ",total length:" + length + ",msg id:" + zteMsg.id);
                    receivedLength = length;
                    // Decryption is tried on an exact-length copy of everything received so far,
                    // because the reply may arrive over several reads; a failure keeps the loop
                    // reading and the first success ends it.
                    byte[] resultData = new byte[length];
                    System.arraycopy(recBuf, 0, resultData, 0, length);
                    try {
                        byte[] decrypt = Aes.decrypt(resultData);
                        String decryptedText = new String(decrypt, "UTF-8");
                        LogUtils.logd(TAG, "recv data decrypt end :" + decryptedText);
                        responseContent = decryptedText;

                        break;
                    }catch (JSONException e){
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();

                        LogUtils.logd(TAG, "error tcp msg :" + zteMsg.id);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            LogUtils.loge(TAG, "SocketTimeoutException:"+zteMsgId);
            e.printStackTrace();
            // timeout is still false when connect itself timed out, so that case is reported as a
            // connection error rather than a read timeout.
            if (timeout) {
                resultType = ZNetResult.RESULT_TYPE.RESULT_TIMEOUT;
            } else {
                resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
            }
        } catch (SocketException e2) {
            e2.printStackTrace();
            resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
        } catch (UnknownHostException e3) {
            e3.printStackTrace();
            resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
        } catch (IOException e1) {
            e1.printStackTrace();
            resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
        } catch (Exception e0) {
            e0.printStackTrace();
            resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
        }
        try {
            // socket stays null when message.obj had no request, so the close is skipped.
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtils.logd(TAG, "doInBackground msgid:"+zteMsgId+",content : " + responseContent);
        return responseContent;
    }

    @Override
    public void onPostExecute(String result) {
        // Runs on the main thread with the decrypted text, or with an empty string when nothing
        // was decrypted.
        Log.i(TAG, "buildMessage recv:" + result);
        ZTE_Message zteMsg = (ZTE_Message) message.obj;
        if (zteMsg == null) return;
        JSONObject jo = null;
        try {
            // An empty or non-JSON result makes the constructor throw, leaving jo null and turning
            // a still-OK result into RESULT_CONNECT_ERROR; if the text parses but has no integer
            // id, jo stays set and resultType is left as it was.
            jo = new JSONObject(result);
            jo.getInt("id");
        }catch (JSONException e){
            LogUtils.loge(TAG, "onPostExecute is not a json string:"+result);
            e.printStackTrace();
            if (jo == null && resultType == ZNetResult.RESULT_TYPE.RESULT_OK) {
                resultType = ZNetResult.RESULT_TYPE.RESULT_CONNECT_ERROR;
            }
        }

        // Only a non-negative id produces a callback; other ids are only logged.
        if (zteMsg.id >= 0) {
            if (zteMsg.handler != null) {
                Message handlerMsg = zteMsg.handler.obtainMessage();
                ZNetResult netResult = new ZNetResult(SmartAPI.SEND_TYPE.SEND_TCP);
                // The id is read from message.obj through TCPGetData's helper.
                netResult.setId(TCPGetData.getIdFromMessage(message));
                netResult.response = jo;
                // Once the request has been written, any failure is reported as a timeout,
                // overriding a connection error set above.
                if (dataSent && resultType != ZNetResult.RESULT_TYPE.RESULT_OK) {
                    resultType = ZNetResult.RESULT_TYPE.RESULT_TIMEOUT;
                }
                netResult.resultTpe = resultType;
                handlerMsg.obj = netResult;
                zteMsg.handler.sendMessage(handlerMsg);
            } else {
                LogUtils.loge(TAG, "zteMsg.handler == null");
            }
        } else {
            LogUtils.loge(TAG, "id ");
        }

        super.onPostExecute(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
