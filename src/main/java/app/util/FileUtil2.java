/*
 * File helpers on plain path strings: whole-file reads as bytes or UTF-8 text, a streamed MD5
 * checksum, a suffix-filtered listing and a stream copy. Failures turn into empty results or
 * false, with reads and copies logging the cause, so callers test the return value instead of
 * catching.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers. Reads give an empty result for a missing file rather than throwing.
 */
public class FileUtil2 {
    public static byte[] readBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            Logger.error("FileUtil2", "read " + path + " failed: " + e);
            // A missing or unreadable file gives an empty array, so readText then gives an empty
            // string.
            return new byte[0];
        }
    }

    public static String readText(String path) {
        return new String(readBytes(path), StandardCharsets.UTF_8);
    }

    /** Lower-case hex md5 of the file, or "" when it cannot be read. */
    public static String getFileMd5(String path) {
        File f = new File(path);
        // Directories and missing paths give "" without opening anything.
        if (!f.isFile()) return "";
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return DigestUtils.toHex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /** Names of the files in dir whose names end with one of the suffixes. */
    public static String[] listFiles(String dir, String[] suffixes) {
        List<String> names = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        // listFiles gives null when dir is not a readable directory; the result is then an empty
        // array.
        if (files != null) {
            for (File f : files) {
                for (String s : suffixes) {
                    if (f.isFile() && f.getName().endsWith(s)) {
                        names.add(f.getName());
                        // The break stops a name being added twice when it matches more than one
                        // suffix, such as .tar.gz and .gz.
                        break;
                    }
                }
            }
        }
        return names.toArray(new String[0]);
    }

    public static boolean copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            Logger.error("FileUtil2", "copy " + from + " failed: " + e);
            return false;
        }
    }
}
