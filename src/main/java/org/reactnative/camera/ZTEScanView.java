/*
 * Camera preview view that decodes barcodes from preview frames with ZXing. A frame callback hands
 * each large enough frame to a BarCodeScannerAsyncTask along with the shared MultiFormatReader.
 * The task reports back through onBarCodeRead, which pauses the preview for four two-dimensional
 * formats, and through onBarCodeScanningTaskCompleted, which resets the reader and requests one
 * more frame, so scanning runs one frame at a time. Host lifecycle callbacks start and stop the
 * camera, onLayout centre-crops the preview, and a MaskView over it outlines the scan area using
 * flags held statically on CameraView.
 */
package org.reactnative.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.react.bridge.LifecycleEventListener;
import com.google.android.cameraview.CameraView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;

import org.reactnative.camera.tasks.BarCodeScannerAsyncTask;
import org.reactnative.camera.tasks.BarCodeScannerAsyncTaskDelegate;

public class ZTEScanView extends CameraView implements LifecycleEventListener, BarCodeScannerAsyncTaskDelegate {

    public Context context;
    public BarcodeType barcodeType = null;
    /**
     * pausedByHost marks a stop done by onHostPause, and startPending marks a first start not yet
     * made; onHostResume uses both to decide whether to start the camera.
     */
    public boolean pausedByHost = false;
    public boolean startPending = true;
    public boolean scanEnabled = false;
    public boolean scanAreaLimited = false;

    public MaskView maskView;

