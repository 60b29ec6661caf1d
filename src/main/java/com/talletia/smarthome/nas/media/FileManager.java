/*
 * Lazily created singleton that lists the direct children of a directory as plain maps.
 * getInstance uses double-checked locking on the volatile instance field so only one object is
 * built across threads. listFilesAndFolders returns one map per entry holding its name, size, id,
 * directory flag and last-modified time.
 */
package com.talletia.smarthome.nas.media;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频、图片、文件的管理类
 *
 */
public class FileManager {

    public static final String TAG = "FileManager";

    public volatile static FileManager instance;


    public static FileManager getInstance() {
        if (instance == null) {
            synchronized (FileManager.class) {
                if (instance == null) {
                    instance = new FileManager();
                }
            }
        }
        return instance;
    }



    public List<Map> listFilesAndFolders(String path) {
        File dir = new File(path);

        List<Map> files = new ArrayList<>();

        // A missing path or a plain file yields an empty list rather than null.
        if (!dir.exists() || !dir.isDirectory()) {
            return files;
        }

        File[] fileArray = dir.listFiles();

        if (fileArray == null) {
            return files;
        }

        for (File file : fileArray) {
            try {
                Map fileAndFolder = new HashMap();
                fileAndFolder.put("name", file.getName());
                // File.length is unspecified for directories, so this size only means something
                // for files.
                fileAndFolder.put("size", file.length());
                // The id is the hash of the canonical File, so two entries can collide. An
                // IOException from getCanonicalFile is caught below and just drops that entry.
                fileAndFolder.put("id", file.getCanonicalFile().hashCode());
                fileAndFolder.put("isDirectory", file.isDirectory());
                fileAndFolder.put("lastModified", file.lastModified());
                files.add(fileAndFolder);
            } catch (Exception e) {
                Log.e(TAG, "Exception : " + e.getMessage());
            }
        }


        return files;
    }
}
