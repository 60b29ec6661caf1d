/*
 * Static helpers for widget code: they compute perceived brightness of colors and bitmaps, convert
 * dp to pixels, clamp values, round bitmap corners, choose light or dark navigation-bar icons,
 * read system properties and settings, and keep per-widget colors in shared preferences.
 * Brightness flows from getBrightness into setSoftKeyColor, where it is compared with
 * STATUSBAR_LIGHT_THRESHHOLD. Each switch, radio and check color pair writes and reads its own
 * preferences file under the shared colorKey. The class holds no mutable instance state, and no
 * call depends on another having been made first.
 */
package com.talletia.mifavor.widget;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.talletia.extres.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Utils {

    public static final int DEFAULT_COLOR = 0xff318bde;

    /**
     * Compared against getBrightness results, which fall between 0 and at most 255, so a value of
     * 190 counts only fairly pale colors as light.
     */
    public static final int STATUSBAR_LIGHT_THRESHHOLD = 190;
    public static final String logTag = "Utils";
    public static final String Version = "4.0.1.0505";

    /**
     * Constant value "ro.vendor.feature.myos_feature_complex_animation".
     * <p>If this property is true, the complex animation is enabled.</p>
     */
    public static final String complexAnimKey =
            "ro.vendor.feature.myos_feature_complex_animation";

    /**
     * Check the android version is above corresponding version or not
     * to avoid using magic number or versionName. 
     */
    public static final boolean ATLEAST_Q = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    /**
     * Like ATLEAST_Q, these are evaluated once, when the class is initialized, from the running
     * device's SDK level.
     */
    public static final boolean ATLEAST_R = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    public static final boolean ATLEAST_T = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);

    /**
     * These three names select separate preferences files, so one colorKey can hold a different
     * color in each.
     */
    public static String switchPrefsName = "myswitchcolor";
    public static String radioPrefsName = "myraidocolor";
    public static String checkPrefsName = "mycheckcolor";
    public static String colorKey = "color_store";
    

    /**
     * <p> This method is used to get the Brightness level by bitmap
     * input param:
     *         bitmap
     * output param:
     *         brightness level
     * </p>
     */
    public static int getBrightness(Bitmap bitmap) {
        // A null bitmap yields 0, the same as a fully black or empty one.
        if (bitmap == null) {
            return 0;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double mTotal = 0;
        double r = 0;
        double g = 0;
        double b = 0;
        int bright;
        int mCount = 0;

        // The loop visits every pixel, column by column. It sums weighted luma without truncating
        // per pixel, so rounding happens only once, on the average. Alpha is ignored.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int pixel = bitmap.getPixel(i, j);
                mCount++;
                r = Color.red(pixel) * 0.299;
                g = Color.green(pixel) * 0.587;
                b = Color.blue(pixel) * 0.114;
                mTotal += (r + g + b);
            }
        }
        // Reached when the width or height is zero; returning here avoids dividing by zero.
        if (mCount == 0) {
            return 0;
        }
        bright = (int) (mTotal / mCount);
        Log.d(logTag, "brightness=" + bright);
        return bright;
    }

    public static int getBrightness(int colour) {
        double r = 0;
        double g = 0;
        double b = 0;
        int bright;
        // The 0.299/0.587/0.114 weights add up to one, so the result stays within the 0–255
        // channel range. For DEFAULT_COLOR 0xff318bde: 49*0.299 + 139*0.587 + 222*0.114 = 121.55,
        // which truncates to 121, below the light threshold.
        r = Color.red(colour) * 0.299;
        g = Color.green(colour) * 0.587;
        b = Color.blue(colour) * 0.114;
        bright = (int) (r + g + b);
        Log.d(logTag, "getBrightness bright:" + (r + g + b));
        return bright;
    }
    /**
     * <p> This method is used to set the toast window flags
     * (not focusable, keep screen on)
     * input param: Toast
     * </p>
     */
    public static void changeToastWindowFlag(Toast toast) {
        try {
            Field mTN;
            // Reaches the Toast's private inner TN object and then its window LayoutParams via
            // reflection, because no public API exposes them.
            mTN = Toast.class.getDeclaredField("mTN");
            Field mParams;
            Class<?> mTNclass = Class.forName("android.widget.Toast$TN");
            mParams = mTNclass.getDeclaredField("mParams");
            mTN.setAccessible(true);
            mParams.setAccessible(true);
            WindowManager.LayoutParams mLayoutParams = (WindowManager.LayoutParams) mParams
                    .get(mTN.get(toast));
            // Assigning rather than OR-ing replaces every flag the params already held with just
            // these two.
            mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * <p> This method is used to get the dp to Px
     * input param:
     *         context
     *         dp
     * </p>
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive results. For example, 10dp
        // at density 2.75 gives 27.5 + 0.5 = 28px. Negative results truncate toward zero, so -10dp
        // gives -27.
        return (int) (dp * density + 0.5f);
    }

    /**
     * <p> This method is used to get the dp to Px
     * input param:
     *         context
     *         dp
     * </p>
     */
    public static int dpToPx(Context context, double dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Same rounding as the int overload, so fractional dp such as 0.5 at density 3 gives 1.5 +
        // 0.5, which is 2px.
        return (int) (dp * density + 0.5);
    }

    /**
     * <p> This method is used to round the corners of a bitmap
     * input param:
     *         bitmapResource
     *         corner radius
     * output param:
     *        bitmapResource(rounded corners), or the input on failure
     * </p>
     */
    public static Bitmap fillet(Bitmap bitmap, float roundPx) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The output is a new ARGB_8888 bitmap of the same size; the input is not modified.
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final int color = 0xff000000;
            final Rect rect = new Rect(0, 0, width, height);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // The opaque rounded rectangle acts as a mask. With SRC_IN, the source bitmap is then
            // drawn only where the mask has alpha, so the corners outside the radius stay
            // transparent.
            canvas.drawRoundRect(new RectF(0, 0, width, height), roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Exception localException) {
        }
        // Any exception, including a null bitmap, falls through to here, so callers get the input
        // back, possibly null, instead of an error.
        return bitmap;
    }

    /**
     * <p> This method is used to check the current value
     * input param:
     *         value
     *         min limit
     *         max limit
     * output param:
     *        value(return the original value:within(min,max)
     *              return min:less than min
     *              return max:higher than max)
     * </p>
     */
    public static int constrain(int value, int min, int max) {
        // Because the min test runs first, a reversed range returns min. For example, value 7 with
        // min 10 and max 5 gives 10.
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        } else {
            return value;
        }

    }
    public static boolean isUserMonkey()  {
        boolean ismonkey = false;
        try {
            // Reports false if the query throws.
            ismonkey = ActivityManager.isUserAMonkey();
        }catch (Exception e){
            Log.e(logTag, "is User A monkey error, e = ", e);
        }
        return ismonkey;
    }
    

    /**
     * <p> This method is used to set light or dark soft key icons
     * depending on the brightness of the navigation bar color
     * input param:
     *         context
     *         view
     * </p>
     */
    public static void setSoftKeyColor(Context context, View view) {
        int nvBarColor;
        // Only an Activity has a window to read the navigation bar color from; any other context
        // falls back to a color resource.
        if (context instanceof Activity) {
            nvBarColor = ((Activity) context).getWindow().getNavigationBarColor();
        } else {
            nvBarColor = context.getResources().getColor(R.color.mfv_common_sk_bg);
        }
        int brightness = Utils.getBrightness(nvBarColor);
        // From API O on, the framework's light-navigation-bar flag is used; on older levels, the
        // raw value 32 is set instead.
        int navigationFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : 32;
        // Only the one flag bit is set or cleared, which preserves every other system UI flag
        // already on the view.
        if (brightness >= STATUSBAR_LIGHT_THRESHHOLD) {
            //light color, black icons.
            view.setSystemUiVisibility(view.getSystemUiVisibility() | navigationFlag);
        } else {
            //dark color, white icons.
            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~navigationFlag);
        }
    }

    public static int getCurrentFontWeight(Context context) {
        // Returns 0 when the secure setting has never been written.
        return Settings.Secure.getInt(context.getContentResolver(),
                "font_weight_adjustment", 0);
    }
    
    public static String getVsersion() {
        return Version;
    }

    

    public static int getSwitchColor(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(switchPrefsName, Context.MODE_PRIVATE);
        // Returns 0 when no color has been stored, so a stored 0 can't be told from an unset one.
        // The same holds for the radio and check getters below.
        return sharedPreferences.getInt(colorKey, 0);
    }
    
    public static void storeSwitchColor(Context context, int color) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(switchPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(colorKey, color);
        // apply() writes asynchronously, but a later get on the same context still sees the new
        // value in memory.
        editor.apply();
    }

    public static int getRadioColor(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(radioPrefsName, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(colorKey, 0);
    }
    
    public static void storeRadioColor(Context context, int color) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(radioPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(colorKey, color);
        editor.apply();
    }

    public static int getCheckColor(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(checkPrefsName, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(colorKey, 0);
    }
    
    public static void storeCheckColor(Context context, int color) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(checkPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(colorKey, color);
        editor.apply();
    }

    public static boolean isScreenOriatationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }
    
    /**
     * <p> This method is used to get the simple/complex animation property
     * status.
     * </p>
     *
     * @return be complex (true: complex, false: simple)
     */

    public static boolean isEnableMyOSComplexAnim() {
        boolean result;
        try {
            // Both a missing property and a failed read count as complex animation enabled.
            result = SystemProperties.getBoolean(complexAnimKey, true);
        } catch (Exception e) {
            Log.w(logTag, "get Properties myos_feature_complex_animation error, e = ", e);
            result = true;
        }
        return result;
    }

    public static String getStringSystemProperties(String key) {
        String result;

        // A null key returns null before any reflection is attempted.
        if (key == null) {
            Log.w(logTag, "getStringSystemProperties, input key is null!!!");
            return null;
        }

        Method getString;
        try {
            Class<?> systemPropertiesClass = Class.forName(
                    "android.os.SystemProperties");
            // Looks up the two-argument get(key, default) by reflection, so this path does not
            // depend on compile-time access to the class, unlike the direct SystemProperties calls
            // elsewhere in this class.
            getString = systemPropertiesClass.getMethod("get", String.class, String.class);
        } catch (Exception e) {
            Log.e(logTag, "get System Properties error, e = ", e);
            return null;
        }

        try {
            // The null receiver works because get is static. Both lookup and invoke failures are
            // logged and return null.
            result = (String) getString.invoke(null, key, null);
        } catch (Exception e) {
            Log.e(logTag, "get String Method error, e = ", e);
            return null;
        }

        return result;
    }
    
    public static String getProduct() {
        String productName = "";
        try {
            // An unset property yields the literal fallback given here, while an exception leaves
            // the empty string.
            productName = SystemProperties.get("ro.product.name", "unkown");
        } catch (Exception e) {
            Log.w(logTag, "get Properties .name error, e", e);
        }
        return productName;
    }

    /**
     * <p> This method is used to save bitmap into pictures.
     * </p>
     */
    public static void saveBitmap(Bitmap mBitmap, String path) {
        // The file is always placed in a fixed Pictures directory; path is treated as a file name
        // under it.
        File f = new File("/sdcard/Pictures/", path);
        // Any existing file is deleted first, so the new image replaces it rather than being
        // appended.
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            // PNG is lossless, so the quality argument of 90 has no effect on the output.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