    public ZTEScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZTEScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, true);
        this.context = context;
        this.maskView = new MaskView(this.context);

        addCallback(new Callback() {
            @Override
            public void onFramePreview(CameraView cameraView, byte[] data, int width, int height, int rotation) {
                boolean scanEnabled = isScanEnabled();
                boolean scan = scanEnabled && cameraView instanceof BarCodeScannerAsyncTaskDelegate;
                // Scanning stays off until setShouldScanBarCodes(true), which also builds the
                // reader if needed.
                if (!scan) return;

                //如果图片有缺损,就直接扔掉这次处理
                if (data.length < (width * 1.5 * height)) {
                    // A full frame is taken as 1.5 bytes per pixel, so 640x480 needs 460800 bytes;
                    // a shorter buffer is dropped and another single frame is requested so the
                    // loop keeps going.
                    startOneshotPreview();
                    return;
                }

                if (scan) {
                    BarCodeScannerAsyncTaskDelegate delegate = (BarCodeScannerAsyncTaskDelegate)cameraView;
                    // The task gets the scan-area flag and screen orientation as they are when
                    // this frame arrives.
                    new BarCodeScannerAsyncTask(delegate, getReader(), data, width, height, isScanAreaLimited(), getResources().getConfiguration().orientation).execute();
                }
            }

            @Override
            public void onCameraOpened(CameraView cameraView) {
            }

            @Override
            public void onMountError(CameraView cameraView) {
            }
        });
    }

    @Override
    @SuppressLint("all")
    public void requestLayout() {
        // Layout is handled manually in onLayout.
    }

    public MultiFormatReader multiFormatReader;


    /**
     * Builds a new reader on each call, replacing any earlier one. ONE_D allows 12 one-dimensional
     * formats and TOW_D allows 5 two-dimensional ones. ALL, or the initial null type, allows every
     * BarcodeFormat.
     */
    public final void initBarcodeReader() {
        multiFormatReader = new MultiFormatReader();

        EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        Collection<BarcodeFormat> decodeFormats = new ArrayList<>();

        if (this.barcodeType == BarcodeType.ONE_D) {
            EnumSet<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E,
                    BarcodeFormat.UPC_EAN_EXTENSION,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.RSS_14,
                    BarcodeFormat.RSS_EXPANDED);
            EnumSet<BarcodeFormat> otherFormat = EnumSet.of(BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93,
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF,
                    BarcodeFormat.CODABAR);
            EnumSet<BarcodeFormat> newSet = EnumSet.copyOf(ONE_D_FORMATS);
            newSet.addAll(otherFormat);
            decodeFormats.addAll(newSet);
        } else if (this.barcodeType == BarcodeType.TOW_D) {
            EnumSet<BarcodeFormat> TOW_D_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE,
                    BarcodeFormat.DATA_MATRIX,
                    BarcodeFormat.AZTEC,
                    BarcodeFormat.MAXICODE,
                    BarcodeFormat.PDF_417);
            decodeFormats.addAll(TOW_D_FORMATS);
        } else {
            decodeFormats.addAll(Arrays.asList(BarcodeFormat.values()));
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        multiFormatReader.setHints(hints);
    }

    /**
     * Showing the limited area adds the mask as a child view, and onLayout gives it the same
     * bounds as the preview.
     */
    public void setScanAreaLimit(boolean limit) {
        this.scanAreaLimited = limit;
        if (this.scanAreaLimited) {
            this.addView(this.maskView);
        } else {
            this.removeView(this.maskView);
        }
    }

    public void setSmallCodeMode(boolean enabled) {
        // The mask reads this static flag while drawing, so when the mask is shown it is removed
        // and added again to draw with the new value, as in setQrCodeMode; being static, the flag
        // is shared across views.
        CameraView.sSmallCodeMode = enabled;
        if (this.scanAreaLimited) {
            removeView(this.maskView);
            addView(this.maskView);
        }
    }

    public void setQrCodeMode(boolean enabled) {
        CameraView.sQrCodeMode = enabled;
        if (this.scanAreaLimited) {
            removeView(this.maskView);
            addView(this.maskView);
        }
    }

    private boolean isScanEnabled() {
        return this.scanEnabled;
    }

    private MultiFormatReader getReader() {
        return this.multiFormatReader;
    }

    private boolean isScanAreaLimited() {
        return this.scanAreaLimited;
    }

    public static boolean getQrCodeMode() {
        return CameraView.sQrCodeMode;
    }

    public static boolean getSmallCodeMode() {
        return CameraView.sSmallCodeMode;
    }

    public void setShouldScanBarCodes(boolean shouldScanBarCodes) {
        // The reader is built before scanning is switched on, so frames handed to the task after
        // this call have a reader.
        if (shouldScanBarCodes && this.getReader() == null) {
            this.initBarcodeReader();
        }
        this.scanEnabled = shouldScanBarCodes;
        this.setScanning(shouldScanBarCodes);
    }

    public void setBarCodeTypes(BarcodeType barCodeTypes) {
        this.barcodeType = barCodeTypes;
        this.initBarcodeReader();
    }

    @Override
    public void onBarCodeRead(Result barCode, int width, int height) {
        boolean stopScanning = false;
        // Only these four formats pause the preview; other results, PDF_417 included, do not pause
        // it here.
        Collection<BarcodeFormat> TOW_D_FORMATS = EnumSet.of(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.AZTEC,
                BarcodeFormat.MAXICODE);
        if (TOW_D_FORMATS.contains(barCode.getBarcodeFormat())) {
            stopScanning = true;
        }
        if (stopScanning) {
            pausePreview();
        }
    }

    @Override
    public void onBarCodeScanningTaskCompleted() {
        // Clearing the reader's state and requesting the next single frame closes the per-frame
        // loop started in the frame callback.
        if (getReader() != null) {
            getReader().reset();
        }
        startOneshotPreview();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View previewView = getView();

        if (null == previewView) {
            return;
        }

        float width = right - left;
        float height = bottom - top;

        // The preview is scaled to cover the whole view at the camera's aspect ratio and then
        // centred, so any excess hangs off both edges.
        float ratio = getAspectRatio().toFloat();
        int orientation = getResources().getConfiguration().orientation;
        int scaledWidth;
        int scaledHeight;
        setBackgroundColor(Color.BLACK);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape with ratio 4/3 and a 1920x1080 view, 1440 is less than 1920, so the
            // preview becomes 1920x1440 and is offset by -180 vertically.
            scaledWidth = ratio * height < width ? (int) width : (int) (ratio * height);
            scaledHeight = ratio * height < width ? (int) (width / ratio) : (int) height;
        } else {
            // In portrait with ratio 4/3 and a 1080x1920 view, 1440 is not above 1920, so the
            // preview becomes 1440x1920 and is offset by -180 horizontally.
            scaledWidth = ratio * width > height ? (int) width : (int) (height / ratio);
            scaledHeight = ratio * width > height ? (int) (ratio * width) : (int) height;
        }

        int scaledX = (int) ((width - scaledWidth) / 2f);
        int scaledY = (int) ((height - scaledHeight) / 2f);

        previewView.layout(scaledX, scaledY, scaledWidth + scaledX, scaledHeight + scaledY);

        // Giving the mask the preview's bounds centres its cut-out on the camera image rather than
        // on this view.
        this.maskView.layout(scaledX, scaledY, scaledWidth + scaledX, scaledHeight + scaledY);
    }

    @Override
    public void onHostResume() {
        if (hasCameraPermissions()) {
            // Starts on the first resume, or after a host pause left the camera closed; without
            // permissions nothing changes, so startPending stays set for a later resume.
            if ((pausedByHost && !isCameraOpened()) || startPending) {
                pausedByHost = false;
                startPending = false;
                start();
            }
        }
    }

    @Override
    public void onHostPause() {
        // The pausedByHost check keeps a second pause from calling stop again.
        if (!pausedByHost && isCameraOpened()) {
            pausedByHost = true;
            stop();
        }
    }

    @Override
    public void onHostDestroy() {
        // With the reader gone, a later setShouldScanBarCodes(true) builds a new one.
        multiFormatReader = null;
        stop();
    }

    public enum BarcodeType {
        ONE_D,
        TOW_D,
        ALL;

        /**
         * Returns the three constants in declaration order, the same set that values() gives.
         */
        public static BarcodeType[] allValues() {
            return new BarcodeType[]{ONE_D, TOW_D, ALL};
        }
    }
}
