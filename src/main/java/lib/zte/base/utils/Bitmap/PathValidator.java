package lib.zte.base.utils.Bitmap;

import java.io.File;

/**
 * Checks that a path names a readable file before it is opened.
 */
public class PathValidator {

    public static boolean isValid(String path) {
        if (path == null || path.trim().isEmpty() || path.indexOf('\0') >= 0) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canRead();
    }
}
