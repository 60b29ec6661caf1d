/*
 * Queries videos, alarms and a calendar of recording dates kept on a device's external storage, in
 * either TF card or NAS mode. getQueryResult requests a directory index and a file index on worker
 * threads and decodes their Base64 binary payloads into calendar dates and video entries, returned
 * as one JSON string. Alongside, a single-thread scheduler periodically runs RsyncPullFilesTask,
 * which looks up a relay server and the storage status, pulls cover and alarm files with MyRsync,
 * and starts SendUpdatedVideosToRNTask to push newly seen videos to React Native. Volatile flags
 * shared between the caller's thread, the scheduler and callback threads decide when the schedule
 * is restarted. clear() sets the cleared flag that background steps check after their waits, and
 * shuts the scheduler down.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.bean.ESQueryBean;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.cache.ESQueryLocalCacheManager;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.entity.ESQueryAlarm;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.entity.ESQueryVideo;
import cn.com.talletia.rn.bridge.rnutils.sl.esquery.netstate.ESQueryNetStateHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.DirIdxBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.FileIdxBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.ModelBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.ServerBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.bean.StatusBean;
import cn.com.talletia.rn.bridge.rnutils.sl.model.task.RequestDirIdxTask;
import cn.com.talletia.rn.bridge.rnutils.sl.model.task.RequestESStatusTask;
import cn.com.talletia.rn.bridge.rnutils.sl.model.task.RequestFileIdxTask;
import cn.com.talletia.rn.bridge.rnutils.sl.model.task.RequestRelayServerTask;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.RsyncHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.bean.RsyncBean;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.database.RsyncDBHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lib.MyRsync;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lib.zte.homecare.utils.AESUtils;
import lib.zte.homecare.znative.ZTELib;

/**
 * One instance serves one device and one storage mode. The log tag, local paths, service names and
 * React Native event names all switch on esQueryMode.
 */
public class ESQueryManager {
    private final String TAG;

    /**
     * Compared against ES_QUERY_MODE_TF. In most branches any other value takes the NAS path, but
     * the cover check in RsyncPullFilesTask tests ES_QUERY_MODE_NAS explicitly.
     */
    private final int esQueryMode;
    private final Gson gson;
    /**
     * Shared query state that is read at almost every step: selected date, needSendQuery, pull
     * files mode (101 is logged as time axis mode, anything else as video list mode) and record
     * mode. clear() and the rsync callbacks also write to it.
     */
    private final ESQueryBean bean;
    private final ESQueryHelper helper;
    private final RsyncDBHelper rsyncDBHelper;

    /**
     * A fair lock, so waiting threads acquire it in arrival order. It is handed to the cache
     * manager and held by parseAlarms for the whole time alarm files are being read.
     */
    private final ReentrantLock fileLock;
    private final ESQueryLocalCacheManager cacheManager;
    private final ESQueryNetStateHelper netStateHelper;

    /**
     * Set by initRsync on the first getQueryResult call and null before that. RsyncPullFilesTask
     * exits early while it is empty.
     */
    private String localStorePath;

    private boolean rsyncIsInit;
    private String rsyncPassword;
    private volatile MyRsync myRsync;
    /**
     * Has a single thread, so two scheduled pull runs never execute at the same time. A restart
     * only cancels the pending future; it does not interrupt a run already in progress.
     */
    private final ScheduledExecutorService rsyncScheduler;

    /**
     * Set by a pull run when the relay lookup, the storage status check or rsync itself fails.
     * startRsyncPullFilesLoop and checkAndRestartRsyncSchedule read it, reset it and start a fresh
     * schedule.
     */
    private volatile boolean lastRsyncExeFailed;
    /**
     * Set by parseBufferFromFileIndex when a listed video has no non-empty cover image on disk. It
     * is reset before each index parse and when checkAndRestartRsyncSchedule acts on it.
     */
    private volatile boolean rsyncNeedPullCovers;
    /**
     * Starts at 0, so the first startRsyncPullFilesLoop call starts a loop unless the bean's pull
     * mode is also 0.
     */
    private int lastRsyncPullFilesMode = 0;
    /**
     * Taken from the first two bytes of the most recently parsed index as buf[0] * 10 + buf[1];
     * for example, bytes 1 and 1 give 11. Only 10 and 11 yield videos. The callback also uses it
     * to locate the date directory in an alarm path.
     */
    private volatile int rsyncVersion;

    private volatile RsyncPullFilesTask rsyncPullFilesTask;
    /**
     * True while a pull run's body is executing. Restart decisions read it so that an in-flight
     * pull is not cut short needlessly.
     */
    private volatile boolean rsyncPullFilesTaskRunning;
    private volatile ScheduledFuture<?> rsyncFuture;

    private final Timer timer;
    /**
     * The pending debounced TimerTask. Any newer debounce call cancels it.
     */
    private TimerTask lastTask;

    /**
     * The date last handed to MyRsync in a video-list pull. checkAndRestartRsyncSchedule compares
     * it with the bean's selected date to detect that the user switched days.
     */
    private volatile String lastSelectedDate;
    /**
     * A yyyyMMddHHmmss stamp written only by parseIndexFromModel. SendUpdatedVideosToRNTask reads
     * it to throttle how often it asks for a new file index.
     */
    private volatile String lastFileIdxQueryTime;
    /**
     * The newest yyyyMMddHHmmss video time seen so far. Any video later than it counts as changed
     * and raises it.
     */
    private volatile String lastVideoUpdateTime;

