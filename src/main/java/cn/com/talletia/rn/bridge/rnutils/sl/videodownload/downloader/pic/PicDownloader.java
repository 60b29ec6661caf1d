/*
 * Downloads one video's thumbnail picture on a new background thread, then saves it as a JPEG at
 * quality 100 to the bean's download path. Glide loads the URL directly when the encrypt mode is
 * 0; any other mode goes through a Picture built from the URL, the mode and the byte session key
 * that VideoHelper derives. A file already at the path counts as done, and the bean is marked
 * downloaded through the helper. On every failure after the placeholder file is created, that file
 * is deleted so a later call tries again.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.downloader.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.VideoDownloadHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.tencent.mars.xlog.Log;
import com.welvitor.homecare.entity.glideForEncryptPicture.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PicDownloader {
    private static final String TAG = "PicDownloader";
    private final Context context;
    private final VideoDownloadHelper helper;

    public PicDownloader(Context context, VideoDownloadHelper helper) {
        this.context = context;
        this.helper = helper;
    }

    public void download(VideoBean video) {
        Runnable runnable = () -> {
            Log.d(TAG, "download: start");
            int encryptMode = video.getPicEncryptMode();
            String sessionKey = video.getPicSessionKey();
            Log.d(TAG, "encryptMode = " + encryptMode
                    + ", sessionKey = " + (TextUtils.isEmpty(sessionKey) ? "empty" : "***"));

            String picUrl = video.getPicUrl();
            String picPath = video.getPicDownloadPath();
            if (TextUtils.isEmpty(picUrl) || TextUtils.isEmpty(picPath)) {
                Log.e(TAG, "picUrl or picPath is empty, so return");
                Log.d(TAG, "download: end");
                return;
            }

            File picFile = new File(picPath);
            // The file doubles as the completion marker, so the failure paths below have to delete
            // this placeholder, or the next call would report the picture as downloaded.
            if (!picFile.exists()) {
                FileUtil.createNewFile(picFile);
            } else {
                video.setPicIsDownloaded(true);
                helper.updateDownloadState(context, video, true);
                Log.d(TAG, "pic has been downloaded, picPath = " + picPath);
                Log.d(TAG, "download: end");
                return;
            }

            Bitmap bitmap = null;
            if (encryptMode == 0) {
                try {
                    // get() blocks until Glide finishes, which is why the whole body runs on its
                    // own thread. SIZE_ORIGINAL keeps the full resolution, and any exception
                    // leaves bitmap null for the check below.
                    bitmap = Glide.with(context)
                            .asBitmap()
                            .load(picUrl)
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                byte[] sessionKeyBuffer = VideoHelper.getBytesSessionKey(video.getDevId(),
                        video.getEthMac(), sessionKey);
                // With no usable key the encrypted picture can't be requested, so the empty
                // placeholder is removed before returning.
                if (sessionKeyBuffer == null) {
                    Log.e(TAG, "nowSessionKey is null, so return");
                    picFile.delete();
                    Log.d(TAG, "download: end");
                    return;
                }

                try {
                    Picture picture = new Picture(picUrl, encryptMode, sessionKeyBuffer);
                    bitmap = Glide.with(context)
                            .asBitmap()
                            .load(picture)
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bitmap == null) {
                Log.d(TAG, "bitmap is null, so exit the thread");
                picFile.delete();
                Log.d(TAG, "download: end");
                return;
            }

            // A false return from compress is turned into an IOException so it reaches the same
            // catch that deletes the partly written file. The downloaded state is set only after
            // compress and flush succeed.
            try (FileOutputStream fos = new FileOutputStream(picFile)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                        fos)) {
                    throw new IOException("bitmap compress returned false");
                }
                fos.flush();
                video.setPicIsDownloaded(true);
                helper.updateDownloadState(context, video, true);
                Log.d(TAG, "pic is downloaded, picPath = " + picPath);
                Log.d(TAG, "download: end");
            } catch (Exception e) {
                e.printStackTrace();
                picFile.delete();
            }
        };

        Thread t = new Thread(runnable);
        // Anything not caught inside the runnable is only printed, and the caller is never told.
        t.setUncaughtExceptionHandler((t1, e) -> e.printStackTrace());
        t.start();
    }
}
