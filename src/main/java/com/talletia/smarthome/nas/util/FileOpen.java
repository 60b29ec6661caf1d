package com.talletia.smarthome.nas.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import cn.com.talletia.app.base.ui.BaseApp;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class FileOpen {
    public static final String TAG = "FileOpen";

    /** 默认 mime-type */
    private static final String DEFAULT_MIME_TYPE = "*/*";


    public static String getMimeType(File file) {
        String mime = DEFAULT_MIME_TYPE;
        String url = file.getName();
        // The extension keeps its dot and is lowercased, so "Report.PDF" looks up ".pdf"; index >
        // 0 sends ".nomedia" and names with no dot to the default.
        int index = url.lastIndexOf(".");
        if (index > 0) {
            String end = url.substring(index, url.length()).toLowerCase(Locale.getDefault());
            HashMap<String, String> mimeMap = MyMimeMap.getMimeMap();
            if (!TextUtils.isEmpty(end) && mimeMap.keySet().contains(end)) {
                mime = mimeMap.get(end);
            }
        }
        return mime;
    }

    /**
     * Android 7.0 及以上临时放开 file:// URI 限制以打开文件
     */
    public static void openFile(File filePath) {
        Context context = BaseApp.Companion.getInstance();
        Log.d(TAG, "openFile filePath = " + filePath.getAbsolutePath());
        boolean isNeedUnlockFileUriExposure = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        StrictMode.VmPolicy oldPolicy = null;
        try {
            if (isNeedUnlockFileUriExposure) {
                oldPolicy = StrictMode.getVmPolicy();
                StrictMode.VmPolicy.Builder newBuilder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(newBuilder.build());
            }
            Uri uri  = Uri.fromFile(filePath);
            String type = getMimeType(filePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Needed because the context is the application, not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, type);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "FileOpen can not open this file");
        } finally {
            if (isNeedUnlockFileUriExposure) {
                // Runs even if startActivity threw, putting back the policy captured first in the
                // try.
                StrictMode.setVmPolicy(oldPolicy);
            }
        }
    }
}
