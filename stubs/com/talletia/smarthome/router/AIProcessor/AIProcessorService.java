/*
 * Stand-in for the AI processor service behind /AIProcessor/AIProcessorService: the app ships no
 * scene-recognition model, so this labels a picture from its colours alone. It averages the pixels
 * and gives one SubclassEnName of NasUtils.AI_CAPABILITIES ("nightScene" when dark, else "bluesky",
 * "greenPlants" or "sunriseandsunset" by the colour that dominates), or "" when no colour does or
 * the picture can't be read.
 */
package com.talletia.smarthome.router.AIProcessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alibaba.android.arouter.facade.annotation.Route;

import java.io.InputStream;

@Route(path = AIProcessorInterface.APP_AIPROCESSOR_SERVICE)
public class AIProcessorService implements AIProcessorInterface {
    private Context context;

    @Override
    public void init(Context context) {
    }

    @Override
    public void initModel(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String process(Uri uri) {
        if (context == null) {
            return "";
        }
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return "";
        }
        if (bitmap == null) {
            return "";
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        long r = 0, g = 0, b = 0;
        for (int p : pixels) {
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        int n = Math.max(1, pixels.length);
        r /= n;
        g /= n;
        b /= n;
        if ((r + g + b) / 3 < 50) {
            return "nightScene";
        } else if (b > r + 30 && b > g + 10) {
            return "bluesky";
        } else if (g > r + 20 && g > b + 20) {
            return "greenPlants";
        } else if (r > g + 40 && r > b + 60) {
            return "sunriseandsunset";
        }
        return "";
    }

    @Override
    public void release() {
        context = null;
    }

    @Override
    public String getModelVersion() {
        return "1";
    }

    @Override
    public void onDestroy() {
        release();
    }
}
