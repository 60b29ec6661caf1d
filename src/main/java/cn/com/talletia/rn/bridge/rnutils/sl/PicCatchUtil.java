/*
 * Saves camera snapshots as JPEG files. savePic writes through the MediaStore on Android Q and
 * later, or straight to a file before Q, and names the file after the constructor's timestamp or,
 * when that is 0, the current time. savePicToPath writes to a folder chosen by the caller and then
 * recycles the bitmap. Both album paths rely on context and devId, which only the four-argument
 * constructor sets, while getBitmap needs only a player controller.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PicCatchUtil {

    /**
     * Gives the name of the saved file. A value of 0 means System.currentTimeMillis() is read at
     * save time; otherwise it is used as is, e.g. 12345 gives 12345.jpg.
     */
    private long timestamp = 0;

    private static final String TAG = "PicCatchUtil";
    /**
     * picture bitmap
     */
    private Bitmap bitmap;

    private Context context;

    /**
     * saved image path in the album
     */
    private String imagePath;

    /**
     * camera ID
     */
    private String devId;

    private IjkPlayerController ijkPlayerController;

    /**
     * Builds the MediaStore row for Q and later: the timestamp plus .jpg under the device's
     * relative directory, with IS_PENDING 1 so the row stays hidden until saveBitmapToAlbumAfterQ
     * clears it. As side effects it creates the album folder and sets imagePath, which is the
     * value returned on success.
     */
    private ContentValues getImageContentValues(long timestamp) {

        String fileName = timestamp + ".jpg";
        String dicPath = FileUtil.getDICPath(devId);
        String saveFilePath = FileUtil.getAlbumPath(devId);

        // create the directory if needed
        File file = new File(saveFilePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        imagePath = saveFilePath + File.separator + fileName;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.RELATIVE_PATH, dicPath);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        return values;
    }

    public PicCatchUtil() {
    }

    /**
     * Grabs the current frame from the player's GL view, so it needs a controller passed in
     * through one of the non-default constructors.
     */
    public Bitmap getBitmap() {
        return ijkPlayerController.getBitmapFromGLView();
    }

    public PicCatchUtil(IjkPlayerController ijkPlayerController) {
        this.ijkPlayerController = ijkPlayerController;
    }

    public PicCatchUtil(Context context, IjkPlayerController ijkPlayerController, String devId, long timestamp) {
        this.context = context;
        this.ijkPlayerController = ijkPlayerController;
        this.devId = devId;
        this.timestamp = timestamp;
    }

    public void clearBitmap() {
        // Recycles the held bitmap at most once and nulls the field, so repeated calls do nothing
        // more.
        Log.d(TAG, "clearBitmap");
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    /**
     * save pictures
     */
    public String savePic(Bitmap bitmap) {
        // Returns the saved path, or an empty string for a null bitmap or any failure; callers
        // test for empty, not null.
        Log.d(TAG, "savePic: bitmap = " + bitmap);
        if (bitmap != null) {
            return saveBitmapToAlbum(bitmap);
        }

        return "";
    }

    private String saveBitmapToAlbum(Bitmap bitmap) {
        int version = Build.VERSION.SDK_INT;
        String result = "";

        // From Q on, writes go through the MediaStore; earlier versions write the file directly
        // and then ask the media scanner to index it.
        if (version < Build.VERSION_CODES.Q) {
            result = saveBitmapToAlbumBeforeQ(bitmap);
        } else {
            result = saveBitmapToAlbumAfterQ(bitmap);
        }
        return result;
    }

    private String saveBitmapToAlbumAfterQ(Bitmap bitmap) {

        Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentValues values = timestamp == 0 ? getImageContentValues(System.currentTimeMillis()) : getImageContentValues(timestamp);

        ContentResolver resolver = context.getContentResolver();
        Uri insertUri = resolver.insert(external, values);

        // FileUtil.isValidImageUri judges the inserted Uri; if it fails, the method returns before
        // any stream is opened.
        if (!FileUtil.isValidImageUri(insertUri)) {
            return "";
        }

        try (OutputStream output = resolver.openOutputStream(insertUri)) {

            // A false result from compress is turned into an exception so the catch below deletes
            // the pending row.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
                throw new IOException("bitmap compress failed");
            }

            // Clearing values first means the update changes only IS_PENDING, which publishes the
            // finished image.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(insertUri, values, null, null);
            return imagePath;

        } catch (Exception e) {
            // Any failure while writing removes the inserted row, so no half-written pending image
            // remains.
            resolver.delete(insertUri, null, null);
            e.printStackTrace();
        }

        return "";
    }

    private String saveBitmapToAlbumBeforeQ(Bitmap bitmap) {
        boolean isSaveSuccess = false;
        String filePath;
        // The path is BASE_PATH + device directory + separator + timestamp + .jpg, e.g. timestamp
        // 12345 gives BASE_PATH<dir>/12345.jpg; 0 again means the current time.
        if (timestamp == 0) {
            filePath = FileUtil.BASE_PATH + FileUtil.getDICPath(devId) + File.separator + System.currentTimeMillis() + ".jpg";
        } else {
            filePath = FileUtil.BASE_PATH + FileUtil.getDICPath(devId) + File.separator + timestamp + ".jpg";
        }

        Log.d(TAG, "saveBitmapToAlbumBeforeQ: destFilePath = " + filePath);

        File destFile = new File(filePath);

        // If FileUtil.createNewFile fails, nothing is written or scanned.
        if (!FileUtil.createNewFile(destFile)) {
            return "";
        }

        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destFile))) {
            isSaveSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The scan runs whatever compress returned; its callback only logs the path and Uri.
        MediaScannerConnection.scanFile(context,
                new String[]{destFile.getAbsolutePath()},
                new String[]{"image/*"},
                (path, uri) -> Log.d(TAG, "saveBitmapToAlbumBeforeQ: saveImgToAlbum: path = " + path + ", uri = " + uri));
        // The absolute path is returned only when compress reported success.
        return isSaveSuccess ? destFile.getAbsolutePath() : "";
    }

    /**
     * save pictures to specified path
     */
    public synchronized String savePicToPath(Bitmap bitmap, String path, String photoName) {
        // Being synchronized keeps concurrent calls on one instance from interleaving. The output
        // is path/photoName.jpg, e.g. path /a and name p give /a/p.jpg.
        Log.d(TAG, "savePicToPath: bitmap = " + bitmap + ", path = " + path + ", fileName = " + photoName);
        if (bitmap == null) {
            return "";
        }
        // create a folder
        File dirFile = new File(path);
        if (!dirFile.exists() && !dirFile.mkdirs()) {//if it doesn't exist, try to create new folder
            Log.e(TAG, "savePicToPath: failed to create directory: " + path);
            return "";
        }

        File saveFile = new File(dirFile, photoName + ".jpg");

        try {
            // An existing file is reused, and FileOutputStream truncates it, so the same photoName
            // overwrites the previous picture.
            if (!saveFile.exists()) {
                if (!saveFile.createNewFile()) {
                    Log.e(TAG, "savePicToPath: failed to create new file: " + saveFile.getAbsolutePath());
                    return "";
                }
            }

            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(saveFile))) {
                boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                if (!isSuccess) {
                    Log.e(TAG, "savePicToPath: failed to compress bitmap to file: " + saveFile.getAbsolutePath());
                    return "";
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Every call that reaches the try block recycles the bitmap, on success or failure, so
            // callers must not use it after this call.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        return saveFile.getAbsolutePath();
    }
}
