/*
 * Turns a stream-token response into a local TF-card video URL and starts playback. onSuccess
 * parses the token under the shared lock and derives the relay host, port and a hex session key.
 * If no task is running, it starts a background task. That task starts a Tcprelay, polls its
 * status until it is ready or about 3 s have passed, and builds a localhost URL from the port the
 * relay reports. Back on the main thread, the task sends status 1 and starts the player, or sends
 * status 0. The task, relay, url and last relay id are static, so all listener instances share
 * them.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.listener.tfvideo;

import android.os.AsyncTask;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.TFQueryRsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoToken;
import cn.com.talletia.rn.bridge.rnview.sl.CameraParams;
import cn.com.talletia.rn.bridge.rnview.sl.IJKPlayerView;

import com.lib.Tcprelay;
import com.tencent.mars.xlog.Log;

import ijk.media.player.IjkMediaPlayerHelper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import lib.zte.homecare.okhttp.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TFVideoPlayResponseListener implements ResponseListener {
    private static final String TAG = "TFVideoPlayResponseListener";

    private static final String EVENT_GET_TF_VIDEO_PLAY_STATUS = "getTFVideoPlayStatus";

    private final ReentrantLock lock;

    private final IjkMediaPlayerHelper ijkMediaPlayerHelper;

    /**
     * Static, so at most one play task runs across all listener instances; onPostExecute clears
     * it.
     */
    private static MyTFVideoPlayTask myTFVideoPlayTask;

    private final VideoPlayParam videoPlayParam;

    /**
     * Integer.MIN_VALUE means no relay has been started, and stopTcp checks for it.
     */
    private static int lastTcpRelayId = Integer.MIN_VALUE;

    /**
     * Replaced by every constructor call, so stopTcp and any later task use the most recently
     * constructed relay.
     */
    private static Tcprelay tcprelay;

    /**
     * Holds the relative play path from the token response until doInBackground rewrites it into a
     * full localhost URL.
     */
    private static String url;

    public TFVideoPlayResponseListener(VideoPlayParam videoPlayParam, ReentrantLock lock, IjkMediaPlayerHelper ijkMediaPlayerHelper) {
        tcprelay = new Tcprelay();
        this.videoPlayParam = videoPlayParam;
        this.lock = lock;
        this.ijkMediaPlayerHelper = ijkMediaPlayerHelper;
    }

    @Override
    public void onError(String path, int code, String message) {
        // Any failed request reports status 0 to JavaScript, whatever the path.
        onTFVideoPlayFail();
        Log.d("TFVideoPlayResponseListener", "error");
    }

    @Override
    public void onSuccess(String path, Object response) {
        synchronized (this.lock) {
            int videoType = CameraParams.getInstance().getVideoType();
            // Only token responses while the video type is 2 are handled; other responses send no
            // status event.
            if ("/api/v3/get-stream-token".equals(path) && videoType == 2) {
                VideoToken videoToken;
                JSONObject responseObject = (JSONObject) response;
                Log.d("TFVideoPlayResponseListener", "onSuccess: obj = " + responseObject);
                try {
                    JSONObject resultObject = responseObject;
                    // Accepts the token either wrapped in result or at the top level.
                    if (responseObject.has("result"))
                        resultObject = responseObject.getJSONObject("result");
                    videoToken = VideoHelper.getVideoToken(resultObject);
                } catch (JSONException e) {
                    // A malformed token payload reports failure to JS.
                    Log.d("TFVideoPlayResponseListener", "onSuccess: parse token failed " + e);
                    onTFVideoPlayFail();
                    return;
                }

                // The returned map supplies ip, port and playVideoPath, built from the token and
                // the requested video path.
                Map<String, String> params = VideoHelper.parseTFVideoUrl(videoToken, videoPlayParam.getVideoPath());
                String ip = params.get("ip");
                String port = params.get("port");
                String sessionKey = videoToken.getSessionKey();
                String devId = videoToken.getDevId();

                // The session key is combined with the device id and the Ethernet MAC into the hex
                // form passed to the relay.
                String hexSessionKey = VideoHelper.getHexSessionKey(devId, TFQueryRsyncHelper.getInstance().getEthMac(), sessionKey);
                Log.d("TFVideoPlayResponseListener", "onSuccess: hexSessionKey = " + hexSessionKey);

                // While a task is running, another token response is dropped: neither url nor the
                // task is replaced, and that response gets no status event.
                if (myTFVideoPlayTask == null) {
                    url = params.get("playVideoPath");
                    myTFVideoPlayTask = new MyTFVideoPlayTask(ip, port, hexSessionKey, lock);
                    myTFVideoPlayTask.execute(new Void[0]);
                }
            }
            return;
        }
    }

    public static class MyTFVideoPlayTask extends AsyncTask<Void, Void, String> {
        private final ReentrantLock lock;

        private final String ip;

        private final String port;

        private final String hexSessionKey;

        public MyTFVideoPlayTask(String ip, String port, String hexSessionKey, ReentrantLock lock) {
            this.ip = ip;
            this.port = port;
            this.hexSessionKey = hexSessionKey;
            this.lock = lock;
        }

        @Override
        public String doInBackground(Void... params) {
            this.lock.lock();
            try {
                // The returned relay id is kept in a static field so stopTcp can stop this relay
                // later.
                TFVideoPlayResponseListener.lastTcpRelayId = TFVideoPlayResponseListener.tcprelay.Start(this.ip, this.port, true, this.hexSessionKey);
                int[] info = new int[2];
                AtomicInteger waitCount = new AtomicInteger();
                // Status 2 means the relay is ready. Each failed poll sleeps 500 ms and counts
                // once, so after six polls (about 3 s) the task returns "" and reports failure. An
                // interrupted sleep is not counted, so interrupted waits do not use up the six
                // tries.
                while (info[0] != 2) {
                    if (waitCount.get() == 6) {
                        Log.d("TFVideoPlayResponseListener", "thread sleep for 3s, return the while of tcpRelayTask");
                        return "";
                    }
                    try {
                        TFVideoPlayResponseListener.tcprelay.GetStatus(info);
                        Log.d("TFVideoPlayResponseListener", "tcpRelayTask: info[0] = " + info[0]);
                        if (info[0] != 2) {
                            Log.d("TFVideoPlayResponseListener", "waiting tcp for 0.5s");
                            Thread.sleep(500L);
                            waitCount.getAndIncrement();
                            continue;
                        }
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                        continue;
                    }
                    break;
                }
                url = "http://127.0.0.1:" + info[1] + "/web/tf/" + url;
                Log.d("TFVideoPlayResponseListener", "httpRelayTask: tf video url = " + url);
                return url;
            } catch (Exception exception) {
                exception.printStackTrace();
                return "";
            } finally {
                // The lock is released only if this thread holds it, so the finally block cannot
                // throw IllegalMonitorStateException.
                if (this.lock.isHeldByCurrentThread())
                    this.lock.unlock();
            }
        }

        @Override
        public void onPostExecute(String path) {
            // The empty string is the failure marker from both the timeout path and the exception
            // path.
            if (!"".equals(path)) {
                onTFVideoPlaySuccess();
                startPlayer(path);
            } else {
                onTFVideoPlayFail();
            }
            // Clearing the task lets the next token response start a new one.
            myTFVideoPlayTask = null;
        }
    }

    public void clear() {

    }

    /**
     * Stops only the most recently started relay, and only if one was ever started.
     */
    public void stopTcp() {
        if (lastTcpRelayId != Integer.MIN_VALUE)
            tcprelay.Stop(lastTcpRelayId);
    }

    private static void onTFVideoPlayFail() {
        Log.d("TFVideoPlayResponseListener", "onTFVideoPlayFail");
        // On the getTFVideoPlayStatus event, 0 means failure and 1 means success.
        IOTCameraIJKModule.sendEventToJs("getTFVideoPlayStatus", Integer.valueOf(0));
    }

    private static void onTFVideoPlaySuccess() {
        Log.d("TFVideoPlayResponseListener", "onTFVideoPlaySuccess");
        IOTCameraIJKModule.sendEventToJs("getTFVideoPlayStatus", Integer.valueOf(1));
    }

    private static void startPlayer(String path) {
        // The pause flag is reset before starting. If no media service exists, nothing plays, even
        // though success has already been sent.
        IJKPlayerView.isPause = false;
        CameraIJKMediaService cameraIJKMediaService = IOTCameraIJKModule.getInstance().getCameraIJKMediaService();
        if (cameraIJKMediaService != null)
            cameraIJKMediaService.startIJKVideo(path);
    }
}
