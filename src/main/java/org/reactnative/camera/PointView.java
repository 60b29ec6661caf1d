/*
 * Marks a detected barcode on screen with a green dot. A caller sets the ZXing result points, the
 * camera preview size and the device orientation through the setters. onDraw then maps the first
 * three points from preview coordinates into view coordinates, rotating them when the preview's
 * long side does not match the screen orientation. It stores them in the three reusable PlotPoint
 * fields and draws a filled circle at the centre of their bounding box.
 */
package org.reactnative.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.google.zxing.ResultPoint;

public class PointView extends View {
    public final Paint paint= new Paint();
    /**
     * Read at indexes 0 to 2 during drawing, so it must hold at least three points before the view
     * draws.
     */
    public ResultPoint[] points;
    /**
     * Preview frame size in the same units as the result points; every mapping divides by these
     * values.
     */
    public int previewWidth;
    public int previewHeight;
    public int orientation;
    /**
     * Mutable holders overwritten on every draw instead of being allocated each frame.
     */
    public final PlotPoint cornerA;
    public final PlotPoint cornerB;
    public final PlotPoint cornerC;

    public PointView(Context context) {
        super(context);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF00FF00);



        cornerA = new PlotPoint();
        cornerB = new PlotPoint();
        cornerC = new PlotPoint();

    }

    @Override
    public void onDraw(Canvas canvas) {
        // The view's current size is read on each draw, so the dot follows resizing; the mapping
        // assumes the points come from a frame of previewWidth by previewHeight.
        int width = getWidth();
        int height = getHeight();


        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape with a wide preview: the axes already match, so each coordinate is only
            // scaled; a 1920x1080 preview on a 1280x720 view maps point (960, 540) to (640, 360).
            if (previewWidth>previewHeight) {
                //width +height down
                this.cornerA.setX(  (width  * this.points[0].getX() / previewWidth  ));
                this.cornerA.setY(  (height * this.points[0].getY() / previewHeight ));

                this.cornerB.setX(  (width  * this.points[1].getX() / previewWidth  ));
                this.cornerB.setY(  (height * this.points[1].getY() / previewHeight ));

                this.cornerC.setX(  (width  * this.points[2].getX() / previewWidth  ));
                this.cornerC.setY(  (height * this.points[2].getY() / previewHeight ));

                // The centre of the three corners' bounding box becomes the circle centre, and a
                // quarter of its width becomes the radius; x values 100, 300 and 200 give centre x
                // 200 and radius 50. The same steps repeat in each branch.
                float maxX = (Math.max(Math.max( PlotPoint.getX3(this.cornerA), PlotPoint.getX3(this.cornerB) ), PlotPoint.getX3(this.cornerC)));
                float minX = (Math.min(Math.min( PlotPoint.getX3(this.cornerA), PlotPoint.getX3(this.cornerB) ), PlotPoint.getX3(this.cornerC)));
                float difaX = maxX - minX;

                float maxY = (Math.max(Math.max( PlotPoint.getY3(this.cornerA), PlotPoint.getY3(this.cornerB) ), PlotPoint.getY3(this.cornerC)));
                float minY = (Math.min(Math.min( PlotPoint.getY3(this.cornerA), PlotPoint.getY3(this.cornerB) ), PlotPoint.getY3(this.cornerC)));
                float difaY = maxY - minY;


                float midX = difaX/2 + minX ;
                float midY = difaY/2 + minY;

                float size = difaX / 4;

                canvas.drawCircle(
                        midX,
                        midY,
                        size, paint);


            }else {
                //height + width
                this.cornerA.setX(  (width  * this.points[0].getY() / previewHeight ));
                // Landscape with a tall preview: the preview's y becomes view x, and its x,
                // flipped, becomes view y; a 1080x1920 preview on a 1280x720 view maps (270, 480)
                // to (320, 540).
                this.cornerA.setY(  (height * (previewWidth - this.points[0].getX()) / previewWidth   ));

                this.cornerB.setX(  (width  * this.points[1].getY() / previewHeight ));
                this.cornerB.setY(  (height * (previewWidth - this.points[1].getX()) / previewWidth   ));

                this.cornerC.setX(  (width  * this.points[2].getY() / previewHeight ));
                this.cornerC.setY(  (height * (previewWidth - this.points[2].getX()) / previewWidth   ));

                float maxX = (Math.max(Math.max( PlotPoint.getX3(this.cornerA), PlotPoint.getX3(this.cornerB) ), PlotPoint.getX3(this.cornerC)));
                float minX = (Math.min(Math.min( PlotPoint.getX3(this.cornerA), PlotPoint.getX3(this.cornerB) ), PlotPoint.getX3(this.cornerC)));
                float difaX = maxX - minX;

                float maxY = (Math.max(Math.max( PlotPoint.getY3(this.cornerA), PlotPoint.getY3(this.cornerB) ), PlotPoint.getY3(this.cornerC)));
                float minY = (Math.min(Math.min( PlotPoint.getY3(this.cornerA), PlotPoint.getY3(this.cornerB) ), PlotPoint.getY3(this.cornerC)));
                float difaY = maxY - minY;


                float midX = difaX/2 + minX ;
                float midY = difaY/2 + minY;

                float size = difaX / 4;

                canvas.drawCircle(
                        midX,
                        midY,
                        size, paint);
            }

        }else{
            // Portrait with a wide preview: the preview's y, flipped, becomes view x, and its x
            // becomes view y; a 1920x1080 preview on a 720x1280 view maps (480, 270) to (540,
            // 320).
            if (previewWidth>previewHeight) {
                //height + width
                this.cornerA.setX(width - (width*this.points[0].getY()/previewHeight));
                this.cornerA.setY(  (height * this.points[0].getX() / previewWidth  ));

                this.cornerB.setX(width -  (width*this.points[1].getY()/previewHeight));
                this.cornerB.setY(  (height * this.points[1].getX() / previewWidth  ));

                this.cornerC.setX(width -  (width*this.points[2].getY()/previewHeight));
                this.cornerC.setY(  (height * this.points[2].getX() / previewWidth  ));

                float maxX = (Math.max(Math.max( PlotPoint.getX3(this.cornerA), PlotPoint.getX3(this.cornerB) ), PlotPoint.getX3(this.cornerC)));
                float minX = (Math.min(Math.min( PlotPoint.getX3(this.cornerA), PlotPoint.getX3(this.cornerB) ), PlotPoint.getX3(this.cornerC)));
                float difaX = maxX - minX;

                float maxY = (Math.max(Math.max( PlotPoint.getY3(this.cornerA), PlotPoint.getY3(this.cornerB) ), PlotPoint.getY3(this.cornerC)));
                float minY = (Math.min(Math.min( PlotPoint.getY3(this.cornerA), PlotPoint.getY3(this.cornerB) ), PlotPoint.getY3(this.cornerC)));
                float difaY = maxY - minY;


                float midX = difaX/2 + minX ;
                float midY = difaY/2 + minY;

                float size = difaX / 4;

                canvas.drawCircle(
                        midX,
                        midY,
                        size, paint);
            }else {
                //width +height
                this.cornerA.setX(  (width * this.points[0].getX() / previewWidth  ));
                // Portrait with a tall preview: the axes match, so coordinates are only scaled, as
                // in the first branch.
                this.cornerA.setY(  (height  *this.points[0].getY() / previewHeight ));

                this.cornerB.setX(  (width  * this.points[1].getX() / previewWidth  ));
                this.cornerB.setY(  (height * this.points[1].getY() / previewHeight ));

                this.cornerC.setX(  (width  * this.points[2].getX() / previewWidth  ));
                this.cornerC.setY(  (height * this.points[2].getY() / previewHeight ));

                float maxX = (Math.max(Math.max( PlotPoint.getX3(this.cornerA), PlotPoint.getX3(this.cornerB) ), PlotPoint.getX3(this.cornerC)));
                float minX = (Math.min(Math.min( PlotPoint.getX3(this.cornerA), PlotPoint.getX3(this.cornerB) ), PlotPoint.getX3(this.cornerC)));
                float difaX = maxX - minX;

                float maxY = (Math.max(Math.max( PlotPoint.getY3(this.cornerA), PlotPoint.getY3(this.cornerB) ), PlotPoint.getY3(this.cornerC)));
                float minY = (Math.min(Math.min( PlotPoint.getY3(this.cornerA), PlotPoint.getY3(this.cornerB) ), PlotPoint.getY3(this.cornerC)));
                float difaY = maxY - minY;


                float midX = difaX/2 + minX ;
                float midY = difaY/2 + minY;

                float size = difaX / 4;

                canvas.drawCircle(
                        midX,
                        midY,
                        size, paint);
            }
        }



    }

    /**
     * Takes a Configuration orientation constant; only ORIENTATION_LANDSCAPE is told apart, and
     * any other value takes the portrait mapping.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Keeps a reference to the caller's array, so later changes to its elements show in the next
     * draw.
     */
    public void setPoints(ResultPoint[] points) {
        this.points = points;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }




    /**
     * Plain mutable pair of view coordinates; getX3 and getY3 are static forms of the same field
     * reads as getX and getY.
     */
    public static class PlotPoint {
        public float x;
        public float y;

        public static float getX3(PlotPoint point) {
            return point.x;
        }

        public static float getY3(PlotPoint point) {
            return point.y;
        }

        public final float getX() {
            return this.x;
        }

        public final float getY() {
            return this.y;
        }


        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }
    }
}
