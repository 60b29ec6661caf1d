/*
 * Loads a device picture into an ImageView. showImage builds the URL from ipAddress, devType and
 * devId, and shows a copy cached under cacheDir when it decodes. Otherwise it downloads the image
 * through Glide on an AsyncTask, copies Glide's cached file into cacheDir and displays it. The
 * cache file name devType_devId.png matches the last segment of the URL, which ties devInfo and
 * showImage together. Constructors only store fields; ipAddress and devType can be set later with
 * the two setters and must be non-null before devInfo runs.
 */
package com.welvitor.homecare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

/**
 * glide 图片加载
 */
public class RouterGlideUrl {

    public Context context;
    public String devId;
    public String imagePath = "/img/";
    public String extension = ".png";
    public String scheme = "https://";
    public String cacheDir;//缓存路径
    public String fileName;
    public String url;
    public String ipAddress;
    public ImageView imageView;
    public String devType;
    public int placeholderRes;//占位图，不大于 0 时不设置

    /**
     * Leaves ipAddress and devType null, so setmIpAddress and setmDevType must be called before
     * showImage.
     */
    public RouterGlideUrl(Context context, int placeholderRes, String devId, String cacheDir, ImageView imageView) {
        this(context, placeholderRes, devId, null, null, cacheDir, imageView);
    }

    public RouterGlideUrl(Context context, String devId, String ipAddress, String devType, String cacheDir, ImageView imageView) {
        // Passes -1, so showImage sets no placeholder before the download.
        this(context, -1, devId, ipAddress, devType, cacheDir, imageView);
    }

    public RouterGlideUrl(Context context, int placeholderRes, String devId, String ipAddress, String devType, String cacheDir, ImageView imageView) {
        this.context = context;
        this.devId = devId;
        this.ipAddress = ipAddress;
        this.imageView = imageView;
        this.devType = devType;
        this.cacheDir = cacheDir;
        this.placeholderRes = placeholderRes;
    }

    /**
     * 清除图片磁盘缓存
     */
    public void clearImageDiskCache(final Context context) {
        try {
            // Glide requires clearDiskCache to run off the main thread, so on the main thread the
            // work moves to a new thread; on any other thread it runs inline.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Thread() {
                    @Override
                    public void run() {
                        Glide.get(context).clearDiskCache();
                    }
                }).start();
            } else {
                Glide.get(context).clearDiskCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除图片内存缓存
     */
    public void clearImageMemoryCache(Context context) {
        try {
            // Glide's clearMemory must run on the main thread; called from any other thread, this
            // method does nothing.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Glide.get(context).clearMemory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setmDevType(String devType) {
        this.devType = devType;
    }

    public void setmIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * 拼接设备图片的网络地址
     */
    public String devInfo() {
        StringBuilder sb = new StringBuilder();
        if (ipAddress.startsWith("https://")) {
            ipAddress = ipAddress.substring(8, ipAddress.length());
        }

        if (ipAddress.endsWith("/")) {
            ipAddress = ipAddress.substring(0, ipAddress.length() - 1);
        }
        sb.append(scheme).append(ipAddress).append(imagePath)
                .append(devType).append("_").append(devId).append(extension);
        url = sb.toString();
        Log.d("RouterGlideUrl", "mUrl:" + url);
        return url;
    }

    public String devInfoOverSea() {
        StringBuilder sb = new StringBuilder();
        if (ipAddress.startsWith("https://")) {
            ipAddress = ipAddress.substring(8, ipAddress.length());
        }

        if (ipAddress.endsWith("/")) {
            ipAddress = ipAddress.substring(0, ipAddress.length() - 1);
        }
        sb.append(scheme).append(ipAddress)
                .append(devType).append("_").append(devId).append(extension);
        url = sb.toString();
        Log.d("RouterGlideUrl", "devInfoOverSea mUrl:" + url);
        return url;
    }

    /**
     * 复制文件
     */
    public final void copyFile(File fromFile, File toFile) {
        InputStream fosfrom = null;
        OutputStream fosto = null;
        try {
            fosfrom = new FileInputStream(fromFile);
            fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            fosto.flush();

        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the partly written target is deleted, so a later exists check does not
            // take it for a cached image.
            toFile.delete();
        } finally {
            if (fosfrom != null) {
                try {
                    fosfrom.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fosto != null) {
                try {
                    fosto.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * first judge whether exists in cacheDir
     * if not exist local, load image from network
     */
    public void showImage() {
        // devInfo also normalizes ipAddress in place, and fileName must match the URL's final
        // segment so that each device maps to one cache file.
        url = devInfo();
        fileName = devType + "_" + devId + extension;

        File file = new File(cacheDir + File.separator + fileName);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // The file is fully decoded only to check that it is a readable image; a null bitmap
            // means the cached file cannot be decoded.
            Bitmap bitmap = BitmapFactory.decodeFile(cacheDir + File.separator + fileName, options);
            if (bitmap == null) {
                try {
                    // A bad cached file is deleted and both Glide caches are cleared, then the
                    // method returns without showing anything; the next call downloads the image
                    // again.
                    boolean ret = file.delete();
                    Log.e("RouterGlideUrl", "delete ret:" + ret);
                    clearImageDiskCache(context);
                    clearImageMemoryCache(context);
                    return;
                } catch (Exception e) {
                    Log.e("RouterGlideUrl", "e.toString:" + e.toString());
                }
            }
        }

        if (!file.exists()) {
            Log.d("RouterGlideUrl", "!file.exists():" + url);
            if (placeholderRes > 0) {
                imageView.setImageResource(placeholderRes);
            }
            new AsyncTask() {
                private String savedPath;

                @Override
                protected Object doInBackground(Object[] params) {

                    // downloadOnly with SIZE_ORIGINAL fetches the raw file into Glide's disk
                    // cache, and future.get blocks this background thread until the download
                    // finishes or fails.
                    FutureTarget<File> future =
                            Glide.with(context.getApplicationContext())
                                    .load(url)
                                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                    try {
                        File cacheFile = future.get();
                        Log.i("glidePath", cacheFile.getAbsolutePath());

                        File cacheDirFile = new File(cacheDir);
                        if (!cacheDirFile.exists()) {
                            cacheDirFile.mkdirs();
                        }
                        File cachedFile = new File(cacheDirFile, fileName);
                        if (!cachedFile.exists()) {
                            cachedFile.createNewFile();
                        }
                        // savedPath is set only after the copy, and copyFile deletes the target
                        // when the copy fails. It stays null when the download, file creation or
                        // copy fails.
                        // The Glide cache file is copied into cacheDir so the next showImage finds
                        // it locally.
                        copyFile(cacheFile, cachedFile);
                        if (cachedFile.exists()) {
                            savedPath = cachedFile.getAbsolutePath();
                            Log.i("glidePath", savedPath);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return savedPath;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // savedPath is read from the task's field, which holds the same value
                    // doInBackground returned; when it is empty, Glide is given a null model
                    // together with the placeholder.
                    if (!TextUtils.isEmpty(savedPath)) {
                        Glide.with(context.getApplicationContext()).load(savedPath).into(imageView);
                    } else {
                        Glide.with(context.getApplicationContext()).load(savedPath).placeholder(placeholderRes).into(imageView);
                    }
                }
            }.execute();
        } else {
            // A cached file that decoded successfully is handed to Glide directly, with no network
            // request.
            Glide.with(context.getApplicationContext()).load(file).into(imageView);
        }
    }
}
