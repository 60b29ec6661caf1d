/*
 * A circular direction pad built on FrameLayout draws a base bitmap and, while a ring segment is
 * pressed, overlays the matching arrow bitmap, then reports presses to an OnSteerListener.
 * onSizeChanged records the size, onDraw derives the center and ring radii from it, and
 * getTouchSector uses those values to sort a touch into one of four quadrant sectors. onTouchEvent
 * sends each event to handlePlainTouch, which reports one press and one stop, or, when ptzMode is
 * 2, to handleTimedTouch. handleTimedTouch repeats the press every pressInterval ms through
 * delayHandler and timeUpHandler until the sixth tick marks a long press. Hit testing needs onDraw
 * to have run at least once, because the radii stay 0 until then.
 */
package com.talletia.smarthome.mediaplayer.view.Directionkey;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.mediaplayer.R;

/**
 * Public fields hold both drawing state and press state: the touch handlers write direction and
 * pressed, onDraw reads them, and each such change is followed by invalidate() so the overlay is
 * redrawn.
 */
public class NewCloudDirectionLayout extends FrameLayout {
    public static final int MODE_SINGLE = 1;
    public Bitmap centerArrow; // 图片：按钮主体
    public Bitmap downArrow; // 图片：向下按钮
    /**
     * Receives the press, stop and touch callbacks; each call site checks it for null, so a pad
     * with no listener still draws its pressed state.
     */
    public OnSteerListener listener;
    public Bitmap leftArrow; // 图片：向左按钮
    public int outerRadius; // 按钮区域的外圆半径
    public Bitmap rightArrow; // 图片：向右按钮
    public int height; // 控件高度
    public int innerRadius; // 按钮区域的内圆半径
    public Bitmap upArrow; // 图片：向上按钮
    public int width; // 控件宽度
    /**
     * Set in onDraw from width and height and read by getTouchSector, so hit testing uses the
     * values from the latest draw.
     */
    public int centerX, centerY; // 绘制中心

    /**
     * Chooses the touch handler in onTouchEvent: 2 selects handleTimedTouch with repeating
     * callbacks, and any other value, including the default 0, selects handlePlainTouch.
     */
    public int ptzMode;

    /**
     * 各角度扇形所代表的按钮（方向）
     */
    public enum Dir {Left, Right, Top, Bottom, CENTER}

    public Dir direction = Dir.CENTER; // 记录当前活动扇形（按钮）的方向
    public boolean pressed; // 记录当前按钮是否被按中
    public int touchAngle = -1; // 记录当前点击区域所在扇区的角度，用于判断扇区是否有效
    /**
     * 长按标识
     */
    public int longPress = 0;
    /**
     * 长按按钮时，按钮按下的计数
     */
    public int pressCount = 0;
    /**
     * Created on the thread that builds the view and used only for pressRunnable; stopTimer clears
     * everything queued on it.
     */
    public Handler delayHandler = new Handler();
    /**
     * 长按按钮时，设置按钮按下的间隔，单位ms
     */
    public int pressInterval = 50;

    public NewCloudDirectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 使该控件调用onDraw进行绘制
        setWillNotDraw(false);

