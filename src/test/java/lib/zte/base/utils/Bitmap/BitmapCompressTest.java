/*
 * Checks BitmapCompress on small JPEGs written to a temporary folder. photo makes a solid red
 * image of a given size and stamps an EXIF orientation on it. The tests then check that compress
 * applies that rotation and that calculateInSampleSize picks the expected divisor for a range of
 * sizes.
 */
package lib.zte.base.utils.Bitmap;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BitmapCompressTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File photo(int width, int height, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is written into the file after compressing, because the JPEG from
        // Bitmap.compress carries none of its own.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** A photo taken sideways comes back upright (EXIF rotate 90) after JPEG 60. */
    @Test
    public void compressTurnsThePhotoUpright() throws Exception {
        Bitmap out = new BitmapCompress(photo(200, 100, ExifInterface.ORIENTATION_ROTATE_90).getPath()).compress();

        // A 90-degree turn swaps the sides, so the 200x100 photo comes back 100 wide and 200 high.
        assertEquals(100, out.getWidth());
        assertEquals(200, out.getHeight());
    }

    /** Sample sizes by the longest side of a near-square photo; 4990 is in the band of 4. */
    @Test
    public void sampleSizeBands() throws Exception {
        BitmapCompress c = new BitmapCompress(photo(16, 12, ExifInterface.ORIENTATION_NORMAL).getPath());
        // Each row holds width, height and expected sample size; the last row, a tall 1000x3000
        // image, expects 1 where 4000x3000 expects 2.
        int[][] cases = {{1600, 1200, 1}, {4000, 3000, 2}, {4990, 3742, 4}, {12800, 9600, 10}, {1000, 3000, 1}};
        for (int[] t : cases) {
            // The fields are set directly, so the sizes tested need not match the 16x12 file on
            // disk.
            c.width = t[0];
            c.height = t[1];
            assertEquals(t[0] + "x" + t[1], t[2], c.calculateInSampleSize());
        }
    }
}
