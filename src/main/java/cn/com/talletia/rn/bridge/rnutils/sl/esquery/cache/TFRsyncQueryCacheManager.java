/*
 * Prunes a cached thumbnail folder and a calendar folder so they match the latest query result.
 * updateCoversCache first deletes top-level cover files in the cache folder whose absolute paths
 * match no video's image path. It then deletes date-named entries in the calendar folder whose
 * names are not in the date list. Unlike ESQueryLocalCacheManager it takes no lock and keeps no
 * state beyond its log tag.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery.cache;

import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.esquery.entity.ESQueryVideo;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TFRsyncQueryCacheManager {

    private static final String TAG = "TFRsyncQueryCacheManager";

    /**
     * Scans only the top level, not subfolders; zero-length files and names ending in index or
     * alarm are never collected, so they survive pruning.
     */
    private void addCoverIntoList(File directory, List<String> coverPaths) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                // 跳过大小为0的空缩略图
                if (f.isFile() && f.length() != 0) {
                    String coverPath = f.getAbsolutePath();
                    if (!coverPath.endsWith("index") && !coverPath.endsWith("alarm")) {
                        coverPaths.add(coverPath);
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null or empty path, a missing file, or a failed delete; true only when
     * the file existed and was removed.
     */
    private boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Deletes children depth-first, ignoring their results; the return value is only the final
     * delete, which fails if any child is left.
     */
    private boolean deleteRecursively(File directory) {
        if (!directory.exists()) {
            return false;
        }
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File f: files) {
                    deleteRecursively(f);
                }
            }
        }
        return directory.delete();
    }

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

    private void updateCoversOfCachePath(String cachePath, List<ESQueryVideo> videos) {
        Log.d(TAG, "updateCoversOfCachePath");
        if (TextUtils.isEmpty(cachePath)) {
            return;
        }
        List<String> localCoverPaths = new ArrayList<>();
        File rootDirectory = new File(cachePath);
        if (rootDirectory.isDirectory()) {
            addCoverIntoList(rootDirectory, localCoverPaths);
        }

        List<String> coverPaths = new ArrayList<>();
        // A cover is kept only when a video's image path equals its absolute path exactly; a
        // relative or differently spelled path counts as missing.
        if (videos != null && videos.size() != 0) {
            for (ESQueryVideo video : videos) {
                coverPaths.add(video.getImagePath());
            }
        } else {
            // With no videos, every collected cover is deleted here; the loop below then calls
            // deleteFile on them again and gets false, since they are gone.
            Log.d(TAG, "updateCoversOfCachePath: delete all local cache covers");
            for (String coverPath: localCoverPaths) {
                deleteFile(coverPath);
            }
        }
        for (String coverPath: localCoverPaths) {
            if (!coverPaths.contains(coverPath)) {
                deleteFile(coverPath);
            }
        }
    }

    private void updateFilesOfCalendar(String calendarPath, List<String> dates) {
        Log.d(TAG, "updateFilesOfCalendar");
        // A null date list returns early and keeps everything, whereas an empty list deletes every
        // date-named entry.
        if (calendarPath == null || dates == null) {
            return;
        }
        File rootDirectory = new File(calendarPath);
        if (rootDirectory.isDirectory()) {
            File[] dateFiles = rootDirectory.listFiles();
            if (dateFiles != null) {
                for (File dateFile: dateFiles) {
                    String filePath = dateFile.getAbsolutePath();
                    Log.d(TAG, "updateFilesOfCalendar: filePath = " + filePath);
                    String date = filePath.substring(filePath.lastIndexOf('/') + 1);
                    // Only entries named as valid dates are candidates; entries can be files or
                    // folders, since deleteRecursively handles both.
                    if (isValidDate(date)) {
                        if (!dates.contains(date)) {
                            if (deleteRecursively(dateFile)) {
                                Log.d(TAG, "updateFilesOfCalendar: " + filePath + " is deleted");
                            }
                        }
                    }
                }
            }
        }
    }

    public void delete(String filePath) {
        if (deleteFile(filePath)) {
            Log.d(TAG, "delete: the file of " + filePath + " is deleted");
        } else {
            Log.d(TAG, "delete: the file of " + filePath + " is not deleted");
        }
    }

    public void updateCoversCache(String cachePath, List<ESQueryVideo> videos, String calendarPath, List<String> dates) {
        Log.d(TAG, "updateCoversCache");
        updateCoversOfCachePath(cachePath, videos);
        updateFilesOfCalendar(calendarPath, dates);
    }
}
