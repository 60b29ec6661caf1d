/*
 * Lists the recordings on a camera's SD card for one selected day by pulling index files from the
 * device over rsync through a relay server, then reports the results to React Native.
 * initRsyncTask must run first: it sets the local store path, installs the rsync binary and its
 * password, and starts a chain of three stages. Each stage first asks the cloud for the relay ip
 * and port. TFQueryRsyncResponseListener then runs the matching task on the shared thread pool:
 * the directory index fills the calendar, the day's file index fills the video list, and a sync of
 * the day's folder brings the thumbnails. The tasks share the lists, the calendar and
 * rsyncIndexVersion; the chain ends by shutting the pool down.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.tfquery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.OkHttpClientUtils;
import cn.com.talletia.rn.bridge.rnutils.sl.ThreadPoolUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.cloundrequet.CloudRequest;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.bean.TFQueryBean;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.controller.RsyncController;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.entity.TFQueryFile;
import cn.com.talletia.rn.bridge.rnutils.sl.tfquery.entity.TFQueryVideo;
import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.alibaba.fastjson.JSON;
import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.mediaplayer.common.MyCameraApplication;
import com.welvitor.homecare.SmartHomeCloudRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.DevData.Camera.CameraCloudCalender;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ResponseListener;
import lib.zte.homecare.okhttp.ServerAPI;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.utils.AESUtils;
import lib.zte.homecare.utils.CommandConstants;
import lib.zte.homecare.znative.ZTELib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * rsync方式查询SD卡录像
 */
public class TFQueryRsyncManager {

    private static final String TAG = "TFQueryRsyncManager";
    /**
     * Values of bean.getDeviceAccessProtocol() that pick the cloud endpoint in
     * queryTFStorageRecords; with any other value no request is sent and the chain stops.
     */
    private static final int DEVICE_ACCESS_TYPE_1 = 1;
    private static final int DEVICE_ACCESS_TYPE_2 = 2;

    /**
     * Supplies the storage type, encryption mode, model and access protocol used throughout the
     * chain.
     */
    private final TFQueryBean bean;
    private final String devId;
    /**
     * Day to query in dash-separated yyyy-MM-dd form; the dashes are stripped to get the device
     * folder name and kept when comparing against times rebuilt from file names.
     */
    private final String selectTime;
    /**
     * Its calendar list is replaced in parseDirIndex and filled with yyyyMMdd strings by
     * addDataToCalendar.
     */
    private final CameraCloudCalender cameraCloudCalender = new CameraCloudCalender();
    private final TFQueryRsyncHelper helper = TFQueryRsyncHelper.getInstance();
    private final RsyncController controller = RsyncController.getInstance();
    /**
     * Raw entries parsed from the day's file index; fillRsyncVideoList turns them into
     * rsyncVideoList.
     */
    private final List<TFQueryFile> rsyncFileList = new ArrayList<>();
    /**
     * Entries for the selected day that are stored in the helper and sent to React Native as JSON;
     * it stays empty if any stage fails before filling it.
     */
    private final List<TFQueryVideo> rsyncVideoList = new ArrayList<>();
    /**
     * Set from the header of the last index parsed; 10 and 11 select the two file-name layouts,
     * and every other value yields no usable names.
     */
    private int rsyncIndexVersion;
    /**
     * Assigned only in initRsyncTask, so every later method depends on that call having run.
     */
    private String localStorePath;
    private String rsyncPassword;

    public TFQueryRsyncManager(TFQueryBean bean, String devId, String selectTime) {
        this.bean = bean;
        this.devId = devId;
        this.selectTime = selectTime;
    }

    /**
     * Reads a 4-byte year at pos, followed by 12 months of 4 bytes each, where every set bit marks
     * a day that has recordings. Within a month the bytes are walked from the last to the first,
     * and bit k of byte j-1 gives day 8*(4-j)+k+1, so the day number runs from 1 to 32.
     */
    private void addDataToCalendar(byte[] buff, int pos) {
        int i;
        int j;
        int k;
        int year = helper.bytes4ToInt(buff, pos);
        for (i = 0; i < 12; ++i) {
            for (j = 4; j > 0; --j) {
                for (k = 0; k < 8; ++k) {
                    if (((buff[pos + 4 + 4 * i + j - 1] >> k) & 1) == 1) {
                        // Builds the date from the year and zero-padded month and day; for month
                        // index 2, j=3 and k=2 this gives the year followed by "03" and "11".
                        String date = year + String.format("%02d", (i + 1)) + String.format("%02d", (8 * (4 - j) + k + 1));
                        Log.d(TAG, "addDataToCalendar: date = " + date);
                        cameraCloudCalender.getCalendar().add(date);
                    }
                }
            }
        }
    }