    /**
     * Set once by clear(). Background flows check it after their latch waits and stop there.
     */
    private volatile boolean mgrIsCleared;
    /**
     * Dates whose pulled alarm files should be parsed and sent. Every access synchronizes on the
     * list itself.
     */
    private final List<String> alarmDateList;

    /**
     * Only builds collaborators. Rsync setup and scheduling wait until the first getQueryResult
     * call.
     */
    public ESQueryManager(int esQueryMode, Context context, ESQueryBean bean, ESQueryHelper helper) {
        this.TAG = esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF ? "TFCardQueryManager" : "NASQueryManager";

        this.esQueryMode = esQueryMode;
        this.gson = new Gson();
        this.bean = bean;
        this.helper = helper;
        this.rsyncDBHelper = new RsyncDBHelper(context);

        this.netStateHelper = new ESQueryNetStateHelper(context);
        this.fileLock = new ReentrantLock(true);
        this.cacheManager = new ESQueryLocalCacheManager(esQueryMode, fileLock);

        this.rsyncScheduler = Executors.newSingleThreadScheduledExecutor();
        this.timer = new Timer();

        this.alarmDateList = new ArrayList<>();
    }

    /**
     * Builds a new formatter in the default locale on every call. The result is an 8-digit day
     * (yyyyMMdd) or, with needTime, a 14-digit stamp that adds HHmmss.
     */
    private synchronized String getCurrentDate(boolean needTime) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = needTime ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()) :
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    /**
     * A result for a date is still wanted only while the bean keeps asking for queries and the
     * selected date has not changed. Callers check this both before and after long waits so they
     * can drop stale work.
     */
    private synchronized boolean checkQueryValid(String date) {
        return bean.isNeedSendQuery() && bean.getSelectedDate().equals(date);
    }

    /**
     * Marks the current task as canceled and aborts any pull in progress through cancelPull. It
     * then cancels the future without interrupting and schedules a fresh task. A canceled task
     * that is still waiting on its latches returns once they release.
     */
    private synchronized void restartRsyncSchedule() {
        if (rsyncPullFilesTask != null) {
            rsyncPullFilesTask.cancelTask();
        }
        if (rsyncFuture != null) {
            rsyncFuture.cancel(false);
        }
        startRsyncSchedule();
    }

    /**
     * The initial delay is 0, so the first pull starts immediately. The repeat interval is given
     * in minutes and is chosen by record mode. The network listener in RsyncPullFilesTask also
     * calls this.
     */
    private synchronized void startRsyncSchedule() {
        Log.d(TAG, "startRsyncSchedule");
        rsyncPullFilesTask = new RsyncPullFilesTask();
        if (bean.getVideoRecordMode() == ESQueryConstant.MODE_RECORD_ALL_DAY) {
            rsyncFuture = rsyncScheduler.scheduleAtFixedRate(rsyncPullFilesTask, 0, ESQueryConstant.PULL_INTERVAL_OF_RECORD_ALL_DAY, TimeUnit.MINUTES);
        } else {
            rsyncFuture = rsyncScheduler.scheduleAtFixedRate(rsyncPullFilesTask, 0, ESQueryConstant.PULL_INTERVAL_OF_RECORD_EVENT, TimeUnit.MINUTES);
        }
    }

    /**
     * Each call cancels the previous pending task and schedules the new one 200 ms later, so only
     * the last task in a burst runs. For example, three alarm completions 50 ms apart lead to a
     * single run, 200 ms after the third.
     */
    private synchronized void debounce(Runnable task) {
        if (lastTask != null) {
            lastTask.cancel();
        }
        lastTask = new TimerTask() {
            @Override
            public void run() {
                task.run();
                lastTask = null;
            }
        };
        timer.schedule(lastTask,200);
    }

    /**
     * Chooses a tf or nas subfolder under the device's rsync cache path and derives the rsync
     * password. With encryptMode 1 the password is the AES encryption of the device id keyed by
     * the device model, with a fixed default model used when the model is empty. Otherwise the
     * password comes from the native library. Access type, password and path are then stored in
     * the device's rsync database record.
     */
    private void initRsync(Context context) {
        Log.d(TAG, "initRsync");
        if (esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF) {
            localStorePath = FileUtil.getRsyncCachePath(context, bean.getDevId()) + "/tf";
        } else {
            localStorePath = FileUtil.getRsyncCachePath(context, bean.getDevId()) + "/nas";
        }
        Log.d(TAG, "initRsync: localStorePath = " + localStorePath);
        if (bean.getEncryptMode() == 1) {
            Log.d(TAG, "initRsync: encryptMode = 1");
            String model = "".equals(bean.getDeviceModel()) ? "K549" : bean.getDeviceModel();
            Log.d(TAG, "initRsync: model = " + model);
            rsyncPassword = AESUtils.encrypt(bean.getDevId(), model);
            if (rsyncPassword != null) {
                // Removes line breaks so the password is a single line. A null encryption result
                // becomes empty, and RsyncPullFilesTask then returns before contacting the relay.
                rsyncPassword = rsyncPassword.replace("\n", "");
            } else {
                rsyncPassword = "";
            }
        } else {
            Log.d(TAG, "initRsync: encryptMode = 0");
            rsyncPassword = ZTELib.getInstence().getFixrsy();
        }

        RsyncBean rsyncBean = new RsyncBean();
        rsyncBean.setDeviceAccessType(bean.getDeviceAccessType());
        rsyncBean.setPassword(rsyncPassword);
        if (esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF) {
            rsyncBean.setLocalTFStorePath(localStorePath);
        } else {
            rsyncBean.setLocalNASStorePath(localStorePath);
        }
        rsyncDBHelper.update(bean.getDevId(), rsyncBean);
    }

    /**
     * Hands the cleanup to the cache manager, together with the store path that initRsync has set
     * up.
     */
    public void deleteLocalFiles(String currentDate) {
        cacheManager.deleteLocalFiles(currentDate, localStorePath);
    }

    /**
     * Reads one year block at index: a 4-byte year followed by 12 months of 4-byte day bitmasks.
     * Inside each month, the byte at offset 3 holds days 1 to 8 (bit k means day k + 1), offset 2
     * holds days 9 to 16, and offset 0 holds days 25 and up. Example: for February (i = 1), if
     * byte index+11 is 0x05, bits 0 and 2 add the year followed by 0201 and the year followed by
     * 0203.
     */
    private void addDataToCalendar(List<String> result, byte[] buf, int index) {
        int year = RsyncHelper.bytes4ToInt(buf, index);
        for (int i = 0; i < 12; i++) {
            int bit = 0;
            for (int j = 4; j > 0; j--) {
                for (int k = 0; k < 8; k++) {
                    bit = ((buf[index + 4 + i * 4 + (j - 1)] >> k) & 1);
                    if (bit == 1) {
                        String month = String.format("%02d", (i + 1)), day = String.format("%02d", ((4 - j) * 8 + k + 1));
                        String date = year + month + day;
                        Log.d(TAG, "addDataToCalendar: date = " + date);
                        result.add(date);
                    }
                }
            }
        }
    }

    /**
     * Drops the list when the query for currentDate is no longer valid. The event name depends on
     * the storage mode.
     */
    private synchronized void sendRNVideos(List<ESQueryVideo> videos, String currentDate) {
        Log.d(TAG, "sendRNVideos");
        if (checkQueryValid(currentDate)) {
            helper.sendToRN(bean.getDevId(), esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF ? "getTFCardVideos" : "getNASVideos", gson.toJson(videos));
        }
    }

    /**
     * Re-parses every alarm path it is given and sends the complete result. Because the callback's
     * list keeps growing, each send holds every alarm collected so far in that pull run.
     */
    private synchronized void sendRNAlarms(List<String> alarmPath) {
        Log.d(TAG, "sendRNAlarms");
        List<ESQueryAlarm> alarms = parseAlarms(alarmPath);
        helper.sendToRN(bean.getDevId(), esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF ? "getTFCardAlarms" : "getNASAlarms", gson.toJson(alarms));
    }

    /**
     * Runs cache maintenance for the calendar dates on a separate thread, so index parsing is not
     * blocked. Uncaught exceptions are only printed.
     */
    private void maintainLocalCache(final List<String> dirList) {
        Runnable task = () -> cacheManager.maintainLocalCache(dirList, localStorePath);
        Thread thread = new Thread(task);
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        thread.start();
    }

    /**
     * Starts the directory index and file index requests in parallel, then waits on both latches,
     * so the order in which they finish does not matter. If the wait is interrupted, it continues
     * with whatever the beans hold. The calendar key is added only when dates were found; the
     * videos key is always added, even when empty.
     */
    private void parseIndexFromModel(JsonObject json, String currentDate) {
        Log.d(TAG, "parseIndexFromModel");

        CountDownLatch dirIdxLatch = new CountDownLatch(1);
        ModelBean dirIdxModel = new ModelBean();
        dirIdxModel.setDevId(bean.getDevId());
        dirIdxModel.setAuthKey(bean.getAuthKey());
        dirIdxModel.setSubType("syncDirIndex");
        dirIdxModel.setServiceName(esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF ? "LocalStorage" : "Nas");
        DirIdxBean dirIdx = new DirIdxBean();
        RequestDirIdxTask requestDirIdxTask = new RequestDirIdxTask(dirIdxLatch, dirIdxModel, dirIdx);
        Thread requestDirIdxThread = new Thread(requestDirIdxTask);
        requestDirIdxThread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        requestDirIdxThread.start();

        CountDownLatch fileIdxLatch = new CountDownLatch(1);
        ModelBean fileIdxModel = new ModelBean();
        fileIdxModel.setDevId(bean.getDevId());
        fileIdxModel.setAuthKey(bean.getAuthKey());
        fileIdxModel.setSubType("syncFileIndex");
        fileIdxModel.setServiceName(esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF ? "LocalStorage" : "Nas");
        FileIdxBean fileIdx = new FileIdxBean();
        RequestFileIdxTask requestFileIdxTask = new RequestFileIdxTask(fileIdxLatch, fileIdxModel, fileIdx, currentDate);
        Thread requestFileIdxThread = new Thread(requestFileIdxTask);
        requestFileIdxThread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        requestFileIdxThread.start();

        // Recorded right after both requests start. This is the baseline from which
        // SendUpdatedVideosToRNTask measures its minimum interval.
        lastFileIdxQueryTime = getCurrentDate(true);

        try {
            dirIdxLatch.await();
            fileIdxLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // clear() may have run while this thread was waiting, so nothing more is written.
        if (mgrIsCleared) {
            Log.e(TAG, "parseIndexFromModel: mgr is cleared, so return");
            return;
        }

        List<String> calendar = new ArrayList<>();
        String dirIdxContent = dirIdx.getContent();
        if (!TextUtils.isEmpty(dirIdxContent)) {
            try {
                // Base64 input that is not valid throws here. The catch leaves the calendar empty
                // instead of failing the whole query.
                byte[] buf = Base64.decode(dirIdxContent, Base64.DEFAULT);
                if (buf.length > 0) {
                    parseBufferFromDirIndex(calendar, buf);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (calendar.size() > 0) {
            json.add("calendar", gson.toJsonTree(calendar).getAsJsonArray());
        }

        List<ESQueryVideo> videos = new ArrayList<>();
        String fileIdxContent = fileIdx.getContent();
        // Reset before parsing so the flag reflects only this file index.
        rsyncNeedPullCovers = false;
        if (checkQueryValid(currentDate) && !TextUtils.isEmpty(fileIdxContent)) {
            try {
                byte[] buf = Base64.decode(fileIdxContent, Base64.DEFAULT);
                if (buf.length > 0) {
                    // Passing null for the changed list collects only the full list, but
                    // lastVideoUpdateTime still advances past these videos.
                    parseBufferFromFileIndex(videos, null, buf, currentDate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (videos.size() > 0) {
            json.add("videos", gson.toJsonTree(videos).getAsJsonArray());
            // In time-axis mode each video carries only a guessed local alarm path. Alarm files
            // that have not been pulled yet are skipped by parseAlarms.
            if (bean.getPullFilesMode() == 101 && checkQueryValid(currentDate)) {
                List<String> alarmPath = new ArrayList<>();
                for (ESQueryVideo video : videos) {
                    alarmPath.add(video.getGuessAlarmPath());
                }
                List<ESQueryAlarm> alarms = parseAlarms(alarmPath);
                json.add("alarms", gson.toJsonTree(alarms).getAsJsonArray());
            }
            // Restarts are considered only when the index listed at least one video.
            checkAndRestartRsyncSchedule();
        } else {
            json.add("videos", gson.toJsonTree(videos).getAsJsonArray());
        }
    }

    /**
     * Holds fileLock across every read. Missing files are skipped, and each file's errors are
     * logged without stopping the loop. Records are 24 bytes each, and leftover bytes are ignored:
     * a 50-byte file gives 2 records at offsets 0 and 24, and its last 2 bytes are unused.
     */
    private synchronized List<ESQueryAlarm> parseAlarms(List<String> alarmPathList) {
        List<ESQueryAlarm> alarms = new ArrayList<>();

        fileLock.lock();
        try {
            for (String alarmPath : alarmPathList) {
                File alarmFile = new File(alarmPath);
                if (alarmFile.exists()) {
                    try (FileInputStream fis = new FileInputStream(alarmPath)) {
                        int length = fis.available();
                        // each alarm record holds three longs: type, start time, stop time
                        int groups = length / (3 * 8);
                        Log.d(TAG, "parseAlarms: length = " + length + ", group = " + groups);
                        if (length > 0) {
                            byte[] buf = new byte[length];
                            if (fis.read(buf) > 0) {
                                for (int i = 0; i < groups; i++) {
                                    int offset = i * 3 * 8;
                                    ESQueryAlarm alarm = new ESQueryAlarm();
                                    alarm.setAlarmType(String.valueOf(RsyncHelper.bytes8ToLong(buf, offset)));
                                    alarm.setStartTime(String.valueOf(RsyncHelper.bytes8ToLong(buf, offset + 8)));
                                    alarm.setStopTime(String.valueOf(RsyncHelper.bytes8ToLong(buf, offset + 16)));
                                    alarms.add(alarm);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileLock.unlock();
        }

        return alarms;
    }

    @SuppressLint("DefaultLocale")
    private synchronized void parseBufferFromFileIndex(List<ESQueryVideo> videos, List<ESQueryVideo> changedVideos, byte[] buf, String currentDate) {
        // Starts at midnight of today. On the first parse, today's videos after 000000 count as
        // changed, while videos from an earlier date compare lower and do not.
        if (lastVideoUpdateTime == null) {
            lastVideoUpdateTime = getCurrentDate(false) + "000000";
        }

        int totalLen = buf.length;
        Log.d(TAG, "parseBufferFromFileIndex: totalLen = " + totalLen);
        rsyncVersion = buf[0] * 10 + buf[1];
        int groups = RsyncHelper.bytes2ToInt(buf, 2);
        Log.d(TAG, "parseBufferFromFileIndex: groups = " + groups);
        // Records are 32 bytes when the space after the header divides into exactly the record
        // count. Example: count 3 and length 112 gives 96 / 32 = 3, so the records are 32 bytes.
        // Count 3 and length 64 gives 48 / 32 = 1, so the 16-byte layout is used, with records at
        // offsets 16, 32 and 48.
        boolean bytes32Group = (totalLen - 16) / 32 == groups;
        Log.d(TAG, "parseBufferFromFileIndex: bytes32Group = " + bytes32Group);
        for (int i = groups - 1; i >= 0; i--) {
            String filePath, imagePath, alarmPath, alarmStartTime, alarmEndTime;
            ESQueryVideo video = new ESQueryVideo();

            int offset;
            if (bytes32Group) {
                offset = i * 32 + 16;
                // In the 32-byte layout, bytes 12 to 19 and 20 to 27 of the record carry start and
                // stop times as longs.
                alarmStartTime = String.valueOf(RsyncHelper.bytes8ToLong(buf, offset + 12));
                alarmEndTime = String.valueOf(RsyncHelper.bytes8ToLong(buf, offset + 20));
                video.setStartTime(alarmStartTime);
                video.setStopTime(alarmEndTime);
            } else {
                offset = i * 16 + 16;
            }

            //h,m,s
            String hour = String.format("%02d", buf[offset]);
            String minute = String.format("%02d", buf[offset + 1]);
            String second = String.format("%02d", buf[offset + 2]);

            //fileType
            String fileType = String.valueOf(buf[offset + 3] >> 4);

            //videoLength
            String videoLength = String.valueOf(RsyncHelper.bytes4ToInt(buf, offset + 4));

            //fileLength
            String fileLength = String.valueOf(RsyncHelper.bytes4ToInt(buf, offset + 8));

            String fileName = hour + minute + second;
            // Version 10 stores files as <date>/1/video<date><hhmmss> and version 11 as
            // <date>/<date>_<hhmmss>. Any other version skips every record. The video path is
            // relative to the device id, while image and alarm paths are local under
            // localStorePath, and the image path has no extension.
            if (rsyncVersion == 10) {
                filePath = bean.getDevId() + "/" + currentDate + "/1/video" + currentDate + fileName + ".mp4";
                imagePath = localStorePath + "/" + currentDate + "/1/video" + currentDate + fileName;
                alarmPath = localStorePath + "/" + currentDate + "/1/video" + currentDate + fileName + ".alarm";
            } else if (rsyncVersion == 11) {
                filePath = bean.getDevId() + "/" + currentDate + "/" + currentDate + "_" + fileName + ".mp4";
                imagePath = localStorePath + "/" + currentDate + "/" + currentDate + "_" + fileName;
                alarmPath = localStorePath + "/" + currentDate + "/" + currentDate + "_" + fileName + ".alarm";
            } else {
                continue;
            }
            Log.d(TAG, "parseBufferFromFileIndex: videoPath = " + filePath);
            video.setVideoPath(filePath);
            // Video list mode fills the display fields. Time-axis mode only records where the
            // alarm file should land.
            if (bean.getPullFilesMode() != 101) {
                video.setImagePath(imagePath);
                video.setTime(currentDate + fileName);
                int length = Integer.parseInt(videoLength);
                // Seconds become mm:ss; for example, 125 seconds becomes 02:05.
                String lengthStr = String.format("%02d:%02d", length / 60, length % 60);
                video.setVideoLength(lengthStr);
                video.setFileLength(fileLength);
                video.setFileType(fileType);

                // Once one missing cover has been found, later records skip the file check.
                if (!rsyncNeedPullCovers) {
                    File image = new File(imagePath);
                    if (!image.exists() || image.length() == 0) {
                        rsyncNeedPullCovers = true;
                    }
                }
            } else {
                video.setGuessAlarmPath(alarmPath);
            }

            if (videos != null) {
                videos.add(video);
            }

            // Both strings have a fixed width of 14 digits, so comparing them as strings orders
            // them by time. Because the loop runs backwards, once a later record raises
            // lastVideoUpdateTime, earlier records in the index no longer count as changed.
            String fullTime = currentDate + fileName;
            if (fullTime.compareTo(lastVideoUpdateTime) > 0) {
                lastVideoUpdateTime = fullTime;
                if (changedVideos != null) {
                    changedVideos.add(video);
                }
            }
        }
    }

    /**
     * Uses the same 16-byte header as the file index, followed by 64-byte year groups. Two groups
     * are read at offsets 16 and 80. This also overwrites rsyncVersion and then triggers cache
     * maintenance with the collected dates.
     */
    private void parseBufferFromDirIndex(List<String> calendar, byte[] buf) {
        rsyncVersion = buf[0] * 10 + buf[1];
        int groups = RsyncHelper.bytes2ToInt(buf, 2);
        for (int i = 0; i < groups; i++) {
            addDataToCalendar(calendar, buf, 16 + i * 64);
        }
        maintainLocalCache(calendar);
    }

    /**
     * Synchronized, so the calling thread blocks until both index requests finish. The pull loop
     * is started first, whatever the date. The result is "{}" when the date is empty, when the
     * query is invalid, or when the date changes during the wait, in which case the filled JSON is
     * discarded.
     */
    public synchronized String getQueryResult(Context context) {
        Log.d(TAG, "getQueryResult");
        String currentDate = bean.getSelectedDate();
        startRsyncPullFilesLoop(context, currentDate);
        JsonObject json = new JsonObject();
        if (!TextUtils.isEmpty(currentDate) && checkQueryValid(currentDate)) {
            parseIndexFromModel(json, currentDate);
            if (checkQueryValid(currentDate)) {
                String jsonString = gson.toJson(json);
                Log.d(TAG, "getQueryResult: json = " + jsonString);
                return jsonString;
            } else {
                return gson.toJson(new JsonObject());
            }
        } else {
            return gson.toJson(json);
        }
    }

    /**
     * Runs initRsync once. It returns while a network listener is still waiting for connectivity.
     * A changed pull mode or a failed last run restarts the schedule and resets the alarm dates to
     * just this date. Otherwise the loop keeps running, and in time-axis mode the date is added so
     * its alarm files are parsed when they arrive.
     */
    private void startRsyncPullFilesLoop(Context context, String currentDate) {
        Log.d(TAG, "startRsyncPullFilesLoop");
        if (!rsyncIsInit) {
            initRsync(context);
            rsyncIsInit = true;
        }

        if (netStateHelper.isWaitingForNet()) {
            Log.w(TAG, "startRsyncPullFilesLoop: loop is waiting for net");
            return;
        }

        if (lastRsyncPullFilesMode != bean.getPullFilesMode() || lastRsyncExeFailed) {
            if (lastRsyncPullFilesMode != bean.getPullFilesMode()) {
                lastRsyncPullFilesMode = bean.getPullFilesMode();
                Log.i(TAG, "startRsyncPullFilesLoop: start a new loop with pullFileMode = " + (lastRsyncPullFilesMode == 101 ? "TIME_AXIS_MODE" : "VIDEO_LIST_MODE"));
            } else if (lastRsyncExeFailed) {
                Log.i(TAG, "startRsyncPullFilesLoop: start a new loop because the last rsync execution failed");
            }

            lastRsyncExeFailed = false;
            synchronized (alarmDateList) {
                if (!alarmDateList.isEmpty()) {
                    alarmDateList.clear();
                }
                alarmDateList.add(currentDate);
            }
            restartRsyncSchedule();
        } else {
            Log.w(TAG, "startRsyncPullFilesLoop: loop is still running");
            if (!TextUtils.isEmpty(currentDate) && bean.getPullFilesMode() == 101) {
                synchronized (alarmDateList) {
                    if (!alarmDateList.contains(currentDate)) {
                        alarmDateList.add(currentDate);
                    }
                }
            }
        }
    }

    /**
     * Only the first matching cause acts: a failed last run, then a missing cover, then today
     * being selected in time-axis mode. In the cover branch, the && binds first, so the schedule
     * also restarts during a running pull when the date last given to MyRsync differs from the
     * selected one.
     */
    private void checkAndRestartRsyncSchedule() {
        if (lastRsyncExeFailed) {
            lastRsyncExeFailed = false;
            if (!rsyncPullFilesTaskRunning) {
                Log.i(TAG, "checkAndRestartRsyncSchedule: last rsync execution failed, so restart rsync schedule");
                restartRsyncSchedule();
            }
        } else if (rsyncNeedPullCovers) {
            rsyncNeedPullCovers = false;
            if (!rsyncPullFilesTaskRunning || !TextUtils.isEmpty(lastSelectedDate) && !lastSelectedDate.equals(bean.getSelectedDate())) {
                Log.i(TAG, "checkAndRestartRsyncSchedule: there is a video without a cover, so restart rsync schedule");
                restartRsyncSchedule();
            }
        } else if (getCurrentDate(false).equals(bean.getSelectedDate())) {
            if (bean.getPullFilesMode() == 101 && !rsyncPullFilesTaskRunning) {
                Log.i(TAG, "checkAndRestartRsyncSchedule: try to pull lasted alarm file, so restart rsync schedule");
                restartRsyncSchedule();
            }
        }
    }

    /**
     * Setting needSendQuery to false makes checkQueryValid false for every date. The running pull
     * is aborted, the future is cancelled with interrupt, and the scheduler stops accepting new
     * tasks.
     */
    public void clear() {
        mgrIsCleared = true;
        bean.setNeedSendQuery(false);
        if (myRsync != null) {
            try {
                myRsync.cancelPull();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (rsyncFuture != null) {
            rsyncFuture.cancel(true);
        }
        rsyncScheduler.shutdown();
    }

    /**
     * A new instance is created for each pull. Keys ending in .alarm are collected for alarm
     * parsing, and any other key is forwarded to the helper as a downloaded cover.
     */
    public class RsyncResultHandleCallback implements MyRsync.RsyncCallback {
        /**
         * Grows for the life of one pull, so each debounced send covers every alarm file completed
         * so far in that run.
         */
        private final List<String> needParseAlarms = new ArrayList<>();

        @Override
        public void onComplete(String key) {
            Log.d(TAG, "RsyncResultHandleCallback: onComplete, filePath = " + key);
            if (!TextUtils.isEmpty(key)) {
                if (key.endsWith(".alarm")) {
                    if (bean.isNeedSendQuery()) {
                        // take the date directory: two levels above the alarm file in version 10
                        // (<date>/1/<file>), one level above in version 11 (<date>/<file>)
                        int dateEndSlash = rsyncVersion == 11 ? key.lastIndexOf("/")
                                : key.lastIndexOf("/", key.lastIndexOf("/") - 1);
                        int dateStartSlash = key.lastIndexOf("/", dateEndSlash - 1);
                        // Example: for key /c/D/1/v.alarm, dateEndSlash is the slash before 1 and
                        // dateStartSlash the slash before D, so date is D.
                        String date = key.substring(dateStartSlash + 1, dateEndSlash);
                        synchronized (alarmDateList) {
                            // Only alarm files for dates in alarmDateList are queued. Each queued
                            // key replaces the pending debounced send with a new one.
                            if (alarmDateList.contains(date)) {
                                needParseAlarms.add(key);
                                Runnable task = () -> {
                                    if (bean.getPullFilesMode() == 101) {
                                        sendRNAlarms(needParseAlarms);
                                    }
                                };
                                debounce(task);
                            }
                        }
                    }
                } else {
                    if (esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF) {
                        helper.triggerTFCoverCallback(key);
                    } else {
                        helper.triggerNASCoverCallback(key);
                    }
                }
            }
        }

        @Override
        public void onProgress(int filesDone, int filesTotal) {

        }

        @Override
        public void onError(String err) {
            Log.e(TAG, "RsyncResultHandleCallback: onError, error = " + err);
            // The pull run reads this flag after pullFiles returns, turns it into
            // lastRsyncExeFailed, and then clears it.
            bean.setRsyncQueryError(true);
        }

        @Override
        public void onNotFound() {

        }
    }

    /**
     * Pushes only videos newer than lastVideoUpdateTime for the given date, which
     * RsyncPullFilesTask sets to today.
     */
    public class SendUpdatedVideosToRNTask implements Runnable {
        private final String currentDate;

        public SendUpdatedVideosToRNTask(String currentDate) {
            this.currentDate = currentDate;
        }

        @Override
        public void run() {
            if (checkQueryValid(currentDate)) {
                if (TextUtils.isEmpty(lastFileIdxQueryTime)) {
                    Log.e(TAG, "SendUpdatedVideosToRNTask: lastFileIdxQueryTime is empty, so return");
                    return;
                }

                // Minutes are rounded, so 4 min 40 s counts as 5. A parse failure yields -1, which
                // is below any positive interval, so the task returns.
                int minDiff = calculateMinDiff(lastFileIdxQueryTime, getCurrentDate(true));
                if (bean.getVideoRecordMode() == ESQueryConstant.MODE_RECORD_ALL_DAY) {
                    if (minDiff < ESQueryConstant.PULL_INTERVAL_OF_RECORD_ALL_DAY) {
                        Log.e(TAG, "SendUpdatedVideosToRNTask: fileIdx query interval time is too short under all day video recoding mode, so return");
                        return;
                    }
                } else {
                    if (minDiff < ESQueryConstant.PULL_INTERVAL_OF_RECORD_EVENT) {
                        Log.e(TAG, "SendUpdatedVideosToRNTask: fileIdx query interval time is too short under event video recording mode, so return");
                        return;
                    }
                }

                CountDownLatch countDownLatch = new CountDownLatch(1);
                ModelBean model = new ModelBean();
                model.setDevId(bean.getDevId());
                model.setAuthKey(bean.getAuthKey());
                model.setSubType("syncFileIndex");
                model.setServiceName(esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF ? "LocalStorage" : "Nas");
                FileIdxBean fileIdx = new FileIdxBean();
                RequestFileIdxTask requestFileIdxTask = new RequestFileIdxTask(countDownLatch, model, fileIdx, currentDate);
                Thread requestFileIdxThread = new Thread(requestFileIdxTask);
                requestFileIdxThread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
                requestFileIdxThread.start();

                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mgrIsCleared) {
                    Log.e(TAG, "SendUpdatedVideosToRNTask: mgr is cleared, so return");
                    return;
                }

                List<ESQueryVideo> videos = new ArrayList<>();
                String fileIdxContent = fileIdx.getContent();
                if (checkQueryValid(currentDate) && !TextUtils.isEmpty(fileIdxContent)) {
                    try {
                        byte[] buf = Base64.decode(fileIdxContent, Base64.DEFAULT);
                        if (buf.length > 0) {
                            // Passing null for the full list means only changed videos are
                            // collected.
                            parseBufferFromFileIndex(null, videos, buf, currentDate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.d(TAG, "SendUpdatedVideosToRNTask: updatedVideos.size = " + videos.size());
                if (videos.size() > 0) {
                    sendRNVideos(videos, currentDate);

                    // New videos may need covers or alarms, so a pull is started unless one is
                    // already running.
                    if (!rsyncPullFilesTaskRunning) {
                        restartRsyncSchedule();
                    }
                }
            }
        }
    }

    /**
     * Runs on the scheduler thread. Its private constructor means instances come only from
     * startRsyncSchedule.
     */
    public class RsyncPullFilesTask implements Runnable {
        private volatile boolean taskIsCanceled;

        private RsyncPullFilesTask() {}

        /**
         * The flag is checked only once, after the relay and status waits. A pull already under
         * way is stopped through the shared myRsync instead, whichever task started it.
         */
        public void cancelTask() {
            Log.d(TAG, "RsyncPullFilesTask: cancelTask");
            taskIsCanceled = true;
            if (myRsync != null) {
                try {
                    myRsync.cancelPull();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "RsyncPullFilesTask: start");
            rsyncPullFilesTaskRunning = true;
            // The update check runs in parallel with this pull, and it starts even when the run
            // returns early below.
            SendUpdatedVideosToRNTask sendTask = new SendUpdatedVideosToRNTask(getCurrentDate(false));
            Thread sendThread = new Thread(sendTask);
            sendThread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            sendThread.start();

            if (TextUtils.isEmpty(rsyncPassword) || TextUtils.isEmpty(localStorePath)) {
                Log.e(TAG, "RsyncPullFilesTask: rsyncPassword or localStorePath is empty, so return");
                rsyncPullFilesTaskRunning = false;
                Log.d(TAG, "RsyncPullFilesTask: end");
                return;
            }

            // The relay server lookup and the storage status request run in parallel, and the code
            // waits for both.
            CountDownLatch relayServerLatch = new CountDownLatch(1);
            ServerBean server = new ServerBean();
            RequestRelayServerTask requestRelayServerTask = new RequestRelayServerTask(relayServerLatch, server, bean.getDevId(), bean.getDeviceAccessType());
            Thread requestRelayServerThread = new Thread(requestRelayServerTask);
            requestRelayServerThread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            requestRelayServerThread.start();

            CountDownLatch esStatusLatch = new CountDownLatch(1);
            StatusBean status = new StatusBean();
            ModelBean model = new ModelBean();
            model.setDevId(bean.getDevId());
            model.setAuthKey(bean.getAuthKey());
            model.setServiceName(esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF ? "MemoryCard" : "Nas");
            RequestESStatusTask requestESStatusTask = new RequestESStatusTask(esStatusLatch, model, status);
            Thread requestESStatusThread = new Thread(requestESStatusTask);
            requestESStatusThread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
            requestESStatusThread.start();

            try {
                relayServerLatch.await();
                esStatusLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (mgrIsCleared) {
                Log.e(TAG, "RsyncPullFilesTask: mgr is cleared, so return");
                Log.d(TAG, "RsyncPullFilesTask: end");
                rsyncPullFilesTaskRunning = false;
                return;
            }

            if (taskIsCanceled) {
                Log.e(TAG, "RsyncPullFilesTask: task is canceled, so return");
                Log.d(TAG, "RsyncPullFilesTask: end");
                rsyncPullFilesTaskRunning = false;
                return;
            }

            String relayRsyncIp = server.getIp();
            int relayRsyncPort = server.getPort();
            boolean isESStatusNormal = status.isStatusIsNormal();
            Log.d(TAG, "RsyncPullFilesTask: relayRsyncIp = " + relayRsyncIp + ", relayRsyncPort = " + relayRsyncPort + ", isESStatusNormal = " + isESStatusNormal);
            // A pull happens only with a relay address, a non-zero port and a normal storage
            // status. Otherwise the run skips straight to outcome handling.
            if (!TextUtils.isEmpty(relayRsyncIp) && relayRsyncPort != 0 && isESStatusNormal) {
                int pullFilesMode;
                String localStoreFile = esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF ? "/tf_tmp.part" : "/nas_tmp.part";
                // Time-axis mode maps to 1011 for TF and 1012 for NAS. Every other mode maps to
                // 1021 and 1022.
                if (esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF) {
                    pullFilesMode = bean.getPullFilesMode() == 101 ? 1011 : 1021;
                } else {
                    pullFilesMode = bean.getPullFilesMode() == 101 ? 1012 : 1022;
                }
                myRsync = new MyRsync();
                try {
                    myRsync.setLogLevel(MyRsync.Level.Fatal.ordinal());
                    // Only list-mode pulls are restricted to the selected date, which is also
                    // remembered for checkAndRestartRsyncSchedule.
                    if (!TextUtils.isEmpty(bean.getSelectedDate()) && (pullFilesMode == 1021 || pullFilesMode == 1022)) {
                        myRsync.setCurrentDate(bean.getSelectedDate());
                        lastSelectedDate = bean.getSelectedDate();
                    }
                    myRsync.pullFiles(relayRsyncIp,
                            relayRsyncPort,
                            "rsync",
                            rsyncPassword,
                            RsyncHelper.getModuleType(bean.getStorageType()),
                            bean.getDevId(),
                            null,
                            localStorePath,
                            localStorePath + localStoreFile,
                            pullFilesMode,
                            new RsyncResultHandleCallback());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Release and reset follow pullFiles whether it returns or throws, so myRsync is
                // non-null only around a pull and cancel calls see null otherwise.
                myRsync.release();
                myRsync = null;
            }

            boolean restart = false;
            // Outcomes are judged only while the network is up, in order: relay failure, storage
            // status failure, rsync error, and then, in mode 102, any covers the helper still
            // waits for.
            if (netStateHelper.isNetworkAvailable()) {
                if (TextUtils.isEmpty(relayRsyncIp) || relayRsyncPort == 0) {
                    Log.e(TAG, "RsyncPullFilesTask: request relay server error");
                    lastRsyncExeFailed = true;
                } else if (!isESStatusNormal) {
                    Log.e(TAG, "RsyncPullFilesTask: request external storage status error");
                    lastRsyncExeFailed = true;
                } else if (bean.isRsyncQueryError()) {
                    Log.e(TAG, "RsyncPullFilesTask: rsync error");
                    lastRsyncExeFailed = true;
                } else if (bean.getPullFilesMode() == 102) {
                    if (esQueryMode == ESQueryConstant.ES_QUERY_MODE_TF && !helper.isTFCoverCallbackMapEmpty()) {
                        Log.i(TAG, "RsyncPullFilesTask: some covers have not been downloaded, so restart rsync schedule");
                        restart = true;
                    } else if (esQueryMode == ESQueryConstant.ES_QUERY_MODE_NAS && !helper.isNASCoverCallbackMapEmpty()) {
                        Log.i(TAG, "RsyncPullFilesTask: some covers have not been downloaded, so restart rsync schedule");
                        restart = true;
                    }
                }
            } else {
                Log.e(TAG, "RsyncPullFilesTask: net error, waiting for net available");
                // Stops the periodic schedule and registers a listener that starts a new schedule
                // and unregisters itself once the network returns.
                if (rsyncFuture != null) {
                    rsyncFuture.cancel(false);
                }
                netStateHelper.register(() -> {
                    startRsyncSchedule();
                    netStateHelper.unregister();
                });
            }

            // Cleared after it has been read, so the next run starts without an error. The running
            // flag drops before a restart so the new run can set it again.
            bean.setRsyncQueryError(false);
            rsyncPullFilesTaskRunning = false;
            if (restart) {
                restartRsyncSchedule();
            }

            Log.d(TAG, "RsyncPullFilesTask: end");
        }
    }

    /**
     * Parses two yyyyMMddHHmmss strings and returns the rounded minutes from start to end, or -1
     * if either fails to parse. Example: a start ending in 100000 and an end ending in 100230
     * differ by 150000 ms, which is 2.5 minutes and rounds to 3. An end earlier than the start
     * gives a negative value.
     */
    private static int calculateMinDiff(String startDateString, String endDateString) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Date startDate, endDate;

        try {
            startDate = formatter.parse(startDateString);
            endDate = formatter.parse(endDateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }

        if (startDate != null && endDate != null) {
            long timeDiffInMillis = endDate.getTime() - startDate.getTime();
            return (int) Math.round(timeDiffInMillis / (60.0 * 1000));
        } else {
            return -1;
        }
    }
}
