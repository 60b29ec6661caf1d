/*
 * Starts playback of a device video through CameraIJKMediaService, choosing by the token's request
 * type between a live stream and a short video. For live video, play builds the URL from the
 * token, sets live and decryption parameters on the player helper, and then starts the stream.
 * Alarm short videos go through the download path; cloud short videos get decryption parameters
 * and play straight from their URL. The download path caches each encrypted file under a tag made
 * from its key, reuses a cached file that still exists, and otherwise downloads with an AESKey
 * attached and plays from the finish callback. taskList holds this instance's tasks so their
 * listeners can be detached after a download finishes.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnservice.sl.CameraIJKMediaService;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoToken;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.AESKey;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;
import com.tencent.mars.xlog.Log;
import com.welvitor.homecare.utils.FileUtils;

import ijk.media.player.IjkMediaPlayerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Qiniu video play mode
 */
public class QiNiuVideoPlayUtil {

    private static final String TAG = "QiNiuVideoPlayUti";

    /**
     * Parsed view of the token, read by play for request type, server, device data, keys and URLs.
     */
    private final VideoToken videoToken;

    private final CameraIJKMediaService cameraIJKMediaService;

    /**
     * The raw token JSON, kept because the live-play parameters are read from it directly.
     */
    private final JSONObject jsonObject;

    /**
     * Download tasks started by this instance; unregisterTask walks it to detach their listeners.
     */
    private final List<DownloadTask> taskList;

    /**
     * Construction
     *
     * @param cameraIJKMediaService the media service that plays the video
     * @param token                 token information
     * @throws JSONException JSONException
     */
    public QiNiuVideoPlayUtil(CameraIJKMediaService cameraIJKMediaService, JSONObject token) throws JSONException {
        this.cameraIJKMediaService = cameraIJKMediaService;
        // Parsing can throw JSONException, which the constructor passes on, so no instance exists
        // for a token it cannot parse.
        this.videoToken = VideoHelper.getVideoToken(token);
        this.jsonObject = token;
        this.taskList = new ArrayList<>();
    }

    /**
     * decrypt and download video
     *
     * @param context       context
     * @param url           Video URL
     * @param devId         Device ID
     * @param ethMac        Device MAC address
     * @param sessionKey    session key
     * @param encryptMethod Encryption method
     */
    private void downloadAndPlayEncryptVideo(Context context, String url, String devId, String ethMac,
                                             String sessionKey, int encryptMethod) {
        Log.d(TAG, "url = " + url + ", devId = " + devId + ", ethMac = " + ethMac + ", sessionKey is null = " + (sessionKey == null) + ", encryptMethod = " + encryptMethod);

        if (encryptMethod == 0) {
            //Not encrypted, play directly
            playVideo(url);
            return;
        }

        // Key bytes come from the device id, MAC and session key; when they are null the method
        // returns without playing anything.
        byte[] bytesKey = VideoHelper.getBytesSessionKey(devId, ethMac, sessionKey);

        if (bytesKey == null) {
            Log.d(TAG, "bytesKey is null, so exit the downAndPlayEncryptVideo method");
            return;
        }

        // The hex form of the key names both the tag and the cached file, e.g. hex H for device D
        // gives tag QiNiuVideoPlayUti-H and file D/H.
        String strKey = VideoHelper.bytes2HexString(bytesKey);
        String tag = TAG + "-" + strKey;
        // A task already known under this tag is reused if its file is still on disk. If the file
        // is gone, the task is removed so a fresh download can start under the same tag.
        if (OkDownload.getInstance().hasTask(tag)) {
            DownloadTask task = OkDownload.getInstance().getTask(tag);
            if (FileUtils.isFileExists(task.progress.filePath)) {
                playVideo(task.progress.filePath);
                return;
            } else {
                task.remove(true);
            }
        }

        GetRequest<File> request = OkGo.get(url);
        // The folder is set on the shared OkDownload instance before each request, pointing at
        // this device's cache path.
        OkDownload.getInstance().setFolder(FileUtil.getCachePath(context, devId) + File.separator + TAG);
        // extra1 carries the AES key with the task; save() stores the task before start() runs it
        // below.
        DownloadTask task = OkDownload.request(tag, request)
                .fileName(devId + File.separator + strKey)
                .extra1(new AESKey(bytesKey))
                .register(new DownloadListener(tag) {
                    @Override
                    public void onFinish(File file, Progress progress) {
                        // Listeners are detached before playback, so later events for these tasks
                        // no longer reach this class.
                        unregisterTask();
                        Log.d(TAG, "video downloading finish, then playing");
                        playVideo(file.getAbsolutePath());
                    }

                    @Override
                    public void onProgress(Progress progress) {
                    }

                    @Override
                    public void onError(Progress progress) {
                        // Errors are only logged: nothing plays, and the task keeps its listener.
                        Log.d(TAG, "video downloading error");
                    }

                    @Override
                    public void onStart(Progress progress) {
                        Log.d(TAG, "video downloading starts");
                    }

                    @Override
                    public void onRemove(Progress progress) {
                    }
                }).save();

        task.start();
        taskList.add(task);
    }

