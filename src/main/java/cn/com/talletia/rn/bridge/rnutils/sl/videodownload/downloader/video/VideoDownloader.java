/*
 * Chooses and runs a downloader for one video at a time. prepareDownload either starts a TF or NAS
 * video at once or first asks the cloud for a download URL, and GetDownloadUrlResponseListener
 * continues from the reply. startDownload picks the rsync, HTTP or VTCP downloader from the video
 * type and the URL scheme, stores it in baseVideoDownloader and runs it on a new thread. The stop,
 * pause, resume, delete and clear calls forward to whichever downloader was chosen last. Every
 * path here that ends without handing the latch to a downloader counts it down itself, so a
 * waiting caller is released.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.cloundrequet.CloudRequest;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadConstant;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.base.BaseVideoDownloader;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.http.HTTPVideoDownloader;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.rsync.RsyncVideoDownloader;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.video.vtcp.VTCPVideoDownloader;

import com.tencent.mars.xlog.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ResponseListener;
import lib.zte.homecare.okhttp.ServerAPI;
import lib.zte.homecare.okhttp.ZResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloader {
    private static final String TAG = "VideoDownloader";
    /**
     * Server error codes checked in onError: 4002 maps to the URL-not-found state, 9000 and 10000
     * both map to the URL-not-exist state, and any other code maps to the generic error state.
     */
    private static final int URL_NOT_FOUND_ERROR = 4002;
    private static final int CLOUD_URL_NOT_EXIST_ERROR = 9000;
    private static final int ALARM_URL_NOT_EXIST_ERROR = 10000;

    private final Context context;
    private final VideoDownloadHelper videoDownloadHelper;
    /**
     * Downloader chosen by the latest startDownload; volatile because it is written on the caller
     * or callback thread and read by the worker thread and the synchronized control methods. It is
     * null until the first start.
     */
    private volatile BaseVideoDownloader baseVideoDownloader;
    private final HTTPVideoDownloader httpVideoDownloader;
    private final RsyncVideoDownloader rsyncVideoDownloader;
    private final VTCPVideoDownloader vtcpVideoDownloader;
    /**
     * Set by clear and never reset here, so after clear every later startDownload only releases
     * its latch.
     */
    private volatile boolean downloaderIsCleared;

    public VideoDownloader(Context context, VideoDownloadHelper videoDownloadHelper) {
        this.context = context;
        this.videoDownloadHelper = videoDownloadHelper;
        // The three downloaders are built once and reused for every video this instance handles.
        httpVideoDownloader = new HTTPVideoDownloader(context, videoDownloadHelper);
        rsyncVideoDownloader = new RsyncVideoDownloader(context, videoDownloadHelper);
        vtcpVideoDownloader = new VTCPVideoDownloader(context, videoDownloadHelper);
    }

    private void startDownload(VideoBean bean, String url, CountDownLatch latch) {
        Log.d(TAG, "startDownload: downloaderIsCleared = " + downloaderIsCleared);
        // After clear no new download may begin, but the latch must still be counted down or the
        // waiting caller would block.
        if (downloaderIsCleared) {
            latch.countDown();
            return;
        }

        // TF and NAS go to rsync, and url is null for them but is not read in those cases. Alarm
        // videos go to HTTP only when the URL starts with "https" and otherwise to VTCP. Every
        // other type goes to VTCP.
        switch (bean.getVideoType()) {
            case VideoDownloadConstant.TYPE_VIDEO_TF:
                baseVideoDownloader = rsyncVideoDownloader;
                break;
            case VideoDownloadConstant.TYPE_VIDEO_ALARM:
                if(url.startsWith("https")){
                    baseVideoDownloader = httpVideoDownloader;
                } else {
                    baseVideoDownloader = vtcpVideoDownloader;
                }
                break;
            case VideoDownloadConstant.TYPE_VIDEO_NAS:
                baseVideoDownloader = rsyncVideoDownloader;
                break;
            default:
                baseVideoDownloader = vtcpVideoDownloader;
                break;
        }

        Runnable runnable = () -> baseVideoDownloader.startDownload(bean, url, latch);

        // Each download runs on its own thread so the caller, often the cloud callback, is not
        // held up by the transfer; the handler below only prints an uncaught exception.
        Thread thread = new Thread(runnable);
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }

    /**
     * Clears the current downloader, then also clears the VTCP pool unless VTCP is the current
     * downloader and was already cleared above; last, it sets the flag that refuses later starts.
     */
    public synchronized void clear(){
        Log.d(TAG, "clear");
        if (baseVideoDownloader != null) {
            baseVideoDownloader.clear();
        }

        if (baseVideoDownloader != vtcpVideoDownloader) {
            vtcpVideoDownloader.clearPool();
        }
        downloaderIsCleared = true;
    }

    /**
     * Each control method below only forwards to the current downloader and does nothing before
     * the first startDownload.
     */
    public synchronized void deleteDownload(){
        Log.d(TAG, "deleteDownload");
        if (baseVideoDownloader != null) {
            baseVideoDownloader.deleteDownload();
        }
    }

    public synchronized void pauseDownload(){
        Log.d(TAG, "pauseDownload");
        if (baseVideoDownloader != null) {
            baseVideoDownloader.pauseDownload();
        }
    }

    /**
     * 准备下载
     */
    public void prepareDownload(final VideoBean bean, final CountDownLatch latch) {
        Log.d(TAG, "prepareDownload");
        // A video removed from the download map, or one no longer in the init state, is skipped
        // with the latch released, so only a video in the init state is prepared.
        if (!videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId()) ||
                bean.getDownloadState() != VideoDownloadConstant.STATE_DOWNLOAD_INIT) {
            latch.countDown();
            return;
        }

        // TF and NAS videos need no URL lookup, so they start directly with a null url.
        if (bean.getVideoType() == VideoDownloadConstant.TYPE_VIDEO_TF ||
                bean.getVideoType() == VideoDownloadConstant.TYPE_VIDEO_NAS) {
            startDownload(bean, null, latch);
        } else {// 先向服务器请求下载地址
            // The lookup sends device id, start time as text and URL type; the request path is the
            // bean's own URL interface appended to the server host name.
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("oid", bean.getDevId());
            paramsMap.put("ts", String.valueOf(bean.getStartTime()));
            paramsMap.put("type", bean.getUrlType());

            // The listener continues the flow from here: it either calls startDownload or records
            // an error and releases the latch.
            GetDownloadUrlResponseListener listener =
                    new GetDownloadUrlResponseListener(context, bean, latch);
            ZResponse response = new ZResponse(bean.getUrlInterface(), false, listener);
            ResponseHandler handler = new ResponseHandler(response);
            CloudRequest.getInstance().sendCloudGetRequest(ServerAPI.getHOSTNAME() + bean.getUrlInterface(), paramsMap, handler);
        }
    }

    public synchronized void resumeDownload(){
        Log.d(TAG, "resumeDownload");
        if (baseVideoDownloader != null) {
            baseVideoDownloader.resumeDownload();
        }
    }

    public synchronized void stopDownload(){
        Log.d(TAG, "stopDownload");
        if (baseVideoDownloader != null) {
            baseVideoDownloader.stopDownload();
        }
    }

    /**
     * Handles the cloud reply for one prepareDownload call, keeping its bean and latch; as an
     * inner class it uses the outer helper and startDownload.
     */
    public class GetDownloadUrlResponseListener implements ResponseListener {
        private final Context context;
        private final VideoBean bean;
        private final CountDownLatch latch;

        public GetDownloadUrlResponseListener(Context context, VideoBean bean, CountDownLatch latch) {
            this.context = context;
            this.bean = bean;
            this.latch = latch;
        }

        @Override
        public void onError(String path, int errorcode, String message) {
            Log.e(TAG, "GetDownloadUrlResponseListener, onError: errorcode = "
                    + errorcode);

            if (errorcode == URL_NOT_FOUND_ERROR) {
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_URL_NOT_FOUND_ERROR);
            } else if (errorcode == CLOUD_URL_NOT_EXIST_ERROR ||
                    errorcode == ALARM_URL_NOT_EXIST_ERROR) {//url是不存在的
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_URL_NOT_EXIST_ERROR);
            } else {
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
            }
            // Persists the error state, then releases the latch, since no downloader will run for
            // this bean.
            videoDownloadHelper.updateDownloadState(context, bean, false);
            latch.countDown();
        }

        @Override
        public void onSuccess(String path, Object response) {
            Log.d(TAG, "GetDownloadUrlResponseListener: onSuccess");
            // The video may have been removed while the request was in flight; then nothing is
            // persisted and the latch is just released.
            if (!videoDownloadHelper.isVideoExistInDownloadMap(bean.getVideoId())) {
                Log.e(TAG, "GetDownloadUrlResponseListener, onSuccess: " +
                        bean.getVideoId() + " is not existed in downloadMap, so return");
                latch.countDown();
                return;
            }

            JSONObject returnObj = (JSONObject) response;
            Log.d(TAG, "GetDownloadUrlResponseListener, onSuccess: obj = " + returnObj);
            JSONObject resultObj = null;
            try {
                // The URL may arrive wrapped in a "result" object or at the top level; a "result"
                // that is not an object throws, leaves resultObj null and leads to the error
                // branch below.
                if (returnObj.has("result")) {
                    resultObj = returnObj.getJSONObject("result");
                } else {
                    resultObj = returnObj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (resultObj == null) {
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_ERROR);
                videoDownloadHelper.updateDownloadState(context, bean, false);
                Log.e(TAG, "GetDownloadUrlResponseListener, failed for resultObject == null");
                latch.countDown();
                return;
            }

            // A missing or empty "url" field gets the URL-not-exist state, the same state as the
            // 9000 and 10000 server codes.
            String downloadUrl = resultObj.optString("url", "");
            if (!TextUtils.isEmpty(downloadUrl)) {
                startDownload(bean, downloadUrl, latch);
            } else {
                bean.setDownloadState(VideoDownloadConstant.STATE_DOWNLOAD_URL_NOT_EXIST_ERROR);
                videoDownloadHelper.updateDownloadState(context, bean, false);
                Log.e(TAG, "GetDownloadUrlResponseListener, failed for url = \"\"");
                latch.countDown();
            }
        }
    }
}
