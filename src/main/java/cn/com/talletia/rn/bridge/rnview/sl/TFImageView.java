/*
 * Shows a cover image from a file path string in a ReactImageView. The file is loaded with Glide
 * when it exists and is non-empty; otherwise a TF cover callback is registered with ESQueryHelper
 * and the reported file is loaded on the view's thread. Every Glide call uses the context from the
 * latest createViewInstance, so view creation must come first.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.content.Context;

import androidx.annotation.NonNull;

import cn.com.talletia.rn.bridge.rnutils.sl.esquery.ESQueryHelper;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.image.ReactImageView;
import com.tencent.mars.xlog.Log;

import java.io.File;

/**
 * TF ImageView
 */
public class TFImageView extends SimpleViewManager<ReactImageView> {

    public static final String TAG = "TFImageView";

    /**
     * App-level context for the activity check and for building views.
     */
    private final ReactApplicationContext mCallerContext;

    /**
     * Set on each view creation and shared by all instances.
     */
    private Context context;

    @Override
    @NonNull
    public String getName() {
        return TAG;
    }

    public TFImageView(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    @ReactProp(name = "imageData")
    public void setImageData(ReactImageView view, String coverPath) {

        if (mCallerContext == null) {
            return;
        }

        // The prop is dropped when there is no live current activity.
        if (mCallerContext.getCurrentActivity() == null || mCallerContext.getCurrentActivity().isDestroyed()) {
            return;
        }

        Log.d(TAG, "setImageData: coverPath = " + coverPath);

        try {
            // A null path throws here and is caught below, so nothing loads.
            File file = new File(coverPath);
            // Files of length zero are treated as not yet written.
            if (file.exists() && file.length() != 0) {
                //存在文件
                Glide.with(context).load(file).into(view);
            } else {
                //不存在文件，注册封面回调
                ESQueryHelper queryHelper = ESQueryHelper.getInstance();
                if (queryHelper != null) {
                    // The loaded file is posted to the view before Glide runs; a missing helper
                    // instance means no load at all.
                    queryHelper.registerTFCoverCallback(coverPath, file1 -> view.post(() -> Glide.with(context).load(file1).into(view)));
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, leaving the view as it was.
            e.printStackTrace();
        }



    }

    @NonNull
    @Override
    public ReactImageView createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance");

        context = reactContext;
        return new ReactImageView(context, Fresco.newDraweeControllerBuilder(), null, mCallerContext);
    }

}
