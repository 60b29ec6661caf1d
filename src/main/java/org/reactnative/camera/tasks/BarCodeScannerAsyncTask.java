package org.reactnative.camera.tasks;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.google.android.cameraview.CameraView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.reactnative.camera.MaskView;

/**
 * Decodes one NV21 preview frame off the main thread with the view's zxing reader. The frame is
 * first turned to the screen's orientation (a portrait screen sees a landscape frame turned by a
 * quarter), then, when the scan area is limited, cut to the hole of the scan mask. A code held
 * sideways is tried once more turned by a quarter. The delegate hears the result, if any, then
 * that the task is done, on the main thread.
 */
public class BarCodeScannerAsyncTask extends AsyncTask<Void, Void, Result> {

    private final BarCodeScannerAsyncTaskDelegate delegate;
    private final MultiFormatReader reader;
    private final byte[] data;
    private final int width;
    private final int height;
    private final boolean limitScanArea;
    private final int orientation;

    public BarCodeScannerAsyncTask(BarCodeScannerAsyncTaskDelegate delegate, MultiFormatReader reader,
            byte[] data, int width, int height, boolean limitScanArea, int orientation) {
        this.delegate = delegate;
        this.reader = reader;
        this.data = data;
        this.width = width;
        this.height = height;
        this.limitScanArea = limitScanArea;
        this.orientation = orientation;
    }

    /** The luminance plane turned a quarter clockwise: (x, y) goes to (h - 1 - y, x). */
    static byte[] rotate(byte[] luma, int w, int h) {
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[x * h + (h - 1 - y)] = luma[y * w + x];
            }
        }
        return out;
    }

    /** The mask's hole, as MaskView draws it, in frame pixels; the whole frame before the mask is drawn. */
    static Rect scanArea(int frameWidth, int frameHeight) {
        int viewWidth = MaskView.width;
        int viewHeight = MaskView.height;
        if (viewWidth == 0 || viewHeight == 0) {
            return new Rect(0, 0, frameWidth, frameHeight);
        }
        RectF hole;
        if (MaskView.widthScale != 0 && MaskView.heightScale != 0) {
            float scanWidth = MaskView.widthScale * viewWidth;
            float scanHeight = MaskView.heightScale * viewHeight;
            hole = new RectF((viewWidth - scanWidth) / 2, (viewHeight - scanHeight) / 2, 0, 0);
            hole.right = hole.left + scanWidth;
            hole.bottom = hole.top + scanHeight;
        } else if (CameraView.sQrCodeMode) {
            float side = Math.min(Math.min(viewWidth, viewHeight) * 2 / 3, CameraView.sSmallCodeMode ? 240f : 400f);
            hole = new RectF((viewWidth - side) / 2, (viewHeight - side) / 2, 0, 0);
            hole.right = hole.left + side;
            hole.bottom = hole.top + side;
        } else {
            hole = new RectF(viewWidth / 8, (viewHeight - MaskView.SCAN_HEIGHT) / 2,
                    viewWidth - viewWidth / 8, (viewHeight + MaskView.SCAN_HEIGHT) / 2);
        }
        float sx = (float) frameWidth / viewWidth;
        float sy = (float) frameHeight / viewHeight;
        Rect area = new Rect((int) (hole.left * sx), (int) (hole.top * sy), (int) (hole.right * sx), (int) (hole.bottom * sy));
        if (!area.intersect(0, 0, frameWidth, frameHeight)) {
            area.set(0, 0, frameWidth, frameHeight);
        }
        return area;
    }

    private Result decode(byte[] luma, int w, int h) {
        Rect area = limitScanArea ? scanArea(w, h) : new Rect(0, 0, w, h);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luma, w, h,
                area.left, area.top, area.width(), area.height(), false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    @Override
    protected Result doInBackground(Void... ignored) {
        if (reader == null || isCancelled()) {
            return null;
        }
        byte[] luma = data;
        int w = width;
        int h = height;
        if (orientation == Configuration.ORIENTATION_PORTRAIT && w > h) {
            luma = rotate(data, w, h);
            w = height;
            h = width;
        }
        Result result = decode(luma, w, h);
        if (result == null) {
            result = decode(rotate(luma, w, h), h, w);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (result != null) {
            delegate.onBarCodeRead(result, width, height);
        }
        delegate.onBarCodeScanningTaskCompleted();
    }
}
