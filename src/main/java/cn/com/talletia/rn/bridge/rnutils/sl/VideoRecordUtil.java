/*
 * Records the player stream to a per-device cache file and, on stop, saves a cover image and moves
 * the video into the album. startVideoRecord sets the shared nowDevId, timestamp and
 * videoCachePath, grabs a cover bitmap on a pool thread and starts the player recording.
 * stopVideoRecord relies on that state and must follow it. Any failure or cancel goes through
 * clear, which deletes the cached video and image and recycles the bitmap.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.RequiresApi;

import cn.com.talletia.rn.bridge.rnutils.sl.threadpool.base.BaseThreadPool;

import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;

import ijk.media.player.IjkMediaPlayer;

import java.io.File;

/**
 * 描述：视频录制工具类
 **/
public class VideoRecordUtil {
    private final static String TAG = "VideoRecordUtil";
    private boolean isRecording;
    private IjkMediaPlayer ijkMediaPlayer;
    private BaseThreadPool picCatchThreadPool;
    /**
     * 本地缓存路径：录制视频过程中的存储路径，录制完成后需要移至相册
     */
    private String videoCachePath;
    /**
     * Assigned on the pool thread and read at stop on the caller's thread; null at stop means no
     * capture was constructed, and the recording is then discarded.
     */
    private volatile PicCatchUtil picCatchUtil;
    private volatile Bitmap bitmap;
    /**
     * Null after start and empty at the beginning of stop; clear deletes whatever file it names.
     */
    private String imagePath;
    /**
     * 开始录制的时间：单位s
     */
    private long startVideoRecordTime;
    /**
     * 记录当前启动录制的设备id：用以校验停止录制时是否为同一设备
     */
    private String nowDevId;
    /**
     * Milliseconds at start; it names both the cache video and the saved cover, so the two share
     * one base name.
     */
    private long timestamp;

    /**
     * Invokes callback with 1 once recording has begun, or with 0 when the controller has no
     * player or its state is not 3, after clear removes files left from the last record.
     */
    public void startVideoRecord(final Context context, final IjkPlayerController ijkPlayerController, final String
            devId, Callback callback) {
        // Nulled first so a clear during this start cannot delete the cover saved by the previous
        // recording.
        imagePath = null;
        ijkMediaPlayer = ijkPlayerController.getIjkMediaPlayer();
        if (ijkMediaPlayer == null || ijkPlayerController.getPlayerState() != 3) {
            callback.invoke(0);
            clear();
            Log.e(TAG, "startVideoRecord: player is invalid, so return");
            return;
        }
        isRecording = true;
        // Must come before the worker and StartRecord, since both read the timestamp and path it
        // sets.
        updateSavePath(context, devId);
        // Reset so stop cannot pick up a capture from an earlier recording while this one's worker
        // is still pending.
        picCatchUtil = null;
        // 在独立的线程中，异步获取图片
        Runnable runnable = () -> {
            try {
                picCatchUtil = new PicCatchUtil(context, ijkPlayerController, devId, timestamp);
                setBitmap(picCatchUtil.getBitmap());
            } catch (Exception e) {
                e.printStackTrace();
                if (picCatchUtil != null) {
                    picCatchUtil.clearBitmap();
                }
            }
        };
        try {
            picCatchThreadPool = ThreadPoolUtil.getPicCatchThreadPool();
            picCatchThreadPool.execute(runnable);
        } catch (Exception e) {
            e.printStackTrace();
            // A runnable that failed to be submitted is removed so it cannot run later; recording
            // still starts, and stop then discards it because picCatchUtil stays null.
            if (picCatchThreadPool != null) {
                picCatchThreadPool.remove(runnable);
            }
        }
        // Kept in seconds, so the logged recordTime is whole seconds, e.g. start at 100 and stop
        // at 112 gives 12.
        startVideoRecordTime = System.currentTimeMillis() / 1000;
        ijkMediaPlayer.StartRecord(videoCachePath);
        callback.invoke(1);
    }