    /**
     * Downloads the selected day's .file_index with rsync instance 1 into a local folder named
     * after the day, then parses it into rsyncFileList.
     */
    private void fillRsyncFileList(final String ip, final int port) {
        Log.d(TAG, "queryFileList");
        String selectDate = selectTime.replace("-", "");
        String localDir = localStorePath + "/" + selectDate + "/";
        // Creates the local index file before rsync is started, so that the target path exists.
        helper.createFile(localDir, ".file_index");
        controller.getRsync(devId, 1).start(ip, port, "rsync", rsyncPassword,
                helper.getStoreType(bean.getStorageType()), devId + "/" + selectDate + "/" + ".file_index",
                localDir + ".file_index", localDir + "2.part", "*.mp4*");
        // The daemon-stop flag is checked as soon as start returns; if it is set, it is cleared so
        // the next run is not aborted, and parsing is skipped.
        if (controller.isDaemonStopRsync()) {
            controller.setDaemonStopRsync(false);
            return;
        }
        controller.stopRsync();
        FileInputStream in = null;
        try {
            in = new FileInputStream(localDir + ".file_index");
            int len = in.available();
            // The buffer size is stored under the file length plus "a" and read back as a string;
            // a null value skips parsing.
            CommandConstants.putkey(len + "a", String.valueOf(len));
            String length = (String) CommandConstants.getMap().get(len + "a");
            if (length != null) {
                byte[] valueFileName = new byte[Integer.parseInt(length)];
                // A single read fills the buffer; an empty file returns zero or -1, and nothing is
                // parsed.
                if (in.read(valueFileName) > 0) {
                    parseFileIndex(valueFileName);
                }
            }
        } catch (Exception e) {
            // Any failure clears rsyncFileList, so partial entries from a broken index are never
            // reported.
            rsyncFileList.clear();
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks rsyncFileList from the end, so videos come out in the reverse of index order. It
     * recovers each recording's time from its file name and keeps only entries for selectTime.
     */
    private void fillRsyncVideoList() {
        Log.d(TAG, "fillRsyncVideoList");
        for (int i = rsyncFileList.size() - 1; i >= 0; --i) {
            String imagePath = rsyncFileList.get(i).getImagePath();
            int index = imagePath.lastIndexOf("/");
            // Paths with no slash have no file name to parse and are dropped.
            if (index == -1) {
                continue;
            }
            String fileName = imagePath.substring(index + 1);
            String videoPath = "";
            String date;
            String time = "";
            if (rsyncIndexVersion == 10) {
                // Version 10 names are "video" plus yyyyMMddHHmmss, so characters 5 to 19 give the
                // full timestamp and characters 5 to 13 give the day.
                date = fileName.substring(5, 19);
                time = fileName.substring(5, 9) + "-" + fileName.substring(9, 11) + "-" + fileName.substring(11, 13);
                // Entries whose day differs from the selected one are skipped, ignoring case.
                if (!selectTime.equalsIgnoreCase(time)) {
                    continue;
                }
                videoPath = getRsyncVideoUrl(fileName);
            } else if (rsyncIndexVersion == 11) {
                // Version 11 names are yyyyMMdd_HHmmss; the underscore at index 8 is cut out,
                // giving a 14-digit timestamp.
                date = fileName.substring(0, 8) + fileName.substring(9, 15);
                time = fileName.substring(0, 4) + "-" + fileName.substring(4, 6) + "-" + fileName.substring(6, 8);
                if (!selectTime.equalsIgnoreCase(time)) {
                    continue;
                }
                videoPath = getRsyncVideoUrl(fileName);
            } else {
                // With any other version the entry is still added, but its time and video path are
                // empty.
                date = "";
            }
            TFQueryVideo tFVideo = new TFQueryVideo();
            tFVideo.setVideoLength(rsyncFileList.get(i).getVideoLength());
            tFVideo.setVideoPath(videoPath);
            tFVideo.setImagePath(imagePath);
            tFVideo.setFileLength(rsyncFileList.get(i).getFileLength());
            tFVideo.setFileType(rsyncFileList.get(i).getFileType());
            tFVideo.setTime(date);
            rsyncVideoList.add(tFVideo);
        }
        Log.d(TAG, "rsyncVideoList.size = " + rsyncVideoList.size());
    }

    /**
     * Downloads the device's .dir_index with rsync instance 0 into localStorePath and turns it
     * into calendar dates with parseDirIndex.
     */
    private void getDirIndex(String ip, int port) {
        Log.d(TAG, "getDirIndex");
        controller.getRsync(devId, 0).start(ip, port, "rsync", rsyncPassword,
                helper.getStoreType(bean.getStorageType()), devId + "/.dir_index", localStorePath + "/.dir_index",
                localStorePath + "/1.part", "*.mp4*");
        // If a stop was requested while rsync ran, the flag is reset and the index is not read.
        if (controller.isDaemonStopRsync()) {
            controller.setDaemonStopRsync(false);
            return;
        }
        controller.stopRsync();
        FileInputStream in = null;
        try {
            in = new FileInputStream(localStorePath + "/.dir_index");
            int length = in.available();
            // Same sizing as fillRsyncVideoList's index read, here using the suffix "e"; a null
            // lookup or an empty read leaves the calendar unchanged.
            CommandConstants.putkey(length + "e", String.valueOf(length));
            String fl = (String) CommandConstants.getMap().get(length + "e");
            Log.d(TAG, "startRsync: fl = " + fl);
            if (fl != null) {
                byte[] valueFileName = new byte[Integer.parseInt(fl)];
                int n = in.read(valueFileName);
                Log.d(TAG, "startRsync: n = " + n);
                if (n > 0) {
                    parseDirIndex(valueFileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the device-relative path of a recording: for version 10 it is
     * devId/yyyyMMdd/1/name.mp4, with the day taken after the "video" prefix, and for version 11
     * it is devId/yyyyMMdd/name.mp4. Any other version returns an empty string.
     */
    private String getRsyncVideoUrl(String name) {
        String url = "";
        if (rsyncIndexVersion == 10) {
            url = devId + "/" + name.substring(5, 13) + "/1/" + name + ".mp4";
        } else if (rsyncIndexVersion == 11) {
            url = devId + "/" + name.substring(0, 8) + "/" + name + ".mp4";
        }
        return url;
    }

    /**
     * 初始化rsync任务
     *
     * @param activity
     */
    public void initRsyncTask(Activity activity) {
        // Entry point of the query: it prepares local state and then starts the first stage.
        Log.d(TAG, "initRsyncTask");
        localStorePath = MyCameraApplication.getInstance().getFileIO().getRsyncDownloadpath(devId);
        Log.d(TAG, "localStorePath = " + localStorePath);
        // The old directory index is deleted and recreated, so a stale copy from an earlier query
        // is never parsed.
        File file = new File(localStorePath + "/.dir_index");
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 拷贝rsync
        String rsyncPath = activity.getDir("FILES", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + ZTELib.getInstence().getRsync();
        // Copies the platform rsync binary from the assets "pie" folder into the app's private
        // FILES directory.
        helper.copyFromAssets(activity, "pie" + File.separator + ZTELib.getInstence().getRsync(), rsyncPath);

        // 设置密码
        String pwdPath = activity.getDir("FILES", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "passwd";
        // With encryption mode 1 the password is derived by AESUtils from devId and the model,
        // using a fixed model name when the bean's model is empty; other modes use ZTELib's fixed
        // password.
        if (bean.getEncryptMode() == 1) {
            Log.d(TAG, "encryptMode = 1");
            String model;
            if ("".equals(bean.getModel())) {
                model = "K549";
            } else {
                model = bean.getModel();
            }
            Log.d(TAG, "model = " + model);
            String encryRsy = AESUtils.encrypt(devId, model);
            // Newlines are stripped only from the in-memory password; the file at pwdPath receives
            // the unstripped string.
            rsyncPassword = encryRsy.replace("\n", "");
            helper.writeToFile(pwdPath, encryRsy);
        } else {
            Log.d(TAG, "encryptMode = 0");
            String fixRsy = ZTELib.getInstence().getFixrsy();
            rsyncPassword = fixRsy;
            helper.writeToFile(pwdPath, fixRsy);
        }
        Log.d(TAG, "rsyncPassword set");

        // 拷贝rsync排除
        String excludeListFile = activity.getDir("FILES", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "exclude.list";
        helper.copyFromAssets(activity, "exclude.list", excludeListFile);

        String excludeFile = activity.getDir("FILES", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "exclude.list";
        helper.copyFromAssets(activity, "exclude.list", excludeFile);

        // 修改权限
        try {
            // The copied binary is made executable, so that rsync can be run from it.
            helper.chMod(rsyncPath, "777");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without a password no request is made; React Native gets a null date list and the
        // still-empty video list, so the UI is not left waiting.
        if (TextUtils.isEmpty(rsyncPassword)) {
            Log.e(TAG, "rsyncPassword is empty, so return");
            helper.sendToRN("getSdcardDate", null);
            helper.sendToRN("getSdcardVideo", JSON.toJSONString(rsyncVideoList));
            return;
        }
        // 获取转发服务器
        queryTFStorageRecords(TFQueryRsyncConstant.RSYNC_OP_GET_DIR_INDEX);
    }


    /**
     * 获取转发服务器ip和port
     *
     * @param operatorFlag
     */
    private void queryTFStorageRecords(int operatorFlag) {
        // Asks the cloud for the relay channel of this device. Protocol 1 sends a GET with oid and
        // type, and protocol 2 sends a POST with client_id in the query and the access token in
        // the body. The api path given to each request is what onSuccess matches, and operatorFlag
        // rides along in the listener to pick the next stage.
        if (bean.getDeviceAccessProtocol() == DEVICE_ACCESS_TYPE_1) {
            Map<String, String> params = new HashMap<>();
            params.put("oid", devId);
            params.put("type", "rsync");
            OkHttpClientUtils.sendGetRequestAsync
                    (SmartHomeCloudRequest.getUrl(ServerAPI.getHOSTNAME() + "/api/v3/get-local-stor-sync-channel", params),
                            "/api/v3/get-local-stor-sync-channel",
                            new TFQueryRsyncResponseListener(operatorFlag));

        } else if (bean.getDeviceAccessProtocol() == DEVICE_ACCESS_TYPE_2) {
            String clientID = ZTELib.getInstence().getClientID();
            String accessToken = ZTEHomecareSDK.getAccessToken();
            Map<String, String> params = new HashMap<>();
            params.put("client_id", clientID);
            params.put("oid", devId);
            params.put("type", "1");
            JSONObject postDataObj = new JSONObject();
            try {
                postDataObj.put("Access-Token", accessToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ResponseHandler responseHandler = new ResponseHandler(new ZResponse("/api/scpv2/devices/mgt/getLocalStorSyncChannel",
                    new TFQueryRsyncResponseListener(operatorFlag)));
            CloudRequest.getInstance().sendCloudPostRequest(ServerAPI.getHOSTNAME() + "/api/scpv2/devices/mgt/getLocalStorSyncChannel",
                    params, postDataObj, responseHandler);
        }
    }

    /**
     * The header holds two version digits in bytes 0 and 1 (bytes 1 and 0 give 10) and a record
     * count in bytes 2 and 3. Records start at offset 16 and are 64 bytes apart, and each needs 52
     * bytes (year plus 12 months); record 1 therefore sits at 80 and needs a buffer of at least
     * 132 bytes.
     */
    private void parseDirIndex(byte[] buff) {
        if (buff == null || buff.length < 4) {
            return;
        }
        rsyncIndexVersion = buff[0] * 10 + buff[1];
        // The calendar is reset here, so dates from an earlier parse do not accumulate.
        cameraCloudCalender.setCalendar(new ArrayList<String>());
        int count = helper.bytes2ToInt(buff, 2);
        for (int i = 0; i < count; i++) {
            int pos = 16 + i * (16 * 4);
            if (pos + 4 + 4 * 12 > buff.length) {
                break;
            }
            addDataToCalendar(buff, pos);
        }
    }

    @SuppressLint("DefaultLocale")
    private void parseFileIndex(byte[] buff) {
        if (buff == null || buff.length < 4) {
            return;
        }
        // Uses the same version and count header as the directory index. Records are 16 bytes,
        // start at offset 16 and need 12 readable bytes each, so record 2 sits at offset 48.
        this.rsyncIndexVersion = buff[0] * 10 + buff[1];
        int fileCount = helper.bytes2ToInt(buff, 2);
        String videoLengthStr;
        String fileLengthStr;
        for (int i = 0; i < fileCount; i++) {
            int offset = 16 + i * 16;
            if (offset + 12 > buff.length) {
                break;
            }
            final TFQueryFile tFQueryFile = new TFQueryFile();
            // The first three record bytes, each padded to two digits, follow the day in the image
            // name and form the time part that fillRsyncVideoList later reads back.
            String b0 = String.format("%02d", buff[offset]);
            String b1 = String.format("%02d", buff[offset + 1]);
            String b2 = String.format("%02d", buff[offset + 2]);
            // The file type is the high nibble of byte 3, then come the video length in seconds at
            // offset 4 and the file length at offset 8.
            String fileTypeStr = String.valueOf(buff[offset + 3] >> 4);
            videoLengthStr = String.valueOf(helper.bytes4ToInt(buff, offset + 4));
            fileLengthStr = String.valueOf(helper.bytes4ToInt(buff, offset + 8));
            String selectDate = selectTime.replace("-", "");
            String imagePath = "";
            if (rsyncIndexVersion == 10) {
                String v10ImageName = "video" + selectDate + b0 + b1 + b2;
                imagePath = localStorePath + "/" + selectDate + "/1/" + v10ImageName;
            } else if (rsyncIndexVersion == 11) {
                String v11ImageName = selectDate + "_" + b0 + b1 + b2;
                imagePath = localStorePath + "/" + selectDate + "/" + v11ImageName;
            } else {
                // Records from an unknown index version are skipped, so rsyncFileList holds only
                // version 10 or 11 paths.
                continue;
            }
            tFQueryFile.setImagePath(imagePath);
            tFQueryFile.setFileLength(fileLengthStr);
            tFQueryFile.setFileType(fileTypeStr);
            final int videoLength = Integer.parseInt(videoLengthStr);
            int min = videoLength / 60;
            int sec = videoLength % 60;
            // Converts seconds to mm:ss; for example 125 seconds gives 2 minutes and 5 seconds,
            // shown as "02:05".
            String duration = String.format("%02d:%02d", min, sec);
            tFQueryFile.setVideoLength(duration);
            rsyncFileList.add(tFQueryFile);
        }
    }

    /**
     * 请求TF卡录像回调
     */
    public class TFQueryRsyncResponseListener implements ResponseListener {

        private static final String TAG = "TFQueryRsyncManager: TFQueryRsyncResponseListener";

        private final int rsyncOp;

        public TFQueryRsyncResponseListener(int rsyncOp) {
            this.rsyncOp = rsyncOp;
        }

        @Override
        public void onError(String api, int errorCode, String errorMessage) {
            Log.d(TAG, "onError");
            // A failed channel request ends the whole query: the init flag is cleared and the pool
            // is shut down, so no later stage runs.
            helper.setTFQueryInit(false);
            ThreadPoolUtil.getTfQueryThreadPool().shutdown();
            switch (rsyncOp) {
                // A failure at the first stage reports a null calendar along with the empty video
                // list; later stages store and report whatever videos were collected.
                case TFQueryRsyncConstant.RSYNC_OP_GET_DIR_INDEX:
                    helper.setCalendar(null);
                    helper.sendToRN("getSdcardDate", null);
                    helper.sendToRN("getSdcardVideo", JSON.toJSONString(rsyncVideoList));
                    break;
                case TFQueryRsyncConstant.RSYNC_OP_GET_FILE_INDEX:
                case TFQueryRsyncConstant.RSYNC_OP_GET_THUMBNAIL:
                    helper.setRsyncVideoList(rsyncVideoList);
                    helper.sendToRN("getSdcardVideo", JSON.toJSONString(rsyncVideoList));
                    break;
            }
        }

        @Override
        public void onSuccess(String api, Object result) {
            Log.d(TAG, "onSuccess");
            // Only the two channel endpoints are handled; any other api is ignored.
            if ("/api/scpv2/devices/mgt/getLocalStorSyncChannel".equals(api) ||
                    "/api/v3/get-local-stor-sync-channel".equals(api)) {
                JSONObject jsonObject;
                String ip = null;
                int port = 0;
                try {
                    jsonObject = ((JSONObject) result).getJSONObject("result");
                    // The relay address defaults to an empty host and port 0; if parsing throws,
                    // ip stays null and the task still runs with those values.
                    ip = jsonObject.optString("relayserver", "");
                    port = jsonObject.optInt("port", 0);
                    Log.d(TAG, "ip = " + ip + ", port = " + port);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Runnable task = null;
                switch (rsyncOp) {
                    case TFQueryRsyncConstant.RSYNC_OP_GET_DIR_INDEX:
                        task = new GetCalendarTask(ip, port);
                        break;
                    case TFQueryRsyncConstant.RSYNC_OP_GET_FILE_INDEX:
                        task = new FillRsyncVideoListTask(ip, port);
                        break;
                    case TFQueryRsyncConstant.RSYNC_OP_GET_THUMBNAIL:
                        task = new GetThumbnailTask(ip, port);
                        break;
                }
                if (task != null) {
                    BaseThreadPool pool = ThreadPoolUtil.getTfQueryThreadPool();
                    try {
                        pool.execute(task);
                    } catch (Exception e) {
                        e.printStackTrace();
                        pool.remove(task);
                    }
                }
            }
        }
    }

    public class GetCalendarTask implements Runnable {

        private static final String TAG = "TFQueryRsyncManager: GetCalendarTask";

        private final String ip;

        private final int port;

        public GetCalendarTask(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void run() {
            // Publishes the calendar on success and a null calendar on failure; in both cases the
            // file-index stage is requested next.
            try {
                Log.d(TAG, "start");
                getDirIndex(ip, port);
                Log.d(TAG, "end");
                helper.setCalendar(cameraCloudCalender.getCalendar());
                helper.sendToRN("getSdcardDate", JSON.toJSONString(cameraCloudCalender.getCalendar()));
            } catch (Exception e) {
                e.printStackTrace();
                helper.setCalendar(null);
                helper.sendToRN("getSdcardDate", null);
            }
            queryTFStorageRecords(TFQueryRsyncConstant.RSYNC_OP_GET_FILE_INDEX);
        }
    }

    public class FillRsyncVideoListTask implements Runnable {

        private static final String TAG = "TFQueryRsyncManager: FillRsyncVideoListTask";

        private final String ip;

        private final int port;

        public FillRsyncVideoListTask(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void run() {
            // A failure here ends the chain and reports the videos collected so far.
            try {
                Log.d(TAG, "start");
                fillRsyncFileList(ip, port);
                fillRsyncVideoList();
                Log.d(TAG, "end");
            } catch (Exception e) {
                e.printStackTrace();
                helper.setTFQueryInit(false);
                helper.setRsyncVideoList(rsyncVideoList);
                helper.sendToRN("getSdcardVideo", JSON.toJSONString(rsyncVideoList));
                ThreadPoolUtil.getTfQueryThreadPool().shutdown();
                return;
            }
            // Thumbnails are only fetched when at least one video matched; otherwise the chain
            // ends here. The list is stored in the helper after either branch.
            if (rsyncVideoList.size() > 0) {
                queryTFStorageRecords(TFQueryRsyncConstant.RSYNC_OP_GET_THUMBNAIL);
            } else {
                helper.setTFQueryInit(false);
                helper.sendToRN("getSdcardVideo", JSON.toJSONString(rsyncVideoList));
                ThreadPoolUtil.getTfQueryThreadPool().shutdown();
            }
            helper.setRsyncVideoList(rsyncVideoList);
        }
    }

    public class GetThumbnailTask implements Runnable {

        private static final String TAG = "TFQueryRsyncManager: GetThumbnailTask";

        private final String ip;

        private final int port;

        public GetThumbnailTask(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void run() {
            Log.d(TAG, "start");
            String selectDate = selectTime.replace("-", "");
            // Syncs the whole day folder from the device with rsync instance 2 into the matching
            // local folder, where the image paths built in parseFileIndex point.
            controller.getRsync(devId, 2).start(ip, port, "rsync", rsyncPassword,
                    helper.getStoreType(bean.getStorageType()), devId + "/" + selectDate + "/", localStorePath + "/" + selectDate + "/",
                    localStorePath + "/" + selectDate + "/3.part", "*.mp4*");
            // A stop request returns early, without reporting to React Native and without shutting
            // down the pool.
            if (controller.isDaemonStopRsync()) {
                controller.setDaemonStopRsync(false);
                return;
            }
            controller.stopRsync();
            Log.d(TAG, "end");
            // Final stage: it clears the init flag, stores and sends the video list, and shuts
            // down the pool.
            helper.setTFQueryInit(false);
            helper.setRsyncVideoList(rsyncVideoList);
            helper.sendToRN("getSdcardVideo", JSON.toJSONString(rsyncVideoList));
            ThreadPoolUtil.getTfQueryThreadPool().shutdown();
        }
    }

}
