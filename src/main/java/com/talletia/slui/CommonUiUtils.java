/*
 * Static helpers for Android UI: reading screen size in pixels and inches, converting dp to
 * pixels, toggling system bar appearance, styling dialog windows, and replacing the current
 * activity with another. None of them holds state; each reads from or writes to the Context,
 * Activity or Window passed in. The dialog builders call initDialogWindow on each dialog they
 * create, and calculateScreenDensity builds on getScreenInches.
 */
package com.talletia.slui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

/**
 * @brief 通用UI相关的util
 *
 */
public class CommonUiUtils {

  public static final String TAG = "CommonUiUtils";

  public static final int MIN_PPI = 360;

  /**
   * @desc:获取屏幕尺寸（英寸）
   */

  public static float getScreenInches(Context context) {
    // Finds the diagonal size by dividing the pixel counts by the physical dots per inch on each
    // axis. For example, 1080 by 2400 pixels at 400 dpi gives 2.7 and 6.0 inches and a diagonal of
    // about 6.58.
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    windowManager.getDefaultDisplay().getMetrics(metrics);

    // 获取屏幕的宽和高（像素值）
    float screenWidthInPixels = metrics.widthPixels;
    float screenHeightInPixels = metrics.heightPixels;

    // 转换为英寸
    float screenWidthInInches = screenWidthInPixels / metrics.xdpi;
    float screenHeightInInches = screenHeightInPixels / metrics.ydpi;

    // 计算屏幕对角线尺寸（英寸）
    float screenInches = (float) Math.sqrt(Math.pow(screenWidthInInches, 2) + Math.pow(screenHeightInInches, 2));

    return screenInches;
  }

  public static float calculateScreenDensity(Context context) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);

    // 获取屏幕的宽和高（像素值）
    float screenWidthInPixels = metrics.widthPixels;
    float screenHeightInPixels = metrics.heightPixels;

    float screenInches = getScreenInches(context);

    Log.d(TAG, "screenWidthInPixels:" + screenWidthInPixels);
    Log.d(TAG, "screenHeightInPixels:" + screenHeightInPixels);
    Log.d(TAG, "screenInches:" + screenInches);

    // Divides the pixels along the diagonal by its length in inches. For the same 1080 by 2400
    // screen that is about 2632 over 6.58, which comes to 400 when both axes share one dpi.
    float screenDensity = (float) Math.sqrt(Math.pow(screenWidthInPixels, 2) + Math.pow(screenHeightInPixels, 2)) / screenInches;

    return screenDensity;
  }


  /**
   * The cast truncates toward zero, so 10 dp at a density of 2.75 gives 27 rather than 28.
   */
  public static int dp2px(Context context,float dpVal) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dpVal, context.getResources().getDisplayMetrics());
  }


  /**
   * OR-ing keeps the existing decor flags, and the layout then extends under the status bar. The
   * draws-system-bar-backgrounds flag is what lets the transparent status bar color take effect.
   */
  public static void fullScreen(Activity activity) {
    Window window = activity.getWindow();
    window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(Color.TRANSPARENT);
  }

  public static int getScreenHeight(Context context){
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    // getMetrics reports the app's usable area, which can leave out system decorations, while the
    // real-size methods below report the whole display.
    windowManager.getDefaultDisplay().getMetrics(metrics);
    return metrics.heightPixels;
  }

  public static int getScreenRealHeight(Context context){
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Point point = new Point();
    windowManager.getDefaultDisplay().getRealSize(point);
    return point.y;
  }

  public static int getScreenRealWidth(Context context){
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Point point = new Point();
    windowManager.getDefaultDisplay().getRealSize(point);
    return point.x;
  }

  public static int getScreenWidth(Context context){
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(metrics);
    return metrics.widthPixels;
  }

  /**
   * Extras are copied, and the new-task and clear-top flags added, only when dataBundle is
   * non-null. In either case the current activity finishes right after starting the target.
   */
  public static void goToActivityWithFinish(Activity currentActivity,Class targetActivityClass, Intent dataBundle) {
    Intent intent = new Intent(currentActivity, targetActivityClass);
    if (dataBundle != null) {
      Bundle extras = dataBundle.getExtras();
      if (extras != null) {
        intent.putExtras(extras);
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      Log.d(TAG, "goToActivityWithFinish:" + extras);
    }
    currentActivity.startActivity(intent);
    currentActivity.finish();
  }

  /**
   * Makes dialog windows span the full width and sit at the bottom of the screen, with the
   * library's background drawable.
   */
  public static void initDialogWindow(Window window) {
    WindowManager.LayoutParams windowParams = window.getAttributes();
    windowParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
    window.setGravity(Gravity.BOTTOM);
    window.setAttributes(windowParams);
    window.setBackgroundDrawableResource(R.drawable.zte_dialog_background);
  }

  public static boolean isDarkMode(Context context) {
    // Tests only the night-yes bit of the UI mode, so a night-no or undefined setting returns
    // false.
    return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_YES)
            != 0;
  }

  public static void setCardBackground(Toolbar toolbar,Activity activity){
    toolbar.setBackgroundColor(activity.getColor(R.color.cardview_activity_color));
    CommonUiUtils.fullScreen(activity);
  }


  /**
   * OR sets the light navigation bar flag and AND with its complement clears it, leaving every
   * other visibility flag as it was.
   */
  public static void setLightNavigationBar(Activity activity, boolean isLight) {
    Window window = activity.getWindow();
    int oldDecorFitsSystemWindows = window.getDecorView().getSystemUiVisibility();
    if (isLight) {
      window.getDecorView().setSystemUiVisibility(oldDecorFitsSystemWindows | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    } else {
      window.getDecorView().setSystemUiVisibility(oldDecorFitsSystemWindows & (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }
  }

  public static void setLightStatusbar(Activity activity, boolean isLight) {
    Window window = activity.getWindow();
    if (isLight) {
      window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    } else {
      window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }
  }


  /**
   * Resolves the target implicitly from the action name. Here setFlags overwrites the intent's
   * flags before clear-top is added.
   */
  public static void goToActivityWithFinish(Activity currentActivity,String actionName, Intent dataBundle) {
    Intent intent = new Intent(actionName);
    if (dataBundle != null) {
      Bundle extras = dataBundle.getExtras();
      if (extras != null) {
        intent.putExtras(extras);
      }
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      Log.d(TAG, "goToActivityWithFinish:" + extras);
    }
    currentActivity.startActivity(intent);
    currentActivity.finish();
  }




}
