/*
 * Turns registered videos into cover images. A frame is pulled from each queued video, scaled,
 * saved under a per-cache folder, and its path is handed to a per-video callback.
 * registerCoverCallback records the CoverBean in the database and in coverMgrMap, stores the
 * callback, queues the path and starts a thread for startLoadCover, which runs at most one loading
 * pass at a time. Workers skip videos whose bean is no longer marked visible. getCoverPath finds
 * an existing cover in memory, then in the database, then as the expected file on disk.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.coverload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.PicCatchUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean.CoverBean;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.database.VideoCoverLoadDBHelper;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoCoverLoadManager {
    private static final String TAG = "VideoCoverLoadManager";
    private final VideoCoverLoadDBHelper dbHelper;
    private final int poolSize;
    /**
     * Paths waiting for a frame. Workers poll it concurrently, and registerCoverCallback adds to
     * it under the manager lock.
     */
    private final LinkedBlockingQueue<String> coverLoadQueue;
    private final ConcurrentMap<String, CoverBean> coverMgrMap;
    private final ConcurrentMap<String, CoverCallback> coverCallbackMap;
    private final PicCatchUtil picCatchUtil;
    /**
     * True while a loading pass runs. It is read and changed only inside synchronized blocks, so a
     * second pass cannot start alongside the first.
     */
    private volatile boolean startLoading;
    public interface CoverCallback {
        void onCoverExists(String path);
    }

    public VideoCoverLoadManager(Context context, int poolSize) {
        this.dbHelper = new VideoCoverLoadDBHelper(context);
        this.coverLoadQueue = new LinkedBlockingQueue<>();
        this.coverMgrMap = new ConcurrentHashMap<>();
        this.coverCallbackMap = new ConcurrentHashMap<>();
        this.picCatchUtil = new PicCatchUtil();
        this.poolSize = poolSize;
    }

    /**
     * "/sdcard/rec/clip01.mp4" yields "clip01". The file name must contain a dot; otherwise
     * substring gets -1 and throws.
     */
    private String extractLocalVideo(String videoPath) {
        // 截取文件名并去除扩展名
        String videoName = videoPath.substring(videoPath.lastIndexOf('/') + 1);
        return videoName.substring(0, videoName.lastIndexOf('.'));
    }

    private synchronized boolean getCoverVisible(String videoPath) {
        boolean isVisible = false;
        CoverBean coverBean = coverMgrMap.get(videoPath);
        if (coverBean != null) {
            isVisible = coverBean.isVisible();
        }
        return isVisible;
    }

    private synchronized String getVideoType(String videoPath) {
        String videoType = null;
        CoverBean coverBean = coverMgrMap.get(videoPath);
        if (coverBean != null) {
            videoType = coverBean.getVideoType();
        }
        return videoType;
    }

    /**
     * Only local videos get a name derived from the file. Alarm, cloud and any other type get an
     * empty name, which is passed as is to the save and lookup paths.
     */
    private synchronized String parseCoverNameFromPath(String videoType, String videoPath) {
        String coverName = "";
        switch (videoType) {
            case VideoCoverLoadConstant.TYPE_ALARM_COVER:
            case VideoCoverLoadConstant.TYPE_CLOUD_COVER:
                break;
            case VideoCoverLoadConstant.TYPE_LOCAL_COVER:
                coverName = extractLocalVideo(videoPath);
                break;
        }
        return coverName;
    }

    /**
     * Does nothing when the path has no bean in coverMgrMap, so neither memory nor the database
     * changes then.
     */
    private synchronized void setCoverPath(String videoPath, String coverPath) {
        CoverBean coverBean = coverMgrMap.get(videoPath);
        if (coverBean != null) {
            coverBean.setCoverPath(coverPath);
            // 更新数据库记录
            dbHelper.update(coverBean);
        }
    }

    /**
     * Work goes in rounds of poolSize tasks, each polling one path, and the latch makes the loop
     * wait for the whole round before checking the queue again. With poolSize 3 and five queued
     * paths, round one handles three. Round two handles two, and its third task polls null, skips,
     * and still counts down.
     */
    private void startLoadCover(Context context, String cacheId) {
        synchronized (this) {
            if (startLoading) {
                return;
            }
            startLoading = true;
        }
        ExecutorService threadPool = Executors.newFixedThreadPool(poolSize);
        Log.d(TAG, "startLoadCover: start");
        while (!coverLoadQueue.isEmpty()) {
            CountDownLatch countDownLatch = new CountDownLatch(poolSize);
            for (int i = 0; i < poolSize; i++) {
                threadPool.submit(() -> {
                    try {
                        String videoPath = coverLoadQueue.poll();
                        Log.d(TAG, "startLoadCover: videoPath = " + videoPath);
                        // poll returns null once the queue is empty, and this check skips it. Each
                        // path handled here is removed from coverMgrMap afterwards, visible or
                        // not, so a later getCoverPath falls back to the database or disk.
                        if (!TextUtils.isEmpty(videoPath)) {
                            // 判断封面是否仍处于屏幕中
                            boolean isCoverVisible = getCoverVisible(videoPath);
                            Log.d(TAG, "startLoadCover: isCoverVisible = " + isCoverVisible);
                            // Visibility is read through a synchronized getter, so a worker that
                            // polled a path during registration waits until its bean is in the
                            // map.
                            if (isCoverVisible) {
                                // 获取封面类型
                                String videoType = getVideoType(videoPath);
                                // 从视频中提取帧
                                FFmpegMediaMetadataRetriever fmmr = new FFmpegMediaMetadataRetriever();
                                Bitmap bitmap;
                                try {
                                    fmmr.mySetDataSource(videoPath);
                                    // 获取缩放后的视频帧作为封面
                                    bitmap = fmmr.getScaledFrameAtTime(-1, VideoCoverLoadConstant.COVER_WIDTH, VideoCoverLoadConstant.COVER_HEIGHT);
                                } finally {
                                    fmmr.release();
                                }
                                // If deleteCover removed the entry while the frame was decoding,
                                // the check below skips saving.
                                Log.d(TAG, "startLoadCover: bitmap = " + bitmap);
                                // 再次确认coverMgrMap中还保有该条记录
                                if (coverMgrMap.containsKey(videoPath)) {
                                    // 将缓存图片存储到对应的文件中
                                    String coverDir = FileUtil.getCoverCachePath(context, cacheId) + File.separator + videoType;
                                    String coverName = parseCoverNameFromPath(videoType, videoPath);
                                    String coverPath = picCatchUtil.savePicToPath(bitmap, coverDir, coverName);
                                    if (!TextUtils.isEmpty(coverPath)) {
                                        // 设置封面路径
                                        Log.d(TAG, "startLoadCover: coverPath = " + coverPath);
                                        setCoverPath(videoPath, coverPath);
                                        // 回调
                                        triggerCoverCallback(videoPath, coverPath);
                                    }
                                }
                            } else {
                                // 将封面回调移除
                                coverCallbackMap.remove(videoPath);
                            }
                            // 将该视频在管理器中的记录移除
                            coverMgrMap.remove(videoPath);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    } finally {
                        // Counted down in finally so a failing or empty task still releases the
                        // await below.
                        countDownLatch.countDown();
                    }
                });
            }

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        threadPool.shutdown();
        try {
            threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean pending;
        // This check and flag reset share the lock with registerCoverCallback. A path offered
        // before it is seen here and loaded by the recursive call. A path offered after it finds
        // startLoading false, so the thread that registration starts runs a new pass.
        synchronized (this) {
            startLoading = false;
            pending = !coverLoadQueue.isEmpty();
            if (!pending) {
                Log.d(TAG, "startLoadCover: end");
                // 清空剩余的待加载队列
                stopLoadCover();
            }
        }
        if (pending) {
            startLoadCover(context, cacheId);
        }
    }

    /**
     * Runs on a pool thread while holding the manager lock. The entry is removed whether or not a
     * callback was registered, so each callback fires at most once.
     */
    private synchronized void triggerCoverCallback(String videoPath, String coverPath) {
        CoverCallback coverCallback = coverCallbackMap.get(videoPath);
        if (coverCallback != null) {
            coverCallback.onCoverExists(coverPath);
        }
        // 执行完回调后，移除对应回调
        coverCallbackMap.remove(videoPath);
    }

    public synchronized void deleteCover(Context context, String cacheId, String videoType, String videoPath) {

        // Dropping the entries first means a worker that has not yet reached its containsKey check
        // skips saving a cover for this video.
        coverMgrMap.remove(videoPath);
        coverCallbackMap.remove(videoPath);

        // 获取封面路径
        String coverPath = getCoverPath(context, cacheId, videoType, videoPath);
        if (!TextUtils.isEmpty(coverPath)) {
            if (new File(coverPath).delete()) {
                Log.d(TAG, "deleteCover: coverPath = " + coverPath + " is deleted");
            }
        }
    }

    /**
     * For a local video "/sdcard/rec/clip01.mp4" with no path in memory or the database, the last
     * step checks the cover cache folder's local/clip01.jpg and returns it if the file exists.
     */
    public synchronized String getCoverPath(Context context, String cacheId, String videoType, String videoPath) {
        // 默认封面路径为空
        String coverPath = "";
        // 尝试从coverMgrMap中获取封面
        CoverBean coverBean = coverMgrMap.get(videoPath);
        if (coverBean != null) {
            coverPath = coverBean.getCoverPath();
        }

        if (TextUtils.isEmpty(coverPath)) {
            // 尝试从数据库中获取封面路径
            coverPath = dbHelper.queryCoverPath(videoPath);
        }

        if (TextUtils.isEmpty(coverPath)) {
            String coverDir = FileUtil.getCoverCachePath(context, cacheId) + File.separator + videoType;
            String coverName = parseCoverNameFromPath(videoType, videoPath);
            // covers are saved as <name>.jpg (PicCatchUtil.savePicToPath)
            String cachedCoverPath = coverDir + File.separator + coverName + ".jpg";
            // A file found here is recorded through setCoverPath, which writes to the database
            // only while the video's bean is still in coverMgrMap.
            if (new File(cachedCoverPath).exists()) {
                // 更新数据库记录
                setCoverPath(videoPath, cachedCoverPath);
                // 直接返回该封面路径
                coverPath = cachedCoverPath;
            }
        }
        return coverPath;
    }

    public synchronized void registerCoverCallback(Context context,
                                                   String cacheId,
                                                   CoverBean coverBean,
                                                   CoverCallback coverCallback) {
        // 将该视频放入待加载队列
        String videoPath = coverBean.getVideoPath();
        Log.d(TAG, "registerCoverCallback: videoPath = " + videoPath);
        // The database row is written before queueing. Both maps are keyed by video path, so
        // registering the same path again replaces the earlier bean and callback.
        dbHelper.insert(coverBean);
        coverLoadQueue.offer(videoPath);
        // 封面信息放入管理器中
        coverMgrMap.put(videoPath, coverBean);
        // 将封面回调放入管理器中
        coverCallbackMap.put(videoPath, coverCallback);

        // 开启线程加载封面
        Thread thread = new Thread(() -> {
            startLoadCover(context, cacheId);
        });
        thread.setUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // Each registration starts a thread. If a pass is already running, its startLoadCover
        // returns at once and the running pass picks up the queued path.
        thread.start();
    }

    /**
     * Only clears pending paths. Tasks already running and the map entries of cleared paths are
     * left as they are.
     */
    public synchronized void stopLoadCover() {
        Log.d(TAG, "stopLoadCover");
        // 清空待加载队列
        if (!coverLoadQueue.isEmpty()) {
            coverLoadQueue.clear();
        }
    }
}
