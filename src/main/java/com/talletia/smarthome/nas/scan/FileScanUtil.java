/*
 * Brings "autoBackup" transfer records in line with the files on external storage. scanFilesNormal
 * starts at the storage root, and scanDirectory walks the tree recursively, skipping any path
 * containing "sd_logs". For each directory it loads the stored records for that directory's direct
 * children into a map keyed by absolute path. A file with a record has its modify time updated if
 * it changed and is removed from the map. A file without a record gets a new WAIT record if its
 * lowercased path ends with one of the configured backup suffixes. Entries still in the map
 * afterwards are deleted as missing files.
 */
package com.talletia.smarthome.nas.scan;

import android.content.Context;
import android.os.Environment;

import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.db.NasDatabaseManager;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.entity.TransferStatus;
import com.talletia.smarthome.nas.settings.NASSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileScanUtil {
    public static final String TAG = "FileScanUtil";
    public Context context;
    public static FileScanUtil instance;

    public FileScanUtil(Context context) {
        this.context = context;
    }

    /**
     * The instance is created once, with the first Context passed. Contexts passed on later calls
     * are ignored.
     */
    public static synchronized FileScanUtil getInstance(Context context) {
        if (instance == null) {
            instance = new FileScanUtil(context);
        }
        return instance;
    }

    /**
     * Size and modify time are stored as decimal strings. The time is the milliseconds value from
     * lastModified, and the same format is compared during rescans.
     */
    public final TransferData createTransferData(File file) {
        TransferData data = new TransferData();
        data.originalFileName = file.getName();
        data.originalFilePath = file.getAbsolutePath();
        data.fileSize = String.valueOf(file.length());
        data.fileType = "file";
        data.uri = "";
        data.modifyTime = String.valueOf(file.lastModified());
        data.taskType = "autoBackup";
        data.status = TransferStatus.WAIT;
        return data;
    }

    /**
     * Puts a backslash before each regex metacharacter in the path so that it matches literally.
     * For example, "a.b" becomes "a\.b".
     */
    private static String escapeRegex(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public final void scanDirectory(File directory, String username, String deviceName, String serverName) {
        Log.d(TAG, "listFilesInDirWithFilter");
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        // For directory "/sdcard/a.b" this yields "^/sdcard/a\.b/[^/]*$". That matches
        // "/sdcard/a.b/x.jpg" but not "/sdcard/a.b/sub/x.jpg", so only direct children are loaded
        // at this level.
        String regexp = "^" + escapeRegex(directory.getAbsolutePath()) +"/[^/]*$";
        Log.d(TAG, "regexp = "+regexp);
        File[] files = directory.listFiles();
        // Each recursion level queries and reconciles only its own directory's records, so a
        // subdirectory's records never appear in its parent's map.
        Map<String, TransferData> dataMap = NasDatabaseManager.getInstance().getTransferDataByRegexp("autoBackup", username, deviceName, serverName,regexp);
        for (String path : dataMap.keySet()) {
            Log.d(TAG, "original path = "+path);
        }
        if (files != null) {
            Log.d(TAG, "len = "+files.length);
            for (File file : files) {
                Log.d(TAG, "getFiles file:"+file);
                if (file.isDirectory()) {
                    Log.d(TAG, "file is directory");
                    // The test is on the whole absolute path, so any directory whose path contains
                    // "sd_logs" is skipped together with everything below it.
                    if (!file.getAbsolutePath().contains("sd_logs")) {
                        scanDirectory(file, username, deviceName, serverName);
                    }
                } else {
                    String absolutePath = file.getAbsolutePath();
                    if (dataMap.containsKey(absolutePath)) {
                        TransferData oldData = dataMap.get(absolutePath);
                        String recordedModifyTime = oldData.modifyTime;
                        String modifyTime = String.valueOf(file.lastModified());
                        // The times are compared as strings. A record is updated only when the
                        // file's current lastModified value differs from the stored one.
                        if (!modifyTime.equals(recordedModifyTime)) {
                            List<TransferData> updateTransferDatas = new ArrayList<>(1);
                            updateTransferDatas.add(oldData);
                            NasDatabaseManager.getInstance().updateStatusAndModifyTime("autoBackup", username, deviceName, serverName, updateTransferDatas, 0, modifyTime);
                        }
                        // Removing the path marks the record as still present on disk, which keeps
                        // it out of the deletion at the end of this directory.
                        dataMap.remove(absolutePath);
                    } else {
                        String fileTypesFilter = NASSettings.getInstance().getFileBackupTypes(username, deviceName, serverName);
                        // The setting is split on "|". For example ".jpg|.png" gives ".jpg" and
                        // ".png". Only the path is lowercased before matching, so "/x/IMG.JPG"
                        // matches ".jpg".
                        String[] fileTypesFilters = fileTypesFilter.split("\\|");//转义特殊符|
                        String fileName = absolutePath.toLowerCase();
                        List<TransferData> transferData = new ArrayList<>(1);
                        for (String curFilter : fileTypesFilters) {
                            // The break after the first matching suffix means a file gets at most
                            // one new record, even when several suffixes match.
                            if (fileName.endsWith(curFilter)) {
                                transferData.add(createTransferData(file));
                                NasDatabaseManager.getInstance().insertTransferData("autoBackup", username, deviceName, serverName, transferData);
                                Log.d(TAG, "add file name: "+file.getName()+", path: "+file.getAbsoluteFile());
                                break;
                            }
                        }
                    }
                }
            }

            // Anything left in the map had no regular file at its path in this listing. This step
            // runs only when listFiles returned an array.
            ArrayList<TransferData> notExistDatas = new ArrayList<>(dataMap.values());
            // 删除磁盘上已不存在的文件的记录
            NasDatabaseManager.getInstance().deleteTransferData("autoBackup", username, deviceName, serverName,notExistDatas, false);
        }
        Log.d(TAG, "listFilesInDirWithFilter end");
    }

    public void scanFilesNormal(String username, String deviceName, String serverName) {
        Log.d(TAG, "start scan");
        File workingDir = Environment.getExternalStorageDirectory();
        scanDirectory(workingDir, username, deviceName, serverName);
    }
}