    /**
     * Play video
     *
     * @param videoUrl video path
     */
    private void playVideo(String videoUrl) {
        Log.d(TAG, "play video!!!");
        // Every play path ends here, handing a remote URL or a local file path to the media
        // service.
        cameraIJKMediaService.startIJKVideo(videoUrl);
    }

    /**
     * unregister task
     */
    private void unregisterTask() {
        // A failure detaching one task is printed, and the loop goes on with the rest.
        for (DownloadTask task : taskList) {
            try {
                task.unRegister(task.progress.tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "unregister task");
    }

    /**
     * Throws when a required session key cannot be derived. The play type on videoPlayParam is set
     * before any throw, so callers see it even when playback fails.
     */
    public void play(IjkMediaPlayerHelper ijkMediaPlayerHelper, VideoPlayParam videoPlayParam) throws Exception {
        //qiniu live video
        if (videoToken.getReqType() == 3) {
            Log.d(TAG, "play: it is a qiNiu live video");
            //Set qiNiu video playback parameters
            VideoHelper.setQiNiuLivePlayParams(jsonObject, ijkMediaPlayerHelper.getQiNiuLivePlayParams());

            videoPlayParam.setVideoPlayType(2);//QINIU Live Video Type
            Map<String, String> urlParams = VideoHelper.getQiNiuVideoUrlParams(videoToken);
            // Built as head + // + server + / + param1 + / + param2 + &token= + token, e.g. head
            // H, server S, params A and B and token T give H//S/A/B&token=T.
            String url = urlParams.get("head") +
                    "//" + videoToken.getReqServer() +
                    "/" + urlParams.get("param1") +
                    "/" + urlParams.get("param2") +
                    "&token=" + videoToken.getToken();

            Log.d(TAG, "play: url = " + url);

            String hexSessionKey = VideoHelper.getHexSessionKey(videoToken.getDevId(),
                    videoToken.getEthMac(), videoToken.getSessionKey());
            Log.d(TAG, "play: hexSessionKey is null = " + (hexSessionKey == null));
            // Live video always needs the hex key, unlike cloud video below, which allows a null
            // key when the mode is 0.
            if (hexSessionKey == null) {
                throw new Exception("hexSessionKey is null");
            }

            //Setting Decryption Parameters
            VideoHelper.videoEncryption(videoToken.getSessionKey(), hexSessionKey,
                    videoToken.getEncryptMode(), ijkMediaPlayerHelper.getVideoEncryptParams());

            //Play a QiNiu live video
            playVideo(url);
        } else {//short video
            Log.d(TAG, "play: it is a short video");
            String url = videoToken.getVideoUrl();
            Log.d(TAG, "play: url = " + url);

            // Alarm videos go through downloadAndPlayEncryptVideo with the token's cloud key: a
            // plain one plays from its URL, an encrypted one once downloaded and decrypted.
            if (VideoHelper.isAlarmVideo(url)) {
                Log.d(TAG, "play: it is a alarm video");
                videoPlayParam.setVideoPlayType(61);//Alarm short video type
                // The download path needs a Context, taken here from the service's player
                // controller.
                downloadAndPlayEncryptVideo(cameraIJKMediaService.getIjkPlayerController().context, url,
                        videoToken.getDevId(), videoToken.getEthMac(), videoToken.getVideoSessionKey(),
                        videoToken.getVideoEncryptMethod());
            } else {
                Log.d(TAG, "play: it is a cloud video");
                videoPlayParam.setVideoPlayType(62);//Cloud paging video type

                String sessionKey = videoToken.getVideoSessionKey();
                int encryptMode = videoToken.getVideoEncryptMethod();
                Log.d(TAG, "play: sessionKey is null = " + (sessionKey == null) + ", encryptMode = " + encryptMode);

                String hexSessionKey = VideoHelper.getHexSessionKey(videoToken.getDevId(),
                        videoToken.getEthMac(), sessionKey);
                Log.d(TAG, "play: hexSessionKey is null = " + (hexSessionKey == null));
                // A missing key is fatal only for encrypted cloud video; with encryptMode 0 a null
                // hex key is passed on to videoEncryption.
                if (hexSessionKey == null && encryptMode != 0) {
                    throw new Exception("encryptMode is not 0 and hexSessionKey is null");
                }

                //Setting Decryption Parameters
                VideoHelper.videoEncryption(sessionKey, hexSessionKey,
                        encryptMode, ijkMediaPlayerHelper.getVideoEncryptParams());

                //play paging video
                playVideo(url);
            }


        }
    }
}
