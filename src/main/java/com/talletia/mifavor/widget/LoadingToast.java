package com.talletia.mifavor.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.talletia.extres.R;

/**
 * A floating view presented on top of the application, just like a system toast.
 * The toast obtained by makeText needs to call the show method to present it.
 */
public class LoadingToast {

    /** Show the view for a short period of time. */
    public static final int LENGTH_SHORT = 2000;

    /** Show the view for a long period of time. */
    public static final int LENGTH_LONG = 3500;

    /** Show the view for ten seconds. */
    public static final int LENGTH_INDEFINITE = 10000;

    public static final String TAG = "LoadingToast";

    /**
     * Shared by getInstance and makeText, so every makeText call reconfigures and returns this one
     * object.
     */
    public static LoadingToast instance;

    public int duration;

    public int gravity;

    public int xOffset;

    public int yOffset;

    public float horizontalMargin;

    public float verticalMargin;

    public View view;

    public View attachedView;

    public WindowManager windowManager;

    /**
     * Bound to the Looper of the thread that builds the first instance; show, cancel and both
     * runnables run there.
     */
    public final Handler handler = new Handler();

    public final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    public Context context;

    public LoadingToast(Context context) {
        this.context = context;
        gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        initWindowParams(context);
    }

    /**
     * Only the first caller's application context is kept; later contexts are ignored.
     */
    public static LoadingToast getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new LoadingToast(appContext);
        }
        return instance;
    }

    /**
     * Creates a LoadingToast showing the given text.
     *
     * @param context application context
     * @param text    the text string of toast.
     * @param duration may be {@link LoadingToast#LENGTH_SHORT},
     *                 {@link LoadingToast#LENGTH_LONG}, {@link LoadingToast#LENGTH_INDEFINITE}
     * @return the toast object
     */
    public static LoadingToast makeText(Context context, CharSequence text, int duration) {
        // Inflated with no parent because the window manager hosts it. A new view set while
        // another is shown replaces it on the next show.
        Context appContext = context.getApplicationContext();
        LoadingToast instance = LoadingToast.getInstance(appContext);
        LayoutInflater inflater = (LayoutInflater)
                appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View loadingToast = inflater.inflate(R.layout.transient_notification_loading_toast, null);
        TextView tv = loadingToast.findViewById(android.R.id.message);
        tv.setText(text);
        instance.setView(loadingToast);
        instance.view = loadingToast;
        instance.duration = duration;
        return instance;
    }

    /**
     * removeViewImmediate is only called while the view has a parent, so a view that never
     * attached or was already removed is just forgotten.
     */
    public final void removeView() {
        if (attachedView != null) {
            if (attachedView.getParent() != null) {
                windowManager.removeViewImmediate(attachedView);
            }
            attachedView = null;
        }
    }

    /**
     * Drops any pending timed hide and posts an immediate one, so removal runs on the handler's
     * thread.
     */
    public void cancel() {
        handler.removeCallbacks(cancelRunnable);
        handler.post(cancelRunnable);
    }

    /**
     * Does nothing when the current view is already attached. Otherwise the old one is removed
     * first, so at most one toast window exists.
     */
    public final void addView() {
        if (attachedView != view) {
            removeView();
            attachedView = view;
            Configuration config = attachedView.getContext().getResources().getConfiguration();
            // Resolves START and END against the layout direction into absolute LEFT and RIGHT for
            // the window.
            final int absoluteGravity = Gravity.getAbsoluteGravity(this.gravity, config.getLayoutDirection());
            layoutParams.gravity = absoluteGravity;
            if ((absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK)
                    == Gravity.FILL_HORIZONTAL) {
                layoutParams.horizontalWeight = 1.0f;
            }
            if ((absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK)
                    == Gravity.FILL_VERTICAL) {
                layoutParams.verticalWeight = 1.0f;
            }
            layoutParams.x = this.xOffset;
            layoutParams.y = this.yOffset;
            layoutParams.verticalMargin = verticalMargin;
            layoutParams.horizontalMargin = horizontalMargin;
            // Adding an overlay window can fail, for example without permission to draw overlays.
            // The error is only logged and attachedView stays set, so a later show of the same
            // view does not retry.
            try {
                windowManager.addView(attachedView, layoutParams);
            } catch (Exception e) {
                Log.i(TAG, "Exception :" + e);
            }
        }
    }

    public final void initWindowParams(Context context) {
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window never takes focus and lets touches outside it reach the windows behind, while
        // keeping the screen on.
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = R.style.Animation_LoadingToast_ZTE;
        // From API 26, apps must use TYPE_APPLICATION_OVERLAY for overlay windows; earlier
        // releases use the system overlay type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        layoutParams.setTitle("Toast");
        windowManager = (WindowManager) context.getApplicationContext().
                getSystemService(Context.WINDOW_SERVICE);
        yOffset = 0;
    }

    public int getDuration() {
        return duration;
    }

    public int getGravity() {
        return gravity;
    }

    public float getHorizontalMargin() {
        return horizontalMargin;
    }

    public float getVerticalMargin() {
        return verticalMargin;
    }

    public View getView() {
        return view;
    }

    public int getXOffset() {
        return xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    /**
     * Set how long to show the view for.
     * @param duration LoadingToast.LENGTH_SHORT or LoadingToast.LENGTH_LONG.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Sets the location at which the notification should appear on the screen.
     *
     * @param gravity        gravity
     * @param xOffset        What amount to shift the view from
     *                       the location defined by the gravity.
     * @param yOffset        What amount to shift the view from
     *                       the location defined by the gravity.
     */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    /**
     * Set the margins of the view.
     *
     * @param horizontalMargin The horizontal margin, as a percentage of the container width,
     *                         between the container's edges and the notification
     * @param verticalMargin   The vertical margin, as a percentage of the container height,
     *                         between the container's edges and the notification
     */
    public void setMargin(float horizontalMargin, float verticalMargin) {
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
    }

    /**
     * Set the view to show.
     * @param view The view to show.
     * @see LoadingToast#makeText(Context, CharSequence, int)
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * Update the text in an Toast that was previously created using the
     * {@link #makeText(Context, CharSequence, int)} method.
     *
     * @param resId The new text for the Toast.
     */
    public void setText(int resId) {
        setText(context.getText(resId));
    }

    /**
     * Update the text in an Toast that was previously created using the
     * {@link #makeText(Context, CharSequence, int)} method.
     *
     * @param s The new text for the Toast.
     */
    public void setText(CharSequence s) {
        // Only a view holding a TextView with id android.R.id.message can be updated; anything
        // else throws.
        final View view = this.view;
        if (view == null) {
            throw new RuntimeException("This Toast was not created with Toast.makeText()");
        } else {
            final TextView tv = view.findViewById(android.R.id.message);
            if (tv == null) {
                throw new RuntimeException("This Toast was not created with Toast.makeText()");
            } else {
                tv.setText(s);
            }
        }
    }

    public void show() {
        // Duration is in milliseconds and goes straight to postDelayed. Removing the pending hide
        // first means a repeated show restarts the timer instead of hiding early.
        handler.post(showRunnable);
        handler.removeCallbacks(cancelRunnable);
        handler.postDelayed(cancelRunnable, duration);
    }

    public static void doShow(LoadingToast loadingToast) {
        loadingToast.addView();
    }

    public final Runnable showRunnable = new Runnable() {
        @Override public void run() {
            doShow(LoadingToast.this);
        }
    };

    public final Runnable cancelRunnable = new Runnable() {
        @Override public void run() {
            doHide(LoadingToast.this);
        }
    };

    public static void doHide(LoadingToast loadingToast) {
        loadingToast.removeView();
    }
}