        initArrows(); // 初始化图片资源
        Log.d("NewCloudDirectionLayout", "mPtz = " + ptzMode);
        // Each tick, 50 ms apart by default, counts one more press and hands a message to
        // timeUpHandler; the runnable reposts itself until the sixth tick sets longPress, so with
        // the default interval a hold becomes long after about 300 ms.
        pressRunnable = new Runnable() {
            public void run() {
                pressCount++;
                // 如果连续按住6次，就认为是长按
                if (pressCount >= 6) {
                    longPress = 1;
                }
                // The listener is called from timeUpHandler rather than here, and arg2 = 1 is the
                // only value its handleMessage acts on.
                android.os.Message msg = timeUpHandler.obtainMessage();
                msg.arg2 = 1;
                timeUpHandler.sendMessage(msg);
                if (longPress == 0) {
                    delayHandler.postDelayed(this, pressInterval);
                }
            }
        };
    }

    /**
     * Receives the tick messages from pressRunnable; because stopTimer clears only delayHandler, a
     * tick already queued here can still arrive after release, when direction is back to CENTER
     * and no direction callback fires.
     */
    public Handler timeUpHandler = new TimeUpHandler();

    public class TimeUpHandler extends android.os.Handler {
        /**
         * Reports the held direction with the current longPress value: ticks one to five pass 0
         * and the sixth passes 1, after which the timer is stopped so no further ticks are
         * scheduled.
         */
        public void handleMessage(android.os.Message msg) {
            switch (msg.arg2) {
                case 1:
                    Log.d("presscheck", "MSG_TIME_UP count:" + pressCount + "isLongPress = " + longPress + "curCirlDir = " + direction);
                    if (listener != null) {
                        if (direction == Dir.Bottom) {
                            listener.onBottomTouch(longPress);
                        } else if (direction == Dir.Left) {
                            listener.onLeftTouch(longPress);
                        } else if (direction == Dir.Top) {
                            listener.onTopTouch(longPress);
                        } else if (direction == Dir.Right) {
                            listener.onRightTouch(longPress);
                        }
                    }
                    if (longPress == 1) {
                        stopTimer();
                        Log.d("presscheck", "isLongPress is true stop timer...");
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * true loads the unscaled black set and false the camera set scaled by 1.4; neither branch
     * calls invalidate, so the new bitmaps show on the next draw, and the onLayout shrink applies
     * only at the next layout.
     */
    public void changePaint(boolean istrue) {
        if (istrue) {
            this.loadBlackArrows();
        } else {
            this.loadCameraArrows();
        }
    }

    /**
     * The int passed to the direction callbacks and to onStop is 1 for a long press in timed mode;
     * plain mode always passes 0.
     */
    public interface OnSteerListener {
        /**
         * 右键按下时触发事件
         */
        void onRightTouch(int data);
        /**
         * 手指按下时触发事件
         */
        void onTouchDown();
        void onTouchLeave();

        /**
         * 左键按下时触发事件
         */
        void onLeftTouch(int data);

        /**
         * 上键按下时触发事件
         */
        void onTopTouch(int data);

        /**
         * 下键按下时触发事件
         */
        void onBottomTouch(int data);

        /**
         * 重置事件
         */
        void onReset();

        /**
         * 停止按键转动事件
         */
        void onStop(int data);
    }

    /**
     * 定时处理Touch事件
     */
    public final boolean handleTimedTouch(MotionEvent event) {

        Log.d("doevent", "event.getAction() =" + event.getAction());

        final float x = event.getX();
        final float y = event.getY(); // 获取点击位置坐标

        Runnable myRunnable;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing the pending runnable first ends the repeat before the stop and leave
                // callbacks run.
                stopTimer();
                pressed = false;
                // 长按之后抬起时才发送onStop
                if (listener != null) {
                    // pressCount reaches 6 only when the hold lasted into a long press, so onStop
                    // follows a long press and never a short tap; onTouchLeave fires in both
                    // cases.
                    if (pressCount >= 6) {
                        Log.d("presscheck", "count >= 6 send stop...");
                        if (Dir.CENTER != direction) {
                            listener.onStop(1);
                        }
                        pressCount = 0;
                        longPress = 0;
                    }
                    listener.onTouchLeave();
                }
                // Resetting here starts the next press from tick 0, and direction CENTER turns any
                // late tick message into a no-op.
                pressCount = 0;
                direction = Dir.CENTER;
                invalidate();
                break;

            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onTouchDown();
                }
                myRunnable = pressRunnable;
                // The timer is posted before the sector is checked, so a touch outside the ring
                // still ticks up to the long-press limit, but with direction still CENTER from the
                // last release no direction callback fires.
                delayHandler.postDelayed(myRunnable, pressInterval);
                touchAngle = getTouchSector(x, y); // 测定点击的扇区
                // Only the quadrant values 45, 135, 225 and 315 pass this test, since
                // getTouchSector returns -1 for everything else.
                if (touchAngle > 0) {
                    pressed = true; // 标记按中
                    // 根据当前点击角度判断哪个按钮方向被按中
                    switch (touchAngle) {
                        // Angles follow screen coordinates, where y grows downward: 45 is below
                        // the center, 225 above it, 315 to the right and 135 to the left.
                        case 45:
                            direction = Dir.Bottom;
                            break;
                        case 135:
                            direction = Dir.Left;
                            break;
                        case 225:
                            direction = Dir.Top;
                            break;
                        case 315:
                            direction = Dir.Right;
                            break;
                        case -1: // 无效区域
                        case 0:
                        default:
                            direction = Dir.CENTER;
                            break;
                    }

                    // 触发按钮按下事件
                    if (this.listener != null) {
                        if (direction == Dir.Bottom) {
                            // This immediate callback is the first of the repeated presses; the
                            // ticks from pressRunnable then follow every pressInterval ms.
                            listener.onBottomTouch(longPress);
                        } else if (direction == Dir.Left) {
                            listener.onLeftTouch(longPress);
                        } else if (direction == Dir.Top) {
                            listener.onTopTouch(longPress);
                        } else if (direction == Dir.Right) {
                            listener.onRightTouch(longPress);
                        }
                    }

                    if (longPress == 1) {
                        stopTimer();
                        Log.d("presscheck", "isLongPress is true stop timer...");
                    }
                    invalidate();
                }
                // 否则点击区域无效
                 break;
            default:
                break;
        }
        return true;

    }

    /**
     * Plain mode makes one direction callback with 0 on ACTION_DOWN and calls onStop(0) and
     * onTouchLeave on release, with no timer; ACTION_MOVE changes nothing, so the direction chosen
     * at touch-down holds until release.
     */
    public final boolean handlePlainTouch(MotionEvent event) {

        final float x = event.getX();
        final float y = event.getY(); // 获取点击位置坐标

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                // onStop从逻辑上作为方法始终进行调用。
                if (listener != null) {
                    // This runs on every release, even when the touch began outside the ring and
                    // no direction was reported.
                    listener.onStop(0);
                    listener.onTouchLeave();
                }
                direction = Dir.CENTER;
                invalidate();
                break;

            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onTouchDown();
                }
                touchAngle = getTouchSector(x, y); // 测定点击的扇区
                if (touchAngle > 0) {
                    pressed = true; // 标记按中
                    // 根据当前点击角度判断哪个按钮方向被按中
                    switch (touchAngle) {
                        case 45:
                            direction = Dir.Bottom;
                            break;
                        case 135:
                            direction = Dir.Left;
                            break;
                        case 225:
                            direction = Dir.Top;
                            break;
                        case 315:
                            direction = Dir.Right;
                            break;
                        case -1: // 无效区域
                        case 0:
                        default:
                            direction = Dir.CENTER;
                            break;
                    }

                    // 触发按钮按下事件
                    if (this.listener != null) {
                        if (direction == Dir.Bottom) {
                            listener.onBottomTouch(0);
                        } else if (direction == Dir.Left) {
                            listener.onLeftTouch(0);
                        } else if (direction == Dir.Top) {
                            listener.onTopTouch(0);
                        } else if (direction == Dir.Right) {
                            listener.onRightTouch(0);
                        }
                    }
                    invalidate();
                }
                // 否则点击区域无效
                 break;
            default:
                break;
        }
        return true;

    }

    public Runnable pressRunnable;

    /**
     * 缩放bitmap的方法
     */
    public final Bitmap ScaleBitmap(Bitmap bitmap, float dst) {
        // Returns a new bitmap of about w*dst by h*dst pixels, e.g. 100x80 at 1.4 gives 140x112;
        // filtering is off, so the enlargement copies nearest pixels.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // 按dst比例缩放宽高
        matrix.postScale(dst, dst);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
    }

    /**
     * 加载加载按钮图片
     */
    public final void loadBlackArrows() {
        // No extra scaling is applied here, unlike the camera set.
        this.centerArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_full_black);
        this.upArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_full_black_up);
        this.rightArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_full_black_right);
        this.downArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_full_black_down);
        this.leftArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_full_black_left);
    }

    /**
     * 加载控制云台按钮图片
     */
    public final void loadCameraArrows() {
        this.centerArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.camera_arrow);
        this.upArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.camera_arrow_up);
        this.rightArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.camera_arrow_right);
        this.downArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.camera_arrow_down);
        this.leftArrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.camera_arrow_left);
        // All five bitmaps are enlarged by the same factor, so the arrow overlays stay aligned
        // with the base drawn in the same rectangle.
        this.centerArrow = this.ScaleBitmap(this.centerArrow, 1.4f);
        this.upArrow = this.ScaleBitmap(this.upArrow, 1.4f);
        this.rightArrow = this.ScaleBitmap(this.rightArrow, 1.4f);
        this.downArrow = this.ScaleBitmap(this.downArrow, 1.4f);
        this.leftArrow = this.ScaleBitmap(this.leftArrow, 1.4f);
    }

    /**
     * 获取当前点击位置所在的扇形区域
     *
     * @param x 点击位置的X坐标
     * @param y 点击位置的Y坐标
     * @return 扇区角度，无效时为-1
     */
    public final int getTouchSector(final float x, final float y) {
        // 点击位置到圆心的距离
        double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));

        // For a view 320 px tall, outerRadius is 160 and innerRadius 60, so only touches 60 to 160
        // px from the center count.
        if (distance > outerRadius || distance < innerRadius) {
            // 如果点击的位置在按钮区域外，或者在按钮中心区域中，属于无效点击
            return -1;
        } else {
            // 允许点击的情形

            // 按斜率划分扇区
            final double slope = (y - centerY) / (x - centerX);

            // The division is in float. When x equals centerX, the slope is ±Infinity and lands in
            // the up/down branch. Slopes of exactly 1 and -1 both count as left/right.
            if (slope >= -1 && slope <= 1) {
                // 左或右
                if (x - centerX > 0) {
                    // 右
                    return 315;
                } else {
                    // 左
                    return 135;
                }
            } else if (slope > 1 || slope < -1) {
                // 上或下
                if (y - centerY > 0) {
                    // 下面
                    return 45;
                } else {
                    // Reached for a touch above the center, e.g. 10 px right and 30 px up: the
                    // slope is -30/10 = -3 and dy is negative, so 225, which maps to Top.
                    return 225;
                }
            }
        }
        // Reached only when the slope is NaN, that is when the touch sits exactly on the center
        // and innerRadius is 0, as before the first draw.
        return -1;
    }

    /**
     * 初始化图片
     */
    public final void initArrows() {
        // The camera set is the initial look; changePaint can swap it later.
        this.loadCameraArrows();
    }

    /**
     * 中止定时器
     */
    public final void stopTimer() {
        Log.d("presscheck", "==stopTimer!!! ");
        // A null token removes every pending runnable and message on delayHandler, not just
        // pressRunnable.
        delayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 更新中心位置
        centerX = width / 2;
        centerY = height / 2;

        // 更新圆半径（最大最小弧半径）
        outerRadius = height / 2;
        // The integer division runs first: height 100 gives 100/16 = 6, times 3 = 18, slightly
        // less than 3/16 of 100.
        innerRadius = height / 16 * 3;

        // 创建一个画笔
        Paint paint = new Paint();
        // 保证图片透明部分透出原图片
        canvas.drawColor(Color.TRANSPARENT);
        // 绘制中心按钮主体位置正中
        canvas.drawBitmap(centerArrow, null,
                new Rect(centerX - centerArrow.getWidth() / 2, centerY - centerArrow.getHeight() / 2,
                        centerX + centerArrow.getWidth() / 2, centerY + centerArrow.getHeight() / 2),
                paint);

        // Each arrow bitmap is drawn into the base bitmap's rectangle, so it is scaled to the size
        // of the base and overlays it exactly.
        if (pressed) {
            // 如果当前为按中状态，则在当前对应方向绘制方向按钮
            if (direction == Dir.Bottom) {
                canvas.drawBitmap(downArrow, null,
                        new Rect(centerX - centerArrow.getWidth() / 2,
                                centerY - centerArrow.getHeight() / 2,
                                centerX + centerArrow.getWidth() / 2,
                                centerY + centerArrow.getHeight() / 2),
                        paint);

            } else if (direction == Dir.Left) {
                canvas.drawBitmap(leftArrow, null,
                        new Rect(centerX - centerArrow.getWidth() / 2,
                                centerY - centerArrow.getHeight() / 2,
                                centerX + centerArrow.getWidth() / 2,
                                centerY + centerArrow.getHeight() / 2),
                        paint);

            } else if (direction == Dir.Top) {
                canvas.drawBitmap(upArrow, null,
                        new Rect(centerX - centerArrow.getWidth() / 2,
                                centerY - centerArrow.getHeight() / 2,
                                centerX + centerArrow.getWidth() / 2,
                                centerY + centerArrow.getHeight() / 2),
                        paint);

            } else if (direction == Dir.Right) {
                canvas.drawBitmap(rightArrow, null,
                        new Rect(centerX - centerArrow.getWidth() / 2,
                                centerY - centerArrow.getHeight() / 2,
                                centerX + centerArrow.getWidth() / 2,
                                centerY + centerArrow.getHeight() / 2),
                        paint);
            }
        }
    }

    /**
     * width and height come from onSizeChanged, which the framework calls before onLayout when the
     * size changes; only when the base is wider than the view are all five bitmaps replaced by
     * copies stretched to exactly width by height, which can change their aspect ratio.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // 更新圆图片尺寸（保证随着控件变化缩放）
        if (this.centerArrow != null && this.centerArrow.getWidth() > this.width) {
            centerArrow = Bitmap.createScaledBitmap(centerArrow, this.width, this.height, false);
            upArrow = Bitmap.createScaledBitmap(upArrow, this.width, this.height, false);
            rightArrow = Bitmap.createScaledBitmap(rightArrow, this.width, this.height, false);
            leftArrow = Bitmap.createScaledBitmap(leftArrow, this.width, this.height, false);
            downArrow = Bitmap.createScaledBitmap(downArrow, this.width, this.height, false);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        height = h;
        width = w;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("presscheck", "onTouchEvent event = " + event.getAction() + "mPtz = " + ptzMode);
        if (ptzMode == 2) {
            this.handleTimedTouch(event);
        } else {
            this.handlePlainTouch(event);

        }

        // Consuming every event, whatever the handler returns, keeps the view receiving the rest
        // of the gesture after ACTION_DOWN, including the ACTION_UP that ends a press.
        return true;
    }

    public NewCloudDirectionLayout.OnSteerListener getListener() {
        return listener;
    }

    public void setListener(NewCloudDirectionLayout.OnSteerListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect from the next touch event, since onTouchEvent reads ptzMode on every call.
     */
    public void setmPtz(int mPtz) {
        this.ptzMode = mPtz;
    }
}