    /**
     * Returns the saved cover path, or an empty string on failure; every failure after the player
     * check also calls clear, deleting the cache video and image.
     */
    public String stopVideoRecord(final Context context, final String devId) {
        imagePath = "";
        if (ijkMediaPlayer == null) {
            return imagePath;
        }
        // Stopped before any check, so even a rejected stop ends the player's recording.
        ijkMediaPlayer.StopRecord();
        long recordEndTime = System.currentTimeMillis() / 1000;
        long recordTime = recordEndTime - startVideoRecordTime;
        Log.d(TAG, "stopVideoRecord: recordTime = " + recordTime);
        // 校验录制是否异常：
        // 1.stop record call by different devId
        if (nowDevId == null || !nowDevId.equals(devId)) {
            Log.d(TAG, "stopVideoRecord: devId is different");
            clear();
            return imagePath;
        }
        File videoCacheFile = new File(videoCachePath);
        // 2.record video length=0;
        if (videoCacheFile.length() == 0) {
            Log.d(TAG, "stopVideoRecord: videoCacheFile.length() == 0");
            clear();
            return imagePath;
        }
        if (picCatchUtil != null) {
            try {
                // 存储封面
                imagePath = picCatchUtil.savePicToPath(getBitmap(), FileUtil.getCachePath(context, devId),
                        String.valueOf(timestamp));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even when saving throws, so the capture's bitmap is freed and a later stop
                // cannot reuse this capture.
                picCatchUtil.clearBitmap();
                picCatchUtil = null;
            }
        } else {
            Log.d(TAG, "stopVideoRecord: picCatchUtil is null");
            clear();
            return imagePath;
        }
        Log.d(TAG, "stopVideoRecord: imagePath = " + imagePath);
        // An empty path means saving threw or returned nothing, and the video is discarded rather
        // than kept without a cover.
        if ("".equals(imagePath)) {
            Log.d(TAG, "stopVideoRecord: imagePath == \"\"");
            clear();
            return imagePath;
        }
        // Android 9 and below take the direct move; 10 and later take the variant annotated to
        // require that level.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            moveVideoToAlbumBeforeQ(context, devId, timestamp + ".mp4", videoCacheFile);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            moveVideoToAlbumAfterQ(context, devId, timestamp + ".mp4", videoCacheFile);
        }
        isRecording = false;
        return imagePath;
    }

    /**
     * 清空操作
     * 主动清除或因为异常导致清除
     */
    public void clear() {
        Log.d(TAG, "clear");
        File videoCacheFile = null;
        File imageFile = null;
        if (videoCachePath != null) {
            videoCacheFile = new File(videoCachePath);
        }
        if (imagePath != null) {
            imageFile = new File(imagePath);
        }
        if (videoCacheFile != null && videoCacheFile.exists()) {
            videoCacheFile.delete();
        }
        if (imageFile != null && imageFile.exists()) {
            imageFile.delete();
        }
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
        isRecording = false;
    }

    /**
     * Android 10之前将缓存文件移至相册
     */
    private void moveVideoToAlbumBeforeQ(final Context context, final String devId, final String desFileName,
                                         final File videoCacheFile) {
        Log.d(TAG, "moveVideoToAlbumBeforeQ");
        FileUtil.moveVideoToAlbumBeforeQ(context, devId, desFileName, videoCacheFile);
    }

    /**
     * 更新保存路径：录制每一个视频都需要在设备id目录下生成一个存储路径
     */
    private void updateSavePath(final Context context, final String devId) {
        timestamp = System.currentTimeMillis();
        // 以devId来区分，则stopRecord时需要先判断同一设备
        nowDevId = devId;
        String pathPrefix = FileUtil.getRecordCachePath(context, nowDevId);
        videoCachePath = pathPrefix + File.separator + timestamp + ".mp4";
        // Created empty up front; stop treats a file still at length zero as a failed record.
        FileUtil.createNewFile(videoCachePath);
        Log.d(TAG, "updateSavePath: videoCachePath = " + videoCachePath);
    }

    /**
     * Stops the player's recording if a player was ever obtained, then discards the cache video
     * and image without moving anything to the album.
     */
    public void cancelRecord() {
        if (ijkMediaPlayer != null) {
            ijkMediaPlayer.StopRecord();
        }
        clear();
        Log.d(TAG, "cancelVideoRecord: cancel recording success!");
    }

    /**
     * Android 10及之后将缓存文件移至相册
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void moveVideoToAlbumAfterQ(final Context context, final String devId, final String desFileName,
                                        final File videoCacheFile) {
        Log.d(TAG, "moveVideoToAlbumAfterQ");
        FileUtil.moveVideoToAlbumAfterQ(context, devId, desFileName, videoCacheFile);
    }

    /**
     * 视频录制是否正在进行中
     */
    public boolean isVideoRecording() {
        return isRecording;
    }

    public String getNowDevId() {
        return nowDevId;
    }

    public long getStartVideoRecordTime() {
        return startVideoRecordTime;
    }

    private Bitmap getBitmap() {
        return bitmap;
    }

    private void setBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
