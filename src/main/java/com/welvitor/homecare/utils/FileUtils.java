/*
 * Static file helpers for copying single files and whole directory trees, picking the file with
 * the greatest name in a directory, checking a path through the shared CommandConstants map, and
 * copying an image into the camera folder of external storage. copy recurses into itself for
 * subdirectories and calls copyFile for each plain file, while saveToGallery is built on copyfile,
 * which refuses to overwrite unless asked. Every copy streams through a 1024-byte buffer, and
 * copyFile and copyfile catch their I/O exceptions and report failure through return values.
 */
package com.welvitor.homecare.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.talletia.app.base.ui.BaseApp;

import com.homecare.libhomecare.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import lib.zte.homecare.utils.CommandConstants;

public class FileUtils {

    /** 拷贝文件夹(可以递归) */
    public static int copy(String fromFile, String toFile)
    {

        // Child paths are built by string concatenation, so toFile must end with a separator:
        // copy("/a/", "/b/") sends file /a/x to /b/x, while a target of "/b" would produce /bx.
        File root = new File(fromFile);
        if (!root.exists())
        {
            // -1 is returned only when the source is missing or cannot be listed; results of nested copy and copyFile
            // calls are not checked, so 0 does not mean every file was copied.
            return -1;
        }

        File[] currentFiles;
        currentFiles = root.listFiles();
        if (currentFiles == null)
        {
            return -1;
        }

        File targetDir = new File(toFile);
        // 创建目录
        if (!targetDir.exists())
        {
            // The result of mkdirs is not checked; if the directory cannot be created, each
            // copyFile below fails on its own and its -1 is not seen by the caller.
            targetDir.mkdirs();
        }
        // 遍历要复制该目录下的全部文件
        for (int i = 0; i < currentFiles.length; i++)
        {
            if (currentFiles[i].isDirectory())
            // 如果当前项为子目录 进行递归
            {
                // A trailing slash is appended to both paths so the recursive call can keep
                // concatenating child names.
                copy(currentFiles[i].getPath() + "/",
                        toFile + currentFiles[i].getName() + "/");

            }
            else
            // 如果当前项为文件则进行文件拷贝
            {
                copyFile(currentFiles[i].getPath(), toFile
                        + currentFiles[i].getName());
            }
        }
        return 0;
    }

    /** 文件拷贝 */
    public static int copyFile(String fromFile, String toFile)
    {
        InputStream fosfrom = null;
        OutputStream fosto = null;
        // Returns 0 only when the whole input reached end of file; any exception while opening,
        // reading or writing yields -1, and the output file may already exist partially written.
        int res = -1;
        try
        {
            fosfrom = new FileInputStream(fromFile);
            fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0)
            {
                fosto.write(bt, 0, c);
            }
            res = 0;

        }
        catch (Exception ex)
        {
            res = -1;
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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    public static boolean copyfile(File fromFile, File toFile, Boolean rewrite) {
        if (!fromFile.exists())
            return (false);
        if (!fromFile.isFile())
            return (false);
        if (!fromFile.canRead())
            return (false);
        // The target's parent directory must already exist; unlike copy, this method creates no
        // directories.
        if (!toFile.getParentFile().exists())
            return (false);
        // With rewrite false, an existing target counts as success and is left untouched, so true
        // does not always mean bytes were copied.
        if (toFile.exists()) {
            if (rewrite) {
                toFile.delete();
            } else {
                return true;
            }
        }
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

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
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
        return true;
    }

    /**
     * Picks the file whose name sorts last case-insensitively, not the most recently modified one.
     * Directories are skipped, and files whose absolute path contains excludeName are dropped.
     * Returns null when the directory cannot be listed or no file remains.
     */
    public static File getLatestFile(String dir, String excludeName) {
        File dirFile = new File(dir);
        File[] files = dirFile.listFiles();
        if (files != null && files.length > 0) {
            ArrayList candidates = new ArrayList();
            for (File file : files) {
                if (file.isFile()) {
                    if (TextUtils.isEmpty(excludeName)) {
                        candidates.add(file);
                    } else if (!file.getAbsolutePath().contains(excludeName)) {
                        candidates.add(file);
                    }
                }
            }
            if (candidates.size() <= 0) {
                return null;
            }
            // Descending name order: for img_10.png and img_2.png the comparison sees '2' above
            // '1', so img_2.png is returned.
            Collections.sort(candidates, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o2.getName().compareToIgnoreCase(o1.getName());
                }
            });
            return (File) candidates.get(0);
        } else {
            return null;
        }
    }

    public static boolean isFileExists(String filePath) {
        // The path is first stored under itself in the shared CommandConstants map and then read
        // back, so the lookup uses whatever value the map holds for that key after putkey. A file
        // counts only when it exists and is longer than 32 bytes.
        CommandConstants.putkey(filePath, filePath);
        String downloadfilepath = (String) CommandConstants.getMap().get(filePath);
        if (downloadfilepath != null) {
            File file = new File(downloadfilepath);

            if (file.exists() && file.length() > 32)
                return true;
        }
        return false;
    }

    public static boolean saveToGallery(Context context, String imgPath) {
        try {

            //保存图片到系统图库的目录
            String fileProgram =
                    Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                            "DCIM" + File.separator + "Camera" + File.separator;
            //判断目标文件夹是否存在,不存在,创建
            File dirFile_DCIM = new File(fileProgram);
            if (!dirFile_DCIM.exists()) {
                dirFile_DCIM.mkdirs();
            }
            //保存图片到
            File oldFile = new File(imgPath);
            // The copy keeps the source file name; because rewrite is false, an existing file with
            // that name in DCIM/Camera is kept and still reported as a successful save.
            File newFile = new File(fileProgram + oldFile.getName());
            boolean result = copyfile(oldFile, newFile, false);
            if (result) {
                Toast.makeText(BaseApp.Companion.getInstance(), R.string.phome_save_succ, Toast.LENGTH_SHORT).show();
                // 显示在图库
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(newFile);
                intent.setData(uri);
                context.sendBroadcast(intent);
            } else {
                Toast.makeText(BaseApp.Companion.getInstance(), R.string.phome_save_error, Toast.LENGTH_SHORT).show();
            }
            // Returns true on every path, including a failed copy or an exception; the outcome
            // reaches the user only through the toast.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

}
