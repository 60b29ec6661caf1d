/*
 * Downloads the current item's NAS file over Samba on each transferItem call and reports the
 * result through onTransferItemFinish. It uses the queue, account ID and callback handed to
 * NASBaseTask.
 */
package com.talletia.smarthome.nas.task;

import android.text.TextUtils;

import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.entity.FailReason;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.samba.SambaManager;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadTask extends NASBaseTask {
    public static final String NAS_DIR = "NAS";

    public DownloadTask(String nasAccountId, TaskCallback callback) {
        super(nasAccountId, callback);
    }

    public DownloadTask(ConcurrentLinkedQueue<TransferData> transferQueue, String nasAccountId,
                        TaskCallback callback) {
        super(transferQueue, nasAccountId, callback);
    }

    @Override
    public void transferItem() {
        super.transferItem();
        // An item with no NAS path or file name fails at once with NAS_FILE_PATH_OR_NAME_NULL, and
        // no download is attempted.
        if (TextUtils.isEmpty(currentData.nasFilePath) || TextUtils.isEmpty(currentData.nasfileName)) {
            Log.e(TAG, "transferItem fileException:" + currentData);
            onTransferItemFinish(false, FailReason.NAS_FILE_PATH_OR_NAME_NULL);
            return;
        }
        // For account "a1", path "/photos" and name "x.jpg", accessPath is "/NAS/a1/" and
        // srcFilePath is "/photos/x.jpg". The saved name prefers originalFileName when one is set.
        String accessPath = File.separator + NAS_DIR + File.separator + nasAccountId + File.separator;
        String srcFilePath = currentData.nasFilePath + File.separator + currentData.nasfileName;
        String fileName = TextUtils.isEmpty(currentData.originalFileName) ?
                currentData.nasfileName : currentData.originalFileName;
        String mmkvName = getMmkvFileName();
        int ret = SambaManager.getInstance().downloadFileSmb(currentData, srcFilePath,
                accessPath, fileName, mmkvName, this);
        // A return of 0 counts as success, and the raw code is passed on as the reason either way.
        onTransferItemFinish(ret == 0, ret);
    }
}
