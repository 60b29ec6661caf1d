/*
 * Copies bundled package zips from the app assets into per-package folders on a background thread,
 * then tells an optional callback on the main thread. Names and versions are parallel
 * comma-separated lists matched by index. An MMKV flag makes the first run wipe the first
 * package's folder. A package is extracted when its folder is missing or its bundled version is
 * higher than the installed one. Errors are logged per package, the loop goes on, and the result
 * is always true.
 */
package com.talletia.smarthome.ui;

import android.os.AsyncTask;
import android.util.Log;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.app.base.ui.BaseApp;
import cn.com.talletia.commons.FilesKt;
import cn.com.talletia.framework.data.logger.ZLogger;
import cn.com.talletia.framework.data.utils.LocalRNPackagesKt;
import cn.com.talletia.framework.data.utils.ZipsKt;

import java.io.File;
import java.io.InputStream;

public class AsyncLoadRNTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = "AsyncLoadRNTask";

    public String[] rnPackageNames;

    public String[] rnPackageVersions;

    public LoadRNCallBack callBack;

    @Override
    public Boolean doInBackground(Void... voids) {
        // Index i of both arrays must describe the same package, so both lists need the same
        // count.
        String prop = "A00033";
        rnPackageNames = prop.split(",");
        rnPackageVersions = "100205".split(",");

        if (rnPackageNames == null || rnPackageNames.length == 0) {
            return true;
        }

        // The flag defaults to true and is cleared before the wipe, so the wipe is tried once and
        // a failed delete is not retried.
        boolean isFirstLoad = MmkvUtils.INSTANCE.getBoolean("isFirstLoad", true, "", null);
        if (isFirstLoad){
            MmkvUtils.INSTANCE.put("isFirstLoad",false,"", null);
            // Only the first package is cleared; with its folder gone, the loop below extracts it
            // again.
            File file = LocalRNPackagesKt.getRNPackageFolder(rnPackageNames[0]);
            try{
                if (file.exists()){
                    Log.i(TAG,"isFirstLoad clear now");
                    FilesKt.delDir(file.getAbsolutePath());
                }
            }catch (Exception e){
                e.printStackTrace();
                ZLogger.INSTANCE.d(TAG,"Exception delete", null);
            }
        }
        for (int i = 0; i < rnPackageNames.length; i++) {
            File file = LocalRNPackagesKt.getRNPackageFolder(rnPackageNames[i]);

            InputStream inputStream = null;
            try {
                boolean loadZip;
                if (!file.exists()) {
                    file.mkdirs();
                    loadZip = true;
                } else {
                    int localVersion = LocalRNPackagesKt.getRNPackageVersion(rnPackageNames[i]);
                    // A bundled "5" over an installed 4 reinstalls; equal or lower keeps the
                    // files. A non-numeric version throws, and the catch skips that package.
                    loadZip = Integer.parseInt(rnPackageVersions[i]) > localVersion;

                    if (loadZip) {
                        // The old folder is emptied first so files from the previous version are
                        // not mixed with the new ones.
                        FilesKt.delDir(file.getAbsolutePath());
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    }
                }

                if (loadZip) {
                    inputStream = BaseApp.Companion.getInstance().getAssets().open(rnPackageNames[i] + ".zip");

                    // For package X at version 2 the copy is "X_V2.zip" inside the package folder,
                    // and it is unzipped into that same folder.
                    File targetZipFile = new File(file, File.separator + rnPackageNames[i] + "_V" + rnPackageVersions[i] + ".zip");
                    FilesKt.writeBytesToFile(inputStream, targetZipFile);
                    ZipsKt.unZipFile(targetZipFile, file);

                    // Skipped if extraction threw, which leaves the zip in the folder.
                    targetZipFile.delete();

                }
            } catch (Exception e) {
                e.printStackTrace();
                ZLogger.INSTANCE.d(TAG, "Exception", null);
            } finally {
                // Closes the asset stream whether or not the copy succeeded.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ZLogger.INSTANCE.d(TAG, "Exception2", null);
                }
            }
        }

        ZLogger.INSTANCE.d(TAG, "doInBackground finish:", null);

        // True even after per-package failures, so the callback cannot tell them apart.
        return true;
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Runs on the main thread; with no callback set, completion goes unreported.
        if (callBack != null) {
            callBack.onLoadFinish();
        }
    }

    public void setCallBack(LoadRNCallBack callBack) {
        this.callBack = callBack;
    }




    public interface LoadRNCallBack{
        /**
         * 加载完成的回调方法
         */
        void onLoadFinish();
    }
}
