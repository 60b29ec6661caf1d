/*
 * Path existence and directory creation; both create methods make missing parents and return false
 * if the directory already exists.
 */
package app.util;

import java.io.File;

public class DirUtil {
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean createDir(String path) {
        return new File(path).mkdirs();
    }

    public static boolean makeDirs(String path) {
        return new File(path).mkdirs();
    }
}
