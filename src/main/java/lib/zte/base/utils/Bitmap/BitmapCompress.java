/*
 * Shrinks an image file into a smaller Bitmap. The constructor reads only the image bounds and,
 * when the path passes PathValidator, its EXIF data. compress() then picks a sample size from
 * those bounds, decodes at that size, turns the pixels upright from the EXIF orientation,
 * re-encodes them as JPEG at quality 60 in memory, and decodes that JPEG back into the returned
 * Bitmap.
 */
package lib.zte.base.utils.Bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapCompress {

    /**
     * Stays null when PathValidator.isValid rejects the path; rotateByExif then returns its input
     * unchanged.
     */
    public ExifInterface exifInterface;
    public String path;

    /**
     * Raw bounds from the constructor; calculateInSampleSize rounds odd values up to even in
     * place.
     */
    public int width;
    public int height;

    public BitmapCompress(String path) throws IOException {
        if (PathValidator.isValid(path)){
            exifInterface = new ExifInterface(path);
        }
        this.path = path;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read here, so no pixel memory is allocated; the bitmap decodeFile
        // returns in this mode is not kept.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;

        BitmapFactory.decodeFile(path, options);

        width = options.outWidth;
        height = options.outHeight;
    }

    /**
     * Example: 4000x3000 gives ratio 0.75 and max 4000, so the first branch returns 2. Example for
     * the last branch: 1000x4000 gives ratio 0.25, so the divisor is 1280/0.25 = 5120, and
     * ceil(4000/5120) returns 1.
     */
    public final int calculateInSampleSize() {

        //图片比例
        float ratio;

        if (width % 2 == 1) {
            width++;
        }

        if (height % 2 == 1) {
            height++;
        }

        //图片最长边长
        int max = Math.max(width, height);

        ratio = (float) Math.min(width, height) / max;

        int sampleSize = 1;

        // 0.5625 is 9/16, so this branch covers shapes squarer than that.
        if (ratio <= 1 && ratio > 0.5625) {

            if (max < 1664) {
                sampleSize = 1;
            } else if (max >= 1664 && max < 4990) {
                sampleSize = 2;
            } else if (max >= 4990 && max < 10240) {
                sampleSize = 4;
            } else {
                sampleSize = max / 1280 == 0 ? 1 : max / 1280;
            }
        } else if (ratio <= 0.5625 && ratio > 0.5) {
            sampleSize = max / 1280 == 0 ? 1 : max / 1280;
        } else {
            sampleSize = (int) Math.ceil(max / (1280.0 / ratio));
        }

        return sampleSize;
    }

    public final Bitmap rotateByExif(Bitmap bitmap) {

        if (null == exifInterface) {
            return bitmap;
        }

        Matrix matrix = new Matrix();

        int iRotate = 0;

        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Orientation values other than the three rotations, such as mirrored ones, leave iRotate
        // at 0. A new bitmap is still built through the matrix.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                iRotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                iRotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                iRotate = 270;
                break;
        }
            matrix.postRotate(iRotate);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public Bitmap compress() throws IOException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize();

            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            bitmap = rotateByExif(bitmap);

            // Re-encoding at quality 60 loses detail, so the returned Bitmap carries JPEG
            // artefacts even though it is decoded again below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);

            bitmap.recycle();

            byte[] pictureByte = out.toByteArray();

            return BitmapFactory.decodeByteArray(pictureByte, 0, pictureByte.length);
    }
}
