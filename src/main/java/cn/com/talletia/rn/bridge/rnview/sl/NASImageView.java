/*
 * Shows a cover image given as a file path string in a ReactImageView. An existing, non-empty file
 * is loaded with Glide at once; otherwise a NAS cover callback is registered with ESQueryHelper,
 * and the file it reports is loaded on the view's thread. The shared context field comes from the
 * latest createViewInstance, so each view must be created before its prop is set.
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
 * NAS ImageView
 */
public class NASImageView extends SimpleViewManager<ReactImageView> {

    public static final String TAG = "NASImageView";

    /**
     * App-level context, used for the activity check and passed to new views.
     */
    private final ReactApplicationContext mCallerContext;

    /**
     * Context of the last created view, used by every Glide load here.
     */
    private Context context;

    @Override
    @NonNull
    public String getName() {
        return TAG;
    }

    public NASImageView(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    @ReactProp(name = "imageData")
    public void setImageData(ReactImageView view, String coverPath) {

        if (mCallerContext == null) {
            return;
        }

        // No current activity, or a destroyed one, means the prop is ignored.
        if (mCallerContext.getCurrentActivity() == null || mCallerContext.getCurrentActivity().isDestroyed()) {
            return;
        }

        Log.d(TAG, "setImageData: coverPath = " + coverPath);


        try {
            // A null path makes the File constructor throw NullPointerException, which the catch
            // below swallows.
            File file = new File(coverPath);
            // A zero-length file counts as missing and goes to the callback path.
            if (file.exists() && file.length() != 0) {
                //存在文件
                Glide.with(context).load(file).into(view);
            } else {
                //不存在文件，注册封面回调
                ESQueryHelper queryHelper = ESQueryHelper.getInstance();
                if (queryHelper != null) {
                    // The callback result is posted to the view so Glide runs on the view's
                    // thread; if the helper singleton is null, no cover appears.
                    queryHelper.registerNASCoverCallback(coverPath, file1 -> view.post(() -> Glide.with(context).load(file1).into(view)));
                }
            }
        } catch (Exception e) {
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

    @Override
    public void onDropViewInstance(@NonNull ReactImageView view) {
        // Only the base class's drop handling runs; no callback is removed.
        super.onDropViewInstance(view);
    }
}
