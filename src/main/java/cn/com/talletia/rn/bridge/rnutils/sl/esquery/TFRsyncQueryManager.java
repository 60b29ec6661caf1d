/*
 * Fetches a device's recording index, cover and alarm files over rsync into a local cache
 * directory. It parses those files into a date calendar, a video list and an alarm list, and sends
 * the results out through helper.sendToRN. startRsyncTask stores the password and local path, then
 * queryTFStorageRecords resolves an ip and port, either locally or through a relay server, and
 * starts one of three inner Runnables on a new thread. The index task then runs the step-wise
 * alarm download in time-axis mode, or the batched cover download otherwise. All threads share the
 * lists, queue and volatile flags, and each stage compares selectedDate with
 * helper.getSelectedDate() and stops once they differ. Latches make the download loops wait for
 * each task before starting the next one.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.bean.ESRsyncQueryBean;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.cache.TFRsyncQueryCacheManager;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.entity.ESQueryAlarm;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.entity.ESQueryFile;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.entity.ESQueryVideo;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.ServerBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.task.RequestRelayServerTask;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.RsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.bean.RsyncBean;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.controller.RsyncController;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.database.RsyncDBHelper;

import com.alibaba.fastjson.JSON;
import com.lib.Rsync;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lib.zte.homecare.utils.AESUtils;
import lib.zte.homecare.znative.ZTELib;

public class TFRsyncQueryManager {

    private static final String TAG = "TFRsyncQueryManager";

    /**
     * Set from the first two bytes of each parsed index as byte0 * 10 + byte1, so bytes 1 and 0
     * give 10 and bytes 1 and 1 give 11. Only 10 and 11 select a file naming layout; any other
     * value skips file records and yields an empty video URL.
     */
    private int rsyncIndexVersion;

    /**
     * Keeps the loop in downloadAlarmsFormRsync running; parseAlarms clears it when fewer alarm
     * files than one step are found.
     */
    private volatile boolean alarmsNeedDownload;
    /**
     * Set by fillRsyncVideoList when the cover queue is non-empty. It decides whether
     * queryTFStorageRecords starts the cover task for a step-0 call that carries covers.
     */
    private volatile boolean coversNeedDownload;
    /**
     * Makes the helper's list of not-yet-downloaded covers be copied into needDownloadCovers only
     * once for this manager.
     */
    private volatile boolean notDownloadedCoversFilled;

    private final ESQueryHelper helper;

    private final RsyncDBHelper rsyncDBHelper;
    private final RsyncController controller;

    /**
     * Dates as year followed by two-digit month and day, rebuilt from .dir_index on each
     * parseIndexes call.
     */
    private final List<String> calendar;
    /**
     * Distinct cover directories met while parsing file indexes; parseAlarms scans these
     * directories for alarm files.
     */
    private final List<String> alarmPaths;
    /**
     * File records parsed from each selected date's .file_index, filled from the last record
     * backwards.
     */
    private final List<ESQueryFile> rsyncFileList;
    private final List<ESQueryVideo> rsyncVideoList;
    private final List<ESQueryAlarm> rsyncAlarmList;

    /**
     * Counts restarts of the index task when the daemon stopped rsync and no video was found; at
     * most three restarts happen.
     */
    private final AtomicInteger tryGetRsyncVideoListCount;
    /**
     * Cover image paths still to fetch. Entries are never taken out: covers that fail are appended
     * again, and downloadCoversFormRsync walks copies of the queue by index.
     */
    private final LinkedBlockingQueue<String> needDownloadCovers;

    private String localStorePath;
    private String rsyncPassword;
    /**
     * Directory of the last file record parsed, passed on to the cover cache update.
     */
    private String coverPath;
    /**
     * Alarm step currently requested. Failure paths set it back to lastDownloadAlarmsStep, which
     * the download loop reads as no progress.
     */
    private volatile int nowDownloadAlarmsStep;
    private volatile int lastDownloadAlarmsStep;

    private final ESRsyncQueryBean bean;
    private final String devId;
    /**
     * May hold several dates joined by commas (see parseIndexes); any work whose selectedDate no
     * longer equals helper.getSelectedDate() is dropped.
     */
    private final String selectedDate;

    /**
     * Only builds empty state and the database helper. initRsyncSetting must run before any query,
     * because getFilesFromRsync returns at once while the password or local path is empty.
     */
    public TFRsyncQueryManager(Context context, ESQueryHelper helper, ESRsyncQueryBean bean, String devId,
                               String selectedDate, RsyncController controller) {
        this.helper = helper;
        this.rsyncDBHelper = new RsyncDBHelper(context);
        this.controller = controller;

        this.calendar = new ArrayList<>();

        this.alarmPaths = new ArrayList<>();
        this.rsyncFileList = new ArrayList<>();
        this.rsyncVideoList = new ArrayList<>();
        this.rsyncAlarmList = new ArrayList<>();

        this.tryGetRsyncVideoListCount = new AtomicInteger();
        this.needDownloadCovers = new LinkedBlockingQueue<>();

        this.bean = bean;
        this.devId = devId;
        this.selectedDate = selectedDate;
        Log.d(TAG, "TFQueryRsyncManager selectedDate = " + selectedDate);
    }

    /**
     * Picks the rsync password by encrypt mode and stores it, with the access type and the local
     * card path under the device cache, in the database record for devId.
     */
    public void initRsyncSetting(Context context) {
        Log.d(TAG, "initRsyncSetting");
        localStorePath = FileUtil.getRsyncCachePath(context, devId) + "/tf";
        Log.d(TAG, "localStorePath = " + localStorePath);
        if (bean.getEncryptMode() == 1) {
            Log.d(TAG, "encryptMode = 1");
            String model;
            // An empty model falls back to a fixed default model string before encryption.
            if ("".equals(bean.getModel())) {
                model = "K549";
            } else {
                model = bean.getModel();
            }
            Log.d(TAG, "model = " + model);
            rsyncPassword = AESUtils.encrypt(devId, model);
            // Newlines are stripped from the encrypted result, and a null result becomes the empty
            // string, which later makes getFilesFromRsync skip every transfer.
            rsyncPassword = rsyncPassword != null ? rsyncPassword.replace("\n", "") : "";
        } else {
            Log.d(TAG, "encryptMode = 0");
            // Any mode other than 1 uses the fixed password returned by the native library.
            rsyncPassword = ZTELib.getInstence().getFixrsy();
        }
        Log.d(TAG, "rsyncPassword is empty = " + TextUtils.isEmpty(rsyncPassword));

        RsyncBean rsyncBean = new RsyncBean();
        rsyncBean.setDeviceAccessType(bean.getDeviceAccessType());
        rsyncBean.setPassword(rsyncPassword);
        rsyncBean.setLocalTFStorePath(localStorePath);
        rsyncDBHelper.update(devId, rsyncBean);
    }

    // Each year entry holds the year followed by one 4-byte day bitmap per month.
    private void addDataToCalendar(byte[] buffer, int pos) {
        // Month data starts 4 bytes after the year, and each month has 4 bytes. For index 4 the
        // byte at offset 3 holds days 1 to 8, with bit j giving day j + 1. For index 1 the byte at
        // offset 0 holds days 25 to 32. For example, bit 4 of offset 3 in month 2 gives day (4 -
        // 4) * 8 + 4 + 1 = 5, so the year followed by 0305 is added. Dates are appended in month
        // order, ascending by day within a month.
        int startDataPos = 4;
        int dataLen = 4;
        int year = RsyncHelper.bytes4ToInt(buffer, pos);

        for (int month = 0; month < 12; month++) {
            for (int index = dataLen; index > 0; index--) {
                for (int j = 0; j < 8; j++) {
                    // The shift and the mask on the signed byte still test bits 0 to 7 correctly,
                    // because j stays below 8.
                    if (((buffer[pos + startDataPos + month * dataLen + (index - 1)] >> j) & 0x01) == 1) {
                        String date = year + String.format("%02d", month + 1) +
                                String.format("%02d", (4 - index) * 8 + j + 1);
                        Log.d(TAG, "addDataToCalendar: date = " + date);
                        calendar.add(date);
                    }
                }
            }
        }
    }

    private void parseBufferFromDirIndex(byte[] buffer) {
        // The version is read the same way in parseFileIndex; the last index parsed decides the
        // naming layout used afterwards.
        rsyncIndexVersion = buffer[0] * 10 + buffer[1];
        int yearCount = RsyncHelper.bytes2ToInt(buffer, 2);
        // The header takes 16 bytes, then one 64-byte entry follows per year, so with two years
        // the entries start at 16 and 80. A buffer shorter than the declared count throws, and
        // parseDirIndex catches that.
        int pos = 16;
        for (int i = 0; i < yearCount; i++) {
            addDataToCalendar(buffer, pos + i * 64);
        }
    }

    private void parseDirIndex() {
        Log.d(TAG, "parseDirIndex");
        File file = new File(localStorePath + "/.dir_index");
        if (file.exists()) {
            // The whole file is read in one call, with available() taken as its size; an empty or
            // unreadable file leaves the calendar empty.
            try (FileInputStream in = new FileInputStream(file)) {
                int len = in.available();
                Log.d(TAG, "parseDirIndex: length = " + len);
                if (len > 0) {
                    byte[] bytes = new byte[len];
                    int res = in.read(bytes);
                    if (res > 0) {
                        parseBufferFromDirIndex(bytes);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "parseDirIndex: dir_index is not existence!");
        }
    }

    /**
     * Each record gives hour, minute and second in bytes 0 to 2, the file type in the high nibble
     * of byte 3, the length in seconds at 4, the stream size at 8 and, in 32-byte records, start
     * and stop times at 12 and 20. Layout detection example: three 32-byte records make len 112,
     * and (112 - 16) / 32 = 3 matches the count. Three 16-byte records make len 64, and 48 / 32 =
     * 1 does not match.
     */
    @SuppressLint("DefaultLocale")
    private void parseFileIndex(byte[] bytes, String date) {
        boolean has32ByteRecords = false;
        int len = bytes.length;
        Log.d(TAG, "parseFileIndex: totalLen = " + len);
        rsyncIndexVersion = bytes[0] * 10 + bytes[1];
        int recordNum = RsyncHelper.bytes2ToInt(bytes, 2);
        Log.d(TAG, "parseFileIndex: groups = " + recordNum);
        // Records are 32 bytes long when they carry start and stop times, else 16 bytes.
        if ((len - 16) / 32 == recordNum) {
            has32ByteRecords = true;
        }
        Log.d(TAG, "parseFileIndex: bytes32Group = " + has32ByteRecords);

        // Walking backwards puts the last record of the index first in rsyncFileList.
        for (int i = recordNum - 1; i >= 0; i--) {
            String startTime = null, stopTime = null;
            String hourStr, minuteStr, secondStr, fileType, videoLengthStr, bitStreamSize;
            ESQueryFile bean = new ESQueryFile();
            int pos = has32ByteRecords ? 16 + i * 32 : 16 + i * 16;
            if (has32ByteRecords) {
                startTime = String.valueOf(RsyncHelper.bytes8ToLong(bytes, pos + 12));
                stopTime = String.valueOf(RsyncHelper.bytes8ToLong(bytes, pos + 20));
                bean.setStartTime(startTime);
                bean.setStopTime(stopTime);
            }
            hourStr = String.format("%02d", bytes[pos]);
            minuteStr = String.format("%02d", bytes[pos + 1]);
            secondStr = String.format("%02d", bytes[pos + 2]);
            // The shift keeps the sign of the byte, so a byte of 0x80 or above yields a negative
            // type.
            fileType = String.valueOf(bytes[pos + 3] >> 4);
            videoLengthStr = String.valueOf(RsyncHelper.bytes4ToInt(bytes, pos + 4));
            bitStreamSize = String.valueOf(RsyncHelper.bytes4ToInt(bytes, pos + 8));

            String timeStr = hourStr + minuteStr + secondStr;
            String rsyncVideoUrl = null;
            // With a date D and time 083015, version 10 gives video D083015 under D/1/, and
            // version 11 gives D_083015 under D/. fillRsyncVideoList and getRsyncVideoUrl cut
            // these names at fixed positions, so the layouts must stay in step.
            if (rsyncIndexVersion == 10) {
                rsyncVideoUrl = "video" + date + timeStr;
                coverPath = localStorePath + "/" + date + "/1/";
            } else if (rsyncIndexVersion == 11) {
                rsyncVideoUrl = date + "_" + timeStr;
                coverPath = localStorePath + "/" + date + "/";
            } else {
                // Records of an unknown version are dropped, and coverPath keeps its earlier
                // value.
                continue;
            }

            if (!alarmPaths.contains(coverPath)) {
                alarmPaths.add(coverPath);
            }
            bean.setImagePath(coverPath + rsyncVideoUrl);
            bean.setFileLength(bitStreamSize);
            bean.setFileType(fileType);
            // The length is shown as minutes and seconds, so 125 seconds gives "02:05"; minutes
            // above 99 print with more digits.
            int second = Integer.parseInt(videoLengthStr);
            int minute = second / 60;
            String videoLength = String.format("%02d:%02d", minute, second % 60);
            bean.setVideoLength(videoLength);
            rsyncFileList.add(bean);
        }
    }

    /**
     * Looks for .file_index in the folder named after the date under the local store path; a
     * missing file adds nothing.
     */
    private void fillRsyncFileList(String date) {
        Log.d(TAG, "fillRsyncFileList: date = " + date);
        String path = localStorePath + File.separator + date + File.separator;
        File fileIndex = new File(path + ".file_index");
        if (fileIndex.exists()) {
            try (FileInputStream in = new FileInputStream(fileIndex)) {
                int len = in.available();
                Log.d(TAG, "fillRsyncFileList: length = " + len);
                if (len > 0) {
                    byte[] bytes = new byte[len];
                    int res = in.read(bytes);
                    if (res > 0) {
                        parseFileIndex(bytes, date);
                    }
                }
            } catch (Exception e) {
                // A failure clears every record collected so far, including records from dates
                // read earlier in the same parseIndexes call.
                rsyncFileList.clear();
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "fillRsyncFileList: file_index is not existence!");
        }
    }

    /**
     * For version 10 the name is video followed by the date and time, so characters 5 to 13 are
     * the date. For version 11 the name starts with the date. The result is devId, date, an extra
     * /1 for version 10, and then the name with .mp4.
     */
    private String getRsyncVideoUrl(String filename) {
        if (rsyncIndexVersion == 10) {
            return devId + "/" + filename.substring(5, 13) + "/1/" + filename + ".mp4";
        } else if (rsyncIndexVersion == 11) {
            return devId + "/" + filename.substring(0, 8) + "/" + filename + ".mp4";
        }
        return "";
    }

    private void fillRsyncVideoList() {
        Log.d(TAG, "fillRsyncVideoList");

        // Only list queries fetch covers. The helper's leftover covers are added to the queue
        // once, before this run's missing covers are added.
        if (!bean.isTimeAxisQuery() && !helper.getNotDownloadedCovers().isEmpty() && !notDownloadedCoversFilled) {
            needDownloadCovers.addAll(helper.getNotDownloadedCovers());
            Log.d(TAG, "fillRsyncVideoList: needDownloadCovers.size = " + needDownloadCovers.size());
            notDownloadedCoversFilled = true;
        }

        for (int i = 0; i < rsyncFileList.size(); i++) {
            String imagePath = rsyncFileList.get(i).getImagePath();

            if (!bean.isTimeAxisQuery()) {
                File file = new File(imagePath);
                // A cover that is absent or empty is queued here and also recorded with the
                // helper, which drops it again once GetCoversFormRsyncTask finds it on disk.
                if (!file.exists() || file.length() == 0) {
                    needDownloadCovers.add(imagePath);
                    helper.addCoverToNotDownloadedQueue(imagePath);
                }
            }

            Log.d(TAG, "fillRsyncVideoList: imagePath = " + imagePath);
            // Names are cut at fixed positions, so an image path without a slash adds no video
            // entry.
            int pos = imagePath.lastIndexOf("/");
            if (pos != -1) {
                int startPos;
                String filename = imagePath.substring(pos + 1);
                String filenameTime = "";
                String rsyncVideoPath = "";
                if (rsyncIndexVersion == 10) {
                    startPos = 5;
                    // Version 10 names hold the full 14-digit date and time at 5 to 19, and the
                    // date is the 8 digits at 5 to 13.
                    filenameTime = filename.substring(startPos, startPos + 14);
                    String filenameDate = filename.substring(startPos, startPos + 4)
                            + filename.substring(startPos + 4, startPos + 6)
                            + filename.substring(startPos + 6, startPos + 8);
                    // contains is a substring test on the comma-joined selection, so any one of
                    // the selected dates lets the record through.
                    if (!selectedDate.contains(filenameDate)) {
                        continue;
                    }
                    rsyncVideoPath = getRsyncVideoUrl(filename);
                } else if (rsyncIndexVersion == 11) {
                    startPos = 0;
                    // Version 11 names put an underscore at position 8, so the time is taken from
                    // 9 to 15 and appended to the date, giving the same 14 digits as version 10.
                    filenameTime = filename.substring(startPos, startPos + 8)
                            + filename.substring(startPos + 8 + 1, startPos + 8 + 1 + 6);
                    String filenameDate = filename.substring(startPos, startPos + 4)
                            + filename.substring(startPos + 4, startPos + 6)
                            + filename.substring(startPos + 6, startPos + 8);
                    if (!selectedDate.contains(filenameDate)) {
                        continue;
                    }
                    rsyncVideoPath = getRsyncVideoUrl(filename);
                }

                ESQueryVideo bean = new ESQueryVideo();
                bean.setVideoPath(rsyncVideoPath);
                bean.setStartTime(rsyncFileList.get(i).getStartTime());
                bean.setStopTime(rsyncFileList.get(i).getStopTime());
                // Time-axis entries carry only the video path and the start and stop times; list
                // entries also carry cover, time, length, size and type.
                if (!this.bean.isTimeAxisQuery()) {
                    bean.setImagePath(imagePath);
                    bean.setTime(filenameTime);
                    bean.setVideoLength(rsyncFileList.get(i).getVideoLength());
                    bean.setFileLength(rsyncFileList.get(i).getFileLength());
                    bean.setFileType(rsyncFileList.get(i).getFileType());
                }
                rsyncVideoList.add(bean);
            }
        }
        Log.d(TAG, "rsyncVideoList.size = " + rsyncVideoList.size());
        // The flag is only ever set here; downloadCoversFormRsync clears it once its loop ends.
        if (needDownloadCovers.size() != 0) {
            coversNeedDownload = true;
        }
        Log.d(TAG, "coverNeedDownload = " + coversNeedDownload);
    }

    /**
     * Gathers every non-empty file whose path ends with alarm in the cover directories, then turns
     * each file into 24-byte alarm records.
     */
    private void parseAlarms() {
        Log.d(TAG, "parseAlarms");
        List<File> allAlarmFiles = new ArrayList<>();
        for (String path : alarmPaths) {
            File dir = new File(path);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.length() != 0 && file.getAbsolutePath().endsWith("alarm")) {
                        allAlarmFiles.add(file);
                    }
                }
            }
        }

        // Finding fewer alarm files than one download step means the device has nothing more to
        // send, so this ends the step loop. With a step of 5, finding 3 files stops it.
        if (allAlarmFiles.size() < bean.getDownloadAlarmStep()) {
            alarmsNeedDownload = false;
        }

        for (File alarmFile : allAlarmFiles) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(alarmFile);
                int len = inputStream.available();
                // Each alarm record is three 8-byte values: type, start time, stop time.
                int group = len / 24;
                Log.d(TAG, "parseAlarms: length = " + len + ", group = " + group);
                if (len > 0) {
                    byte[] bytes = new byte[len];
                    int res = inputStream.read(bytes);
                    if (res > 0) {
                        for (int i = 0; i < group; i++) {
                            int pos = 3 * 8 * i;
                            ESQueryAlarm bean = new ESQueryAlarm();
                            String alarmId = String.valueOf(RsyncHelper.bytes8ToLong(bytes, pos));
                            String alarmStartTime = String.valueOf(RsyncHelper.bytes8ToLong(bytes, pos + 8));
                            String alarmStopTime = String.valueOf(RsyncHelper.bytes8ToLong(bytes, pos + 16));
                            bean.setAlarmType(alarmId);
                            bean.setStartTime(alarmStartTime);
                            bean.setStopTime(alarmStopTime);
                            rsyncAlarmList.add(bean);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure in one file clears all alarms parsed so far, including alarms from
                // other files.
                rsyncAlarmList.clear();
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Each alarm file is deleted once it has been read, whether reading worked or not,
                // so a later parse only sees files fetched again.
                alarmFile.delete();
            }
        }
    }

    private void parseIndexes() {
        Log.d(TAG, "parseIndexes");
        try {
            // The calendar is rebuilt on every parse, so dates from an earlier parse are not kept.
            calendar.clear();
            parseDirIndex();
            boolean success = false;
            String[] dates = selectedDate.split(",");
            for (String date : dates) {
                if (calendar.contains(date)) {
                    fillRsyncFileList(date);
                    success = true;
                }
            }

            // A time-axis query whose selected dates all lack recordings falls back to the last
            // date in the calendar, the latest in the order addDataToCalendar appends.
            if (!success && bean.isTimeAxisQuery() && !calendar.isEmpty()) {
                fillRsyncFileList(calendar.get(calendar.size() - 1));
            }

            // Runs even when no file list was filled, so the cover queue checks still happen on an
            // empty result.
            fillRsyncVideoList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread until one rsync run has finished, and skips the transfer when the
     * password or local path is empty. A step of 0 with null covers asks for indexes only; other
     * callers pass an alarm step or a list of covers.
     */
    private void getFilesFromRsync(String ip, int port, int downloadStep, List<String> covers) {
        Log.d(TAG, "getFilesFromRsync: start");
        if (TextUtils.isEmpty(rsyncPassword) || TextUtils.isEmpty(localStorePath)) {
            Log.e(TAG, "getFilesFromRsync: rsyncPassword or localStorePath is empty, so return");
            Log.d(TAG, "getFilesFromRsync: end");
            return;
        }
        Rsync rsync = controller.getRsync();
        // Limits the library's logging to its Fatal level.
        rsync.setLogLevel(Rsync.Level.Fatal.ordinal());
        // When rsync is idle the run starts on this thread straight away.
        if (rsync.isRsyncIdle()) {
            Log.d(TAG, "getFilesFromRsync: rsync is idle");
            controller.startRsyncDaemon();
            // The cover list goes to the library joined by commas, or as null when there is none.
            rsync.myStartWithCoverList(
                    ip, port, "rsync", rsyncPassword,
                    RsyncHelper.getModuleType(bean.getStorageType()),
                    devId, selectedDate, localStorePath, localStorePath + "/tmp.part",
                    "*.mp4*", downloadStep, covers == null ? null : String.join(",", covers)
            );
            // If the daemon stopped the run, its flag is reset and stopRsync is skipped; otherwise
            // stopRsync ends the session.
            if (controller.isDaemonStopRsync()) {
                controller.setDaemonStopRsync(false);
                return;
            }
            controller.stopRsync();
        } else {
            Log.d(TAG, "getFilesFromRsync: rsync is not idle");
            // When rsync is busy, the run is handed to a callback for when it turns idle, and this
            // thread waits on the latch. The callback checks the date again, since the selection
            // may have changed while it waited.
            CountDownLatch latch = new CountDownLatch(1);
            rsync.waitForRsyncIdle(() -> {
                if (!selectedDate.equals(helper.getSelectedDate())) {
                    Log.e(TAG, "getFilesFromRsync: select date is changed, so return");
                    latch.countDown();
                    return;
                }
                controller.startRsyncDaemon();
                rsync.myStartWithCoverList(
                        ip, port, "rsync", rsyncPassword,
                        RsyncHelper.getModuleType(bean.getStorageType()),
                        devId, selectedDate, localStorePath, localStorePath + "/tmp.part",
                        "*.mp4*", downloadStep, covers == null ? null : String.join(",", covers)
                );
                if (controller.isDaemonStopRsync()) {
                    controller.setDaemonStopRsync(false);
                } else {
                    controller.stopRsync();
                }
                latch.countDown();
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "getFilesFromRsync: end");
    }

    private void updateCoversCache(String coverPath, List<ESQueryVideo> rsyncVideoList,
                                   String localStorePath, List<String> calendar) {
        Log.d(TAG, "updateCoversCache");
        // A new cache manager is made for each call; the index task calls this on its own thread
        // for list queries.
        TFRsyncQueryCacheManager cacheManager = new TFRsyncQueryCacheManager();
        cacheManager.updateCoversCache(coverPath, rsyncVideoList, localStorePath, calendar);
    }

    /**
     * Sends covers in batches of getDownloadCoverStep(). The loop reads the queue size again each
     * round, because failed covers are appended to the end and so get retried in later batches.
     * For example, with 10 covers and a step of 4, the batches are 0-4, 4-8 and 8-10. If 3 covers
     * of the first batch fail, the size becomes 13 and a batch 12-13 follows. The loop stops once
     * the queue reaches three times its starting size.
     */
    private void downloadCoversFormRsync() {
        Log.d(TAG, "downloadCoversFromRsync: start");
        int downloadCoverStep = this.bean.getDownloadCoverStep();
        int originSize = this.needDownloadCovers.size();
        Log.d(TAG, "downloadCoversFromRsync: originSize = " + originSize);
        for (int i = 0; i < this.needDownloadCovers.size(); i += downloadCoverStep) {
            int nowSize = this.needDownloadCovers.size();
            // Failed covers are queued again, so a fast-growing queue means the downloads keep failing.
            if (nowSize >= originSize * 3) {
                if (selectedDate.equals(helper.getSelectedDate())) {
                    Log.d(TAG, "downloadCoversFromRsync: due to network issues, the size of the cover download queue has exceeded 1000, so break");
                    // Status 2 goes out only while the date is still selected.
                    helper.sendToRN(this.devId, "sdcardQueryErrorStatus", 2);
                }
                break;
            }
            if (!selectedDate.equals(helper.getSelectedDate())) {
                Log.d(TAG, "downloadCoversFormRsync: select date is changed, so break");
                break;
            }
            CountDownLatch latch = new CountDownLatch(1);
            // The batch is cut from a copy of the queue, bounded by the size read this round, so
            // covers appended later cannot shift it.
            List<String> tempCovers = new CopyOnWriteArrayList<>(new ArrayList<>(this.needDownloadCovers).subList(i, Math.min(i + downloadCoverStep, nowSize)));
            // With step 0 and a cover list, this starts the cover task while the flag is set. The
            // task, or a failure path, counts the latch down.
            queryTFStorageRecords(latch, 0, tempCovers);
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Clears the flag even when the loop broke early, and resets the init state only for the
        // date still selected.
        this.coversNeedDownload = false;
        if (selectedDate.equals(helper.getSelectedDate())) {
            helper.setTFQueryInit(false);
        }
        Log.d(TAG, "downloadCoversFromRsync: complete");
    }

    /**
     * Asks for alarms in growing steps: with a step of 5, attempts request 5, 10, 15 and so on.
     * After each attempt, a changed nowDownloadAlarmsStep counts as progress. A value reset to the
     * last step counts as a failure, and three failures in a row send status 3. The loop also ends
     * when parseAlarms clears the flag or the date changes.
     */
    private void downloadAlarmsFormRsync() {
        Log.d(TAG, "downloadAlarmsFormRsync: start");
        int i = 0, failTimes = 0;
        int downloadAlarmStep = this.bean.getDownloadAlarmStep();
        while (alarmsNeedDownload) {
            if (failTimes >= 3) {
                if (selectedDate.equals(helper.getSelectedDate())) {
                    Log.d(TAG, "downloadCoversFromRsync: due to network issues, so break");
                    helper.sendToRN(this.devId, "sdcardTimeAxisQueryErrorStatus", 3);
                }
                break;
            }
            if (!selectedDate.equals(helper.getSelectedDate())) {
                Log.d(TAG, "downloadAlarmsFormRsync: select date is changed, so break");
                break;
            }
            // The first attempt has lastDownloadAlarmsStep at 0. If it fails, now is reset to 0,
            // equals last, and counts as a failure.
            nowDownloadAlarmsStep = (i + 1) * downloadAlarmStep;
            Log.d(TAG, "downloadAlarmsFormRsync: nowDownloadAlarmsStep = " + nowDownloadAlarmsStep);
            CountDownLatch latch = new CountDownLatch(1);
            queryTFStorageRecords(latch, nowDownloadAlarmsStep, null);
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A failed step resets nowDownloadAlarmsStep to the last successful one.
            if (lastDownloadAlarmsStep != nowDownloadAlarmsStep) {
                lastDownloadAlarmsStep = nowDownloadAlarmsStep;
                i++;
                failTimes = 0;
            } else {
                failTimes++;
            }
        }
        this.alarmsNeedDownload = false;
        if (selectedDate.equals(helper.getSelectedDate())) {
            helper.setTFQueryInit(false);
        }
        Log.d(TAG, "downloadAlarmsFormRsync: end");
    }

    /**
     * Starts the index, cover or alarm task on a new thread and returns without waiting for it.
     * imagesPathLatch, when given, is counted down by that task or by the failure handling here,
     * so waiting loops can go on.
     */
    public void queryTFStorageRecords(CountDownLatch imagesPathLatch, int downloadAlarmSteps, List<String> covers) {
        // With local access, the task is chosen in the same way as with relay access.
        if (helper.isLocalOnline(devId)) {
            Log.d(TAG, "queryTFStorageRecords: localOnline");
            String ip = this.bean.getLocalRsyncIp();
            int port = this.bean.getLocalRsyncPort();
            Log.d(TAG, "ip = " + ip + ", port = " + port);

            Runnable runnable = downloadAlarmSteps == 0 ?
                    (this.coversNeedDownload && covers != null ? new GetCoversFormRsyncTask(ip, port, imagesPathLatch, covers) :
                            new GetAndParseIndexesFromRsyncTask(ip, port)) :
                    new GetAlarmsFormRsyncTask(ip, port, downloadAlarmSteps, imagesPathLatch);
            Thread thread = new Thread(runnable);
            thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            thread.start();
        } else {
            Log.d(TAG, "queryTFStorageRecords: remoteOnline");
            // The relay lookup fills serverBean on its own thread, and this call waits for it to
            // finish.
            CountDownLatch latch = new CountDownLatch(1);
            ServerBean serverBean = new ServerBean();
            RequestRelayServerTask requestRelayServerTask = new RequestRelayServerTask(latch, serverBean, this.devId, this.bean.getDeviceAccessType());
            Thread thread = new Thread(requestRelayServerTask);
            thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            thread.start();
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!selectedDate.equals(helper.getSelectedDate())) {
                Log.e(TAG, "queryTFStorageRecords: select date is changed, so return");
                if (imagesPathLatch != null) {
                    // Callers waiting on a batch are released even though nothing ran.
                    imagesPathLatch.countDown();
                }
                return;
            }

            String ip = serverBean.getIp();
            int port = serverBean.getPort();
            // The task only starts when the relay returned a host and a non-zero port.
            if (!TextUtils.isEmpty(ip) && port != 0) {
                // A nonzero alarm step selects the alarm download. Otherwise, a pending cover
                // download with a batch of covers selects the cover batch, and anything else
                // selects a full index query.
                Runnable runnable = downloadAlarmSteps == 0 ?
                        (this.coversNeedDownload && covers != null ? new GetCoversFormRsyncTask(ip, port, imagesPathLatch, covers) :
                                new GetAndParseIndexesFromRsyncTask(ip, port)) :
                        new GetAlarmsFormRsyncTask(ip, port, downloadAlarmSteps, imagesPathLatch);

                Thread rsyncThread = new Thread(runnable);
                // If the task thread throws, the same failure handling as for a missing relay
                // address runs. A cover batch is queued again and its waiter released, an index
                // query only resets the init state, and an alarm step rolls back and releases its
                // waiter.
                rsyncThread.setUncaughtExceptionHandler((t, e) -> {
                    e.printStackTrace();
                    if (downloadAlarmSteps == 0) {
                        if (this.coversNeedDownload) {
                            if (covers != null) {
                                this.needDownloadCovers.addAll(covers);
                            }
                            if (imagesPathLatch != null) {
                                imagesPathLatch.countDown();
                            }
                        } else {
                            if (selectedDate.equals(helper.getSelectedDate())) {
                                helper.setTFQueryInit(false);
                            }
                        }
                    } else {
                        if (imagesPathLatch != null) {
                            imagesPathLatch.countDown();
                        }
                        nowDownloadAlarmsStep = lastDownloadAlarmsStep;
                    }
                });
                rsyncThread.start();
            } else {
                // Without a relay address, a cover batch is queued again for retry. An index query
                // reports status 1 along with the calendar and video list as they stand, possibly
                // empty. An alarm step rolls back to the last successful step.
                if (downloadAlarmSteps == 0) {
                    if (this.coversNeedDownload) {
                        if (covers != null) {
                            this.needDownloadCovers.addAll(covers);
                        }
                        if (imagesPathLatch != null) {
                            imagesPathLatch.countDown();
                        }
                    } else {
                        if (selectedDate.equals(helper.getSelectedDate())) {
                            if (this.bean.isTimeAxisQuery()) {
                                helper.sendToRN(this.devId, "sdcardTimeAxisQueryErrorStatus", 1);
                                helper.sendToRN(this.devId, "getSdcardTimeAxisDate", JSON.toJSONString(calendar));
                                helper.sendToRN(this.devId, "getSdcardTimeAxisVideo", JSON.toJSONString(rsyncVideoList));
                            } else {
                                helper.sendToRN(this.devId, "sdcardQueryErrorStatus", 1);
                                helper.sendToRN(this.devId, "getSdcardDate", JSON.toJSONString(calendar));
                                helper.sendToRN(this.devId, "getSdcardVideo", JSON.toJSONString(rsyncVideoList));
                            }
                            helper.setTFQueryInit(false);
                        }
                    }
                } else {
                    if (imagesPathLatch != null) {
                        imagesPathLatch.countDown();
                    }
                    nowDownloadAlarmsStep = lastDownloadAlarmsStep;
                }
            }
        }
    }

    /**
     * Entry point: stores the settings, then starts a full index query with no latch and no
     * covers.
     */
    public void startRsyncTask(Context context) {
        Log.d(TAG, "startRsyncTask");
        initRsyncSetting(context);
        queryTFStorageRecords(null, 0, null);
    }

    /**
     * Fetches and parses the indexes and sends the calendar and video list. It then runs the alarm
     * download or the cover download on this same thread.
     */
    public class GetAndParseIndexesFromRsyncTask implements Runnable {

        private static final String TAG = "GetAndParseIndexesFromRsyncTask";
        private final String ip;
        private final int port;

        public GetAndParseIndexesFromRsyncTask(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        @Override
        public void run() {
            Log.d(TAG, "run");
            getFilesFromRsync(this.ip, this.port, 0, null);

            if (!selectedDate.equals(helper.getSelectedDate())) {
                Log.e(TAG, "select date is changed, so return");
                return;
            }

            parseIndexes();

            // Only an empty result caused by a daemon stop is retried; an empty result without one
            // is sent like any other.
            if (rsyncVideoList.size() == 0 && controller.isRsyncStopByDaemon()) {
                int count = tryGetRsyncVideoListCount.get();
                // Counts 0, 1 and 2 each start a new index task on a new thread, and this thread
                // ends. The fourth empty result reports status 0.
                if (count < 3) {
                    Log.d(TAG, "try to restart GetAndParseFilesFromRsyncTask " + (count + 1) + (count + 1 == 1 ? " time" : " times"));
                    tryGetRsyncVideoListCount.incrementAndGet();
                    queryTFStorageRecords(null, 0, null);
                } else {
                    Log.d(TAG, "failed to obtain rsyncVideoList due to network problems or there is no corresponding video in the TF card");

                    if (selectedDate.equals(helper.getSelectedDate())) {
                        if (bean.isTimeAxisQuery()) {
                            helper.sendToRN(devId, "sdcardTimeAxisQueryErrorStatus", 0);
                            helper.sendToRN(devId, "getSdcardTimeAxisDate", JSON.toJSONString(calendar));
                            helper.sendToRN(devId, "getSdcardTimeAxisVideo", JSON.toJSONString(rsyncVideoList));
                        } else {
                            helper.sendToRN(devId, "sdcardQueryErrorStatus", 0);
                            helper.sendToRN(devId, "getSdcardDate", JSON.toJSONString(calendar));
                            helper.sendToRN(devId, "getSdcardVideo", JSON.toJSONString(rsyncVideoList));
                        }
                        helper.setTFQueryInit(false);
                    }
                }
                return;
            }

            if (selectedDate.equals(helper.getSelectedDate())) {
                if (bean.isTimeAxisQuery()) {
                    helper.sendToRN(devId, "getSdcardTimeAxisDate", JSON.toJSONString(calendar));
                    helper.sendToRN(devId, "getSdcardTimeAxisVideo", JSON.toJSONString(rsyncVideoList));
                } else {
                    helper.sendToRN(devId, "getSdcardDate", JSON.toJSONString(calendar));
                    helper.sendToRN(devId, "getSdcardVideo", JSON.toJSONString(rsyncVideoList));
                }
            }

            // List queries refresh the cover cache on a separate thread. Time-axis queries
            // download alarms here and block until that loop ends.
            if (!bean.isTimeAxisQuery()) {
                Runnable runnable = () -> updateCoversCache(coverPath, rsyncVideoList, localStorePath, calendar);
                Thread thread = new Thread(runnable);
                thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
                thread.start();
            } else {
                alarmsNeedDownload = true;
                downloadAlarmsFormRsync();
            }

            // In time-axis mode the cover queue is never filled, so this falls to the init reset.
            // For list queries, covers download here while the cache update runs on its own
            // thread.
            if (coversNeedDownload) {
                downloadCoversFormRsync();
            } else if (selectedDate.equals(helper.getSelectedDate())) {
                helper.setTFQueryInit(false);
            }
        }
    }

    /**
     * Downloads one batch of covers and checks each file on disk afterwards. The latch is counted
     * down on every path, so downloadCoversFormRsync never waits past this run.
     */
    public class GetCoversFormRsyncTask implements Runnable {

        private static final String TAG = "GetCoversFormRsyncTask";
        private final String ip;
        private final int port;
        private final CountDownLatch latch;
        private final List<String> covers;

        public GetCoversFormRsyncTask(String ip, int port, CountDownLatch latch, List<String> covers) {
            this.ip = ip;
            this.port = port;
            this.latch = latch;
            this.covers = covers;
        }

        @Override
        public void run() {
            Log.d(TAG, "run");
            getFilesFromRsync(this.ip, this.port, 0, this.covers);

            if (!selectedDate.equals(helper.getSelectedDate())) {
                Log.e(TAG, "select date is changed, so return");
                if (this.latch != null) {
                    this.latch.countDown();
                }
                return;
            }

            if (covers != null) {
                for (String cover : covers) {
                    File file = new File(cover);
                    // A non-empty file means the cover arrived: the helper's callback fires and
                    // the cover leaves the helper's pending list. Anything else goes back on the
                    // queue for a later batch.
                    if (file.exists() && file.length() != 0) {
                        helper.triggerTFCoverCallback(cover);
                        helper.removeCoverFromNotDownloadQueue(cover);
                    } else {
                        needDownloadCovers.add(cover);
                    }
                }
            }
            if (this.latch != null) {
                this.latch.countDown();
            }
        }
    }

    /**
     * Downloads alarm files up to the given step, then parses and sends the whole alarm list. The
     * latch is counted down on every path.
     */
    public class GetAlarmsFormRsyncTask implements Runnable {

        private static final String TAG = "GetAlarmsFormRsyncTask";
        private final String ip;
        private final int port;
        private final int downloadAlarmsStep;
        private final CountDownLatch latch;

        public GetAlarmsFormRsyncTask(String ip, int port, int downloadAlarmsStep, CountDownLatch latch) {
            this.ip = ip;
            this.port = port;
            this.downloadAlarmsStep = downloadAlarmsStep;
            this.latch = latch;
        }

        @Override
        public void run() {
            Log.d(TAG, "run");
            Log.d(TAG, "downloadAlarmsStep = " + downloadAlarmsStep);

            getFilesFromRsync(this.ip, this.port, this.downloadAlarmsStep, null);

            if (!selectedDate.equals(helper.getSelectedDate())) {
                Log.e(TAG, "select date is changed, so return");
                if (this.latch != null) {
                    this.latch.countDown();
                }
                return;
            }

            // A run stopped by the daemon rolls the step back, which downloadAlarmsFormRsync
            // counts as a failure.
            if (controller.isRsyncStopByDaemon()) {
                nowDownloadAlarmsStep = lastDownloadAlarmsStep;
            } else {
                // The list is rebuilt from all alarm files found, so each send carries the full
                // set rather than only the newest step.
                rsyncAlarmList.clear();
                parseAlarms();
                if (selectedDate.equals(helper.getSelectedDate())) {
                    helper.sendToRN(devId, "getSdcardTimeAxisAlarm", JSON.toJSONString(rsyncAlarmList));
                }
            }

            if (this.latch != null) {
                this.latch.countDown();
            }
        }
    }
}
