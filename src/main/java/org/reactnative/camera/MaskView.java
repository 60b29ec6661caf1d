/*
 * Draws a dark overlay on the camera preview with a transparent rectangle cut out where scanning
 * happens. The cut-out comes from the static widthScale and heightScale when both are non-zero.
 * Otherwise it is a fixed-height band or, in QR mode, a centred square. The static width, height
 * and realScanWidth are written during drawing.
 */
package org.reactnative.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.google.android.cameraview.CameraView;

public class MaskView extends View {
    public static int realScanWidth;
    public static float heightScale = 0.0f;
    public static float widthScale = 0.0f;
    //扫描框高度
    public static final int SCAN_HEIGHT = 200;
    //控件宽
    public static int width=0;
    //控件高
    public static int height=0;

    public MaskView(Context context) {
        super(context);
        // Creating a mask resets the shared scales to zero, so it uses the default band or square
        // until a caller sets them again.
        widthScale = 0.0f;
        heightScale = 0.0f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        width = getWidth();
        height = getHeight();
        if(width == 0 || height == 0)return;


        // The overlay is built in its own bitmap so the CLEAR rectangle erases only the dark
        // layer, which is then drawn onto the view's canvas in one step.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAlpha(200);
        paint.setStyle(Paint.Style.FILL);
        //画布铺满全屏
        maskCanvas.drawRect(0,0,width,height,paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        //中间扫描区域
        float left,right,top,bottom;
        if(MaskView.widthScale!=0 && MaskView.heightScale!=0){
            float scanWidth = MaskView.widthScale*MaskView.width;
            float scanHeight = MaskView.heightScale*MaskView.height;
            // The halving below centres the hole. For example, width 1000 and widthScale 0.6 give
            // scanWidth 600, left 200 and right 800.
            int fullWidth = MaskView.width;
            int fullHeight = MaskView.height;

            left = (fullWidth - scanWidth)/2;
            top = (fullHeight - scanHeight)/2;
            right = left+scanWidth;
            bottom = top+scanHeight;
            maskCanvas.drawRect(left,top,right,bottom,paint);
        }else{
            // Default band: each side keeps an eighth of the width, and the band is SCAN_HEIGHT
            // tall and vertically centred; width 800 and height 1200 give left 100, right 700, top
            // 500 and bottom 700.
            left = MaskView.width/8;
            top = (MaskView.height-SCAN_HEIGHT)/2;
            right = MaskView.width-left;
            bottom = top+SCAN_HEIGHT;

            boolean qrCodeMode = CameraView.sQrCodeMode;
            boolean smallCodeMode = CameraView.sSmallCodeMode;
            if (qrCodeMode) {
                float baseLimit = smallCodeMode ? 240f : 400f;
                // This local width hides the static field. Twice the shorter side divided by three
                // in integer math gives two-thirds of it, capped at 400, or at 240 in small-code
                // mode; 1080 by 1920 gives 720, capped to 400, so the square spans 340 to 740
                // across and 760 to 1160 down.
                int width = MaskView.width < MaskView.height ? MaskView.width * 2 : MaskView.height * 2;
                float sideLimit = width / 3;
                if (sideLimit > baseLimit) {
                    sideLimit = baseLimit;
                }
                left = (MaskView.width - sideLimit) / 2;
                top = (MaskView.height - sideLimit) / 2;
                right = left + sideLimit;
                bottom = top + sideLimit;

                MaskView.realScanWidth = (int) sideLimit;
            }

            maskCanvas.drawRect(left,top,right,bottom,paint);
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

}
