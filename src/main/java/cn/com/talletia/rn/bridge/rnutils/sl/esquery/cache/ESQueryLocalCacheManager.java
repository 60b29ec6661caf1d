/*
 * Deletes cached query files on local storage, running each file operation under a caller-supplied
 * ReentrantLock that other code can share. deleteLocalFile removes one path, and deleteLocalFiles
 * expands a comma-separated list into each entry's video, cover and alarm files.
 * maintainLocalCache prunes date-named folders missing from a given list, once per instance. The
 * type argument only picks the log tag. Errors in the locked sections are printed and swallowed,
 * and finally always unlocks.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery.cache;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ESQueryLocalCacheManager {

    /**
     * Held by each public method while it touches files.
     */
    private final ReentrantLock fileLock;
    /**
     * Set once by the first maintainLocalCache call and never cleared.
     */
    private volatile boolean localCacheIsMaintained;
    private final String TAG;

    /**
     * <pre>
     *     type为0时表示TF卡，其他值表示NAS
     * </pre>
     */
    public ESQueryLocalCacheManager(int type, ReentrantLock fileLock) {
        TAG = type == 0 ? "TFCardQueryLocalCacheManager" : "NASQueryLocalCacheManager";
        this.fileLock = fileLock;
    }

    /**
     * Removes children depth-first before the folder itself, because File.delete fails on a
     * non-empty directory; delete results are ignored.
     */
    private void deleteDirectory(File directory) {
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteDirectory(f);
                    } else {
                        f.delete();
                    }
                }
            }
            directory.delete();
            Log.d(TAG, "deleteDirectory: " + directory.getAbsolutePath() + " is deleted");
        }
    }

    /**
     * Strict yyyyMMdd check with lenient parsing off, so impossible days fail. parse(String) does
     * not need to consume the whole text, so trailing characters after a valid date are accepted.
     */
    private boolean isValidDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(date);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    public void deleteLocalFile(String filePath) {

        fileLock.lock();

        Log.d(TAG, "deleteLocalFile");
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileLock.unlock();
        }
    }

    public void deleteLocalFiles(String filePaths, String localRsyncDataDirectory) {

        fileLock.lock();
        Log.d(TAG, "deleteLocalFiles");
        try {
            String[] paths = filePaths.split(",");
            for (String filePath : paths) {
                String videoPath;
                String coverPath;
                String alarmPath;
                // Example: with data directory /data, entry abc/d/e.mp4 keeps the text from its
                // first slash, giving video /data/d/e.mp4, cover /data/d/e and alarm
                // /data/d/e.alarm.
                if (filePath.endsWith(".mp4")) {
                    // An .mp4 entry with no slash has no path part to graft onto the data
                    // directory, so it is skipped.
                    if (filePath.indexOf("/") < 0) {
                        continue;
                    }
                    videoPath = localRsyncDataDirectory + filePath.substring(filePath.indexOf("/"));
                    coverPath = videoPath.substring(0, videoPath.lastIndexOf("."));
                    alarmPath = coverPath + ".alarm";
                } else if (filePath.endsWith(".alarm")) {
                    coverPath = filePath.substring(0, filePath.lastIndexOf("."));
                    alarmPath = filePath;
                    videoPath = coverPath + ".mp4";
                } else {
                    alarmPath = filePath + ".alarm";
                    coverPath = filePath;
                    videoPath = filePath + ".mp4";
                }
                Log.d(TAG, "deleteLocalFiles: videoPath = " + videoPath);
                Log.d(TAG, "deleteLocalFiles: coverPath = " + coverPath);
                Log.d(TAG, "deleteLocalFiles: alarmPath = " + alarmPath);
                // A per-entry try means one failing delete does not stop the remaining entries.
                try {
                    File videoFile = new File(videoPath);
                    if (videoFile.exists()) {
                        videoFile.delete();
                    }
                    File coverFile = new File(coverPath);
                    if (coverFile.exists()) {
                        coverFile.delete();
                    }
                    File alarmFile = new File(alarmPath);
                    if (alarmFile.exists()) {
                        alarmFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * <pre>
     * 遍历缓存目录下以日期命名的文件夹，如果文件夹的日期不在给定的日期列表中，则删除该文件夹。
     * 仅在第一次调用时执行。
     * </pre>
     */
    public void maintainLocalCache(List<String> dates, String localCacheDirectory) {

        if (localCacheIsMaintained) {
            return;
        }
        // The flag is set before the work, and stays set even if the folder is missing or an error
        // occurs, so later calls never retry.
        localCacheIsMaintained = true;

        fileLock.lock();
        Log.d(TAG, "maintainLocalCache");
        try {
            File rootDirectory = new File(localCacheDirectory);
            if (rootDirectory.exists() && rootDirectory.isDirectory()) {
                File[] files = rootDirectory.listFiles(File::isDirectory);
                if (files != null) {
                    for (File file : files) {
                        String fileIndexPath = file.getAbsolutePath();
                        // Takes the last path segment as the folder name; folders not named as
                        // strict yyyyMMdd dates, such as thumbs, are left alone.
                        String date = fileIndexPath.substring(fileIndexPath.lastIndexOf('/') + 1);
                        if (!isValidDate(date)) {
                            continue;
                        }
                        Log.d(TAG, "maintainLocalCache: fileIndexPath = " + fileIndexPath);
                        if (!dates.contains(date)) {
                            Log.i(TAG, "maintainLocalCache: delete fileIndexPath = " + fileIndexPath);
                            deleteDirectory(file);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            fileLock.unlock();
        }
    }
}
