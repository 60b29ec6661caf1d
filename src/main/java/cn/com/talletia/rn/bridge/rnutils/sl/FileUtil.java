/*
 * Builds per-device cache and album paths and moves recorded videos into the shared gallery. Cache
 * paths sit under the app cache directory at plugin/rn/1/<id>/files/, which is created on demand.
 * The cover, liveCover, record and rsync names are appended to that string, but those
 * subdirectories are not created. Album paths are DCIM/zlife/<id> under external storage. Two move
 * routines exist: from Android Q a MediaStore insert followed by a stream copy, and before Q a
 * direct file copy followed by a media scan. Both delete the source only after a complete copy and
 * remove the partial target otherwise. Small checks on MIME type by extension and on media content
 * URIs support these paths.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * The fixed segment that follows plugin/rn/ in every plugin cache path.
     */
    private static final String TYPE_CAMERA = "1";

    public static final long RECORD_VIDEO_MIN_DURATION = 2000; // 录像文件最小的时长要求

    /**
     * Evaluated once when the class loads. It ends with a separator, so DCIM_PATH can be appended
     * to it directly.
     */
    public static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

    /**
     * A relative path with no leading separator. It is used as is for the MediaStore RELATIVE_PATH
     * and prefixed with BASE_PATH for direct file paths.
     */
    public static final String DCIM_PATH = Environment.DIRECTORY_DCIM + File.separator + "zlife" + File.separator;

    /**
     * Returns false when the file already exists, when the parent directory cannot be made or when
     * creation throws; it returns true only for a newly created file. Because of this, the pre-Q
     * move never overwrites an existing album file with the same name.
     */
    public static boolean createNewFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return false;
        }

        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                Log.d(TAG, "createNewFile: failed to create directory = " + parentFile);
                return false;
            }
        }

        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getAlbumPath(String deviceId) {
        String albumPath = getVideoOriginPath(deviceId);
        Log.d(TAG, "albumPath = " + albumPath);
        return albumPath;
    }

    /**
     * The other synchronized cache-path getters call this while already holding the same class
     * lock, which Java allows because the lock is reentrant.
     */
    public synchronized static String getCachePath(Context context, String oid) {
        String cachePath = getDevicePluginCacheFilePath(context, oid);
        Log.d(TAG, "cachePath = " + cachePath);
        return cachePath;
    }

    public synchronized static String getCoverCachePath(Context context, String sn) {
        // The name is appended right after the trailing slash, so id abc gives
        // <cache>/plugin/rn/1/abc/files/cover. Only the files/ directory is created, not cover
        // itself.
        String coverPath = getCachePath(context, sn) + "cover";
        Log.d(TAG, "coverCachePath = " + coverPath);
        return coverPath;
    }

    /**
     * Returns the relative DCIM path without the external storage root, unlike getAlbumPath, which
     * adds the root.
     */
    public static String getDICPath(String deviceId) {
        String dcimPath = DCIM_PATH + deviceId;
        Log.d(TAG, "DCIMPath = " + dcimPath);
        return dcimPath;
    }

    private static String getDevicePluginCacheFilePath(Context context, String oid) {
        String path = context.getCacheDir().getPath() + File.separator + getDevicePluginPathEnd(oid);
        File file = new File(path);
        if (!file.exists()) {
            // The mkdirs result is ignored, so the path is returned even when the directory could
            // not be made.
            file.mkdirs();
        }
        return path;
    }

    private static String getDevicePluginPathEnd(String oid) {
        // A null or empty oid becomes 0, giving plugin/rn/1/0/files/.
        String did = TextUtils.isEmpty(oid) ? "0" : oid;
        return "plugin/rn/"+ TYPE_CAMERA + File.separator  + did  + File.separator + "files/";
    }

    public synchronized static String getLiveCoverCachePath(Context context, String sn) {
        String coverPath = getCachePath(context, sn) + "liveCover";
        Log.d(TAG, "liveCoverCachePath = " + coverPath);
        return coverPath;
    }

    public synchronized static String getRecordCachePath(Context context, String sn) {
        String coverPath = getCachePath(context, sn) + "record";
        Log.d(TAG, "recordCachePath = " + coverPath);
        return coverPath;
    }

    public synchronized static String getRsyncCachePath(Context context, String sn) {
        String rsyncCachePath = getCachePath(context, sn) + "rsync";
        Log.d(TAG, "rsyncCachePath = " + rsyncCachePath);
        return rsyncCachePath;
    }

    /**
     * Creates the album directory on disk as a side effect, then returns values that use the
     * relative path. The MIME type is always video/mp4, whatever the file really is.
     */
    private static ContentValues getVideoContentValues(String deviceId, String videoName) {
        String path = DCIM_PATH + deviceId;
        String albumPath = BASE_PATH + path;
        File file = new File(albumPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        Log.d(TAG, "getVideoContentValues: videoName = " + videoName + ", path = " + path);

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, videoName);
        contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, path);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

        return contentValues;
    }

    private static String getVideoOriginPath(String deviceId) {
        String dcimPath = DCIM_PATH + deviceId;
        return BASE_PATH + dcimPath;
    }

    public static synchronized boolean isImageFile(String path) {
        // The extension is taken from the path and lower-cased before lookup, so photo.JPG
        // resolves through jpg to an image/ type. A path with no extension returns false.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (fileExtension == null || fileExtension.isEmpty()) {
            return false;
        }
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        if (mimeType == null) {
            return false;
        }
        return mimeType.startsWith("image/");
    }

    public static boolean isValidImageUri(Uri uri) {
        boolean isValid = (uri != null) && uri.toString().startsWith("content://media") && uri.toString().contains("/images/media");
        Log.d(TAG, "isValidImageUri: uri = " + uri + ", isValid = " + isValid);
        return isValid;
    }

    public static boolean isValidVideoUri(Uri uri) {
        boolean isValid = (uri != null) && uri.toString().startsWith("content://media") && uri.toString().contains("/video/media");
        Log.d(TAG, "isValidVideoUri: uri = " + uri + ", isValid = " + isValid);
        return isValid;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static synchronized void moveVideoToAlbumAfterQ(Context context, String oid, String videoName, File videoFile) {
        Log.d(TAG, "moveVideoToAlbumAfterQ");
        ContentValues contentValues = getVideoContentValues(oid, videoName);
        ContentResolver contentResolver = context.getContentResolver();
        // The insert may return null. The validity check then fails, nothing is copied and the
        // source file is left in place.
        Uri insertVideoUri = contentResolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
        if (isValidVideoUri(insertVideoUri)) {
            if (videoFile.exists()) {
                boolean copied = false;
                try (OutputStream outputStream = contentResolver.openOutputStream(insertVideoUri);
                     FileInputStream fileInputStream = new FileInputStream(videoFile)) {
                    // A null output stream leaves copied false, so the finally block deletes the
                    // new album entry.
                    if (outputStream != null) {
                        // Copies in 1048576-byte (1 MiB) chunks until read returns -1 at the end
                        // of the file.
                        byte[] temp = new byte[1048576];
                        int len = 0;
                        while ((len = fileInputStream.read(temp)) > 0) {
                            outputStream.write(temp, 0, len);
                        }
                        copied = true;
                    }
                } catch (IOException e) {
                    copied = false;
                    e.printStackTrace();
                } finally {
                    // The source file is deleted only after a successful copy, which makes this a
                    // move. Otherwise the incomplete album entry is removed.
                    if (copied) {
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                    } else {
                        contentResolver.delete(insertVideoUri, null, null);
                    }
                }
            }
        }
    }

    public static synchronized void moveVideoToAlbumBeforeQ(Context context, String oid, String videoName, File videoFile) {
        Log.d(TAG, "moveVideoToAlbumBeforeQ");
        // For example, oid abc and name v.mp4 give <external root>/DCIM/zlife/abc/v.mp4.
        String videoPath = getAlbumPath(oid) + File.separator + videoName;
        Log.d(TAG, "moveVideoToAlbumBeforeQ: videoPath = " + videoPath);
        // If a file with that name already exists, createNewFile returns false, nothing is copied
        // and the source file is kept.
        if (createNewFile(videoPath)) {
            if (videoFile.exists()) {
                boolean copied = false;
                try (FileOutputStream fileOutputStream = new FileOutputStream(videoPath);
                     FileInputStream fileInputStream = new FileInputStream(videoFile)) {
                    byte[] temp = new byte[1048576];
                    int len = 0;
                    while ((len = fileInputStream.read(temp)) > 0) {
                        fileOutputStream.write(temp, 0, len);
                    }
                    copied = true;
                } catch (IOException e) {
                    copied = false;
                    e.printStackTrace();
                } finally {
                    if (copied) {
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                        // Scans the new path so the gallery lists it. This runs only after a
                        // successful copy.
                        MediaScannerConnection.scanFile(context, new String[]{videoPath}, null, (s, uri) -> {
                            Log.d(TAG, "moveVideoToAlbumBeforeQ: photo album has been refreshed");
                        });
                    } else {
                        // A failed copy removes the half-written target but keeps the source file.
                        new File(videoPath).delete();
                    }
                }
            }
        }
    }

    /**
     * An overload without an id: cover sits directly under the cache directory, outside the plugin
     * tree, and no directory is created.
     */
    public static String getCoverCachePath(Context context) {
        File cacheDirFile = context.getCacheDir();
        String cacheDir = cacheDirFile.toString();
        String coverCachePath = cacheDir + File.separator + "cover";
        Log.d(TAG, "coverCachePath = " + coverCachePath);
        return coverCachePath;
    }

    /**
     * Follows the same rules as the String overload, for callers that already hold a File.
     */
    public static boolean createNewFile(File file) {
        if (file.exists()) {
            return false;
        }

        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                Log.d(TAG, "createNewFile: failed to create directory = " + parentFile);
                return false;
            }
        }

        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
