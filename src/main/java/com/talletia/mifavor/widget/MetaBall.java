/*
 * Draws the bridge that joins two circles, given as integer centers and radii, into one blob. draw
 * finds where the bridge meets each circle, builds two cubic Bézier edges between those points,
 * adds an arc of the first circle, and fills the path with the caller's paint. distance,
 * polarToCartesian and vectorLength are the small vector helpers it uses. Nothing is drawn when
 * either radius is 0, the centers are farther apart than maxDis, or one circle lies inside the
 * other.
 */
package com.talletia.mifavor.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class MetaBall {

    /**
     * Calculate the distance between two points
     * @param p1 point1
     * @param p2 point2
     * @return  the distance between two points
     */
    public final float distance(float[] p1, float[] p2) {
        // Index 0 is x and index 1 is y.
        float dx = p1[0] - p2[0], dy = p1[1] - p2[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Polar coordinates to rectangular coordinates
     * @param angle the angle
     * @param radius the radius
     * @return the result
     */
    public final float[] polarToCartesian(float angle, float radius) {
        // The angle is in radians, and the point is relative to the origin, so callers add a
        // center to it.
        float x = (float) (Math.cos(angle) * radius);
        float y = (float) (Math.sin(angle) * radius);

        return new float[] { x, y };
    }

    public void draw(Canvas canvas, int x1, int y1, int r1, int x2, int y2,
                     int r2, Paint paint, float handleHeight,
                     float cPointHeight, float maxDis) {
        // Reading centerX and width / 2 back from these rectangles gives the center and radius as
        // floats; circle1Rect also bounds the arc added later.
        RectF circle1Rect = new RectF();
        circle1Rect.left = x1 - r1;
        circle1Rect.top = y1 - r1;
        circle1Rect.right = circle1Rect.left + 2 * r1;
        circle1Rect.bottom = circle1Rect.top + 2 * r1;

        RectF circle2Rect = new RectF();
        circle2Rect.left = x2 - r2;
        circle2Rect.top = y2 - r2;
        circle2Rect.right = circle2Rect.left + 2 * r2;
        circle2Rect.bottom = circle2Rect.top + 2 * r2;

        float[] c1 = new float[] { circle1Rect.centerX(), circle1Rect.centerY() };
        float[] c2 = new float[] { circle2Rect.centerX(), circle2Rect.centerY() };
        float d = distance(c1, c2);

        float radius1 = circle1Rect.width() / 2;
        float radius2 = circle2Rect.width() / 2;

        float u1 = 0, u2 = 0;

        // no intersection
        if (radius1 == 0 || radius2 == 0) {
            // A zero radius would divide by zero in the acos terms below.
            return;
        }

        // The comparison is strict, so a distance exactly equal to maxDis still draws.
        if (d > maxDis) {
            return;
        }

        // When one circle contains the other there is no bridge to draw; this return also
        // guarantees d > 0 for the divisions by d below.
        if (d <= Math.abs(radius1 - radius2)) {
            return;
        }

        if (d < radius1 + radius2) { // intersecting
            // By the law of cosines, u1 and u2 are the angles at each center between the center
            // line and an intersection point. For example, radii 10 and 10 with d = 10 give
            // acos(0.5) = 60°. Circles that do not overlap keep 0.
            u1 = (float) Math.acos((radius1 * radius1 + d * d - radius2
                    * radius2)
                    / (2 * radius1 * d));
            u2 = (float) Math.acos((radius2 * radius2 + d * d - radius1
                    * radius1)
                    / (2 * radius2 * d));
        }

        float[] upDif = new float[] { c2[0] - c1[0], c2[1] - c1[1] };
        float upDir = (float) Math.atan2(upDif[1], upDif[0]);

        // This is the angle of the outer tangent points. Because |r1 - r2| < d here, the argument
        // lies in (-1, 1); equal radii give 90°.
        float maxSpread = (float) Math.acos((radius1 - radius2) / d);

        // handleHeight moves each attachment angle from the intersection angle (0) toward
        // maxSpread (1). The down angles are measured around upDir + π, facing the first circle.
        // For example, 60° and 90° with handleHeight 0.5 give upDir + 75°.
        float upAngle1 = upDir + u1 + (maxSpread - u1) * handleHeight;
        float upAngle2 = upDir - u1 - (maxSpread - u1) * handleHeight;
        float downAngle1 = (float) (upDir + Math.PI - u2 - (Math.PI - u2 - maxSpread) * handleHeight);
        float downAngle2 = (float) (upDir - Math.PI + u2 + (Math.PI - u2 - maxSpread) * handleHeight);

        float[] p1a = polarToCartesian(upAngle1, radius1);
        float[] p1b = polarToCartesian(upAngle2, radius1);
        float[] p2a = polarToCartesian(downAngle1, radius2);
        float[] p2b = polarToCartesian(downAngle2, radius2);

        // Move the points from relative to the circle centers into canvas coordinates
        p1a = new float[] { p1a[0] + c1[0], p1a[1] + c1[1] };
        p1b = new float[] { p1b[0] + c1[0], p1b[1] + c1[1] };
        p2a = new float[] { p2a[0] + c2[0], p2a[1] + c2[1] };
        p2b = new float[] { p2b[0] + c2[0], p2b[1] + c2[1] };

        float totalRadius = (radius1 + radius2);
        // The handle scale is the smaller of handleHeight * cPointHeight and the gap from p1a to
        // p2a divided by the summed radii. It is then reduced by min(1, 2d / (r1 + r2)): d = 5
        // with radii 10 and 10 halves it.
        float d2Base = Math.min(handleHeight * cPointHeight,
                vectorLength(new float[] {p1a[0] - p2a[0], p1a[1] - p2a[1]})
                        / totalRadius);
        // Adjust control point handles if distance between metaballs is low
        d2Base *= Math.min(1, d * 2 / totalRadius);

        // Calculate new control point handles for each path segment
        float r1Handle = radius1 * d2Base;
        float r2Handle = radius2 * d2Base;
        // Each handle is turned 90° from its radius, so the curves meet the circles tangentially.
        float[] h1a = polarToCartesian(upAngle1 - (float) Math.PI / 2, r1Handle);
        float[] h2a = polarToCartesian(downAngle1 + (float) Math.PI / 2, r2Handle);

        float[] h2b = polarToCartesian(downAngle2 - (float) Math.PI / 2, r2Handle);
        float[] h1b = polarToCartesian(upAngle2 + (float) Math.PI / 2, r1Handle);

        // These are the angles, in degrees, of the lines from the first circle's center to p1b and
        // p2b, taken from their slopes; they set the arc's start and sweep.
        float handleXOrigin = (float) Math.toDegrees(Math.atan((p1b[1] - y1) / (p1b[0] - x1)));
        float handleXG = (float) Math.toDegrees(Math.atan((p2b[1] - y1) / (p2b[0] - x1)));
        if (handleXG > 180) {
            handleXOrigin = handleXG - 90;
        } else {
            if (handleXOrigin > 180) {
                handleXOrigin -= 90;
            }
        }

        // Create path  and circle
        Path path = new Path();
        // The edge runs from p1a along a curve to p2a, straight across the second circle to p2b,
        // and back along a curve to p1b. addArc then starts a separate contour on the first
        // circle.
        path.moveTo(p1a[0], p1a[1]);
        path.cubicTo(p1a[0] + h1a[0], p1a[1] + h1a[1], p2a[0] + h2a[0], p2a[1] + h2a[1], p2a[0],
                p2a[1]);
        path.lineTo(p2b[0], p2b[1]);
        path.cubicTo(p2b[0] + h2b[0], p2b[1] + h2b[1], p1b[0] + h1b[0], p1b[1] + h1b[1], p1b[0],
                p1b[1]);
        path.addArc(circle1Rect, handleXOrigin - 90, handleXG - 90);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Calculate the length of the vector translated to rectangular coordinates
     *
     * @param value the result obtained by converting polar coordinates to rectangular coordinates
     * @return the length of the vector
     */
    public final float vectorLength(float[] value) {
        // Gives the same result as distance measured from the origin.
        return (float) Math.sqrt(value[0] * value[0] + value[1] * value[1]);
    }
}
