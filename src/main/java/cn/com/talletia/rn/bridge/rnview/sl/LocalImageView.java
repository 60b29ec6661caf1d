/*
 * Shows a thumbnail for a local file in a Fresco-backed ReactImageView, driven by a JSON
 * "imageData" prop holding "oid" and "url". Paths classified as images are loaded directly with
 * Glide; for other paths a cover is looked up through the VideoCoverLoadManager and, if it is not
 * on disk yet, a callback is registered each time the view attaches and fills the view once the
 * cover path arrives. The shared context field is set only in createViewInstance, so a view must
 * be created before its prop is applied, and every view uses the context of the last one created.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.com.talletia.rn.bridge.rnutils.sl.FileUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.VideoCoverLoadUtil;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.VideoCoverLoadManager;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean.CoverBean;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.image.ReactImageView;
import com.tencent.mars.xlog.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地图片ImageView
 */
public class LocalImageView extends SimpleViewManager<ReactImageView> {

    public static final String TAG = "LocalImageView";

    /**
     * Application-level React context, used to check the current activity and passed to every
     * created ReactImageView.
     */
    private final ReactApplicationContext mCallerContext;

    /**
     * Holds the context passed to the most recent createViewInstance; Glide loads and the cover
     * manager calls read it.
     */
    private Context context;

    @Override
    @NonNull
    public String getName() {
        return TAG;
    }

    public LocalImageView(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }


    @ReactProp(name = "imageData")
    public void setImageData(ReactImageView reactImageView, String params) {

        if (mCallerContext == null) {
            return;
        }

        // With no current activity, or a destroyed one, the prop is ignored and nothing loads.
        if (mCallerContext.getCurrentActivity() == null || mCallerContext.getCurrentActivity().isDestroyed()) {
            return;
        }

        Log.d(TAG, "setImageData: params = " + params);

        String oid = null;
        String videoPath = null;

        // getString throws when a key is missing; the catch leaves that value null, e.g.
        // {"oid":"7"} keeps oid but leaves videoPath null, so the empty check below returns.
        try {
            JSONObject imageObj = new JSONObject(params);
            oid = imageObj.getString("oid");
            videoPath = imageObj.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(oid) || TextUtils.isEmpty(videoPath)) {
            return;
        }


        try {

            // FileUtil's image check decides the branch; everything it rejects is treated as a
            // video.
            if (FileUtil.isImageFile(videoPath)) {
                //image
                Log.d(TAG, "setImageData: " + videoPath + " is image");

                Glide.with(context).load(videoPath).into(reactImageView);

            } else {
                //video
                Log.d(TAG, "setImageData: " + videoPath + " is video");

                VideoCoverLoadUtil loadUtil = VideoCoverLoadUtil.getInstance();

                // The cover-loading singleton can be absent; without it no cover is shown.
                if (loadUtil == null) {
                    Log.e(TAG, "setImageData: videoCoverLoadUtil is null, so return");
                    return;
                }

                VideoCoverLoadManager manager = loadUtil.getManager();

                // The cover is looked up by oid, the fixed type "local" and the source path.
                String coverPath = manager.getCoverPath(context, oid, "local", videoPath);

                // A cover path is used only when it is non-empty and the file exists; otherwise
                // the view waits for the callback.
                if (!TextUtils.isEmpty(coverPath) && new File(coverPath).exists()) {
                    //挂载封面
                    Log.d(TAG, "setImageData: coverPath = " + coverPath);
                    Glide.with(context).load(coverPath).into(reactImageView);

                } else {
                    //等待封面生成,生成后挂载


                    CoverBean coverBean = new CoverBean();
                    // oid and videoPath are assigned more than once, so final copies are needed
                    // for the anonymous listener and lambda to capture them.
                    final String finalVideoPath = videoPath;
                    final String finalOid = oid;

                    // Each attach re-fills the shared CoverBean and registers a callback again;
                    // detach only clears the visible flag and registers nothing.
                    View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {

                        @Override
                        public void onViewAttachedToWindow(View view) {

                            Log.d(TAG, "setImageData: onViewAttachedToWindow");

                            //注册封面回调
                            coverBean.setVideoType("local");
                            coverBean.setVideoPath(finalVideoPath);
                            coverBean.setVisible(true);

                            // The callback may arrive on any thread, so the load is passed through
                            // the React UI queue before touching the view.
                            manager.registerCoverCallback(context, finalOid, coverBean, (path) -> {
                                runLoadImageOnUiThread(view, path);
                            });

                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {

                            Log.d(TAG, "setImageData: onViewDetachedFromWindow");

                            // Only the visibility flag changes; no callback is unregistered here.
                            coverBean.setVisible(false);

                        }

                        /**
                         * 在UI线程加载图片
                         * @param v
                         * @param path
                         */
                        private void runLoadImageOnUiThread(View v, String path) {
                            ((ThemedReactContext) context).runOnUiQueueThread(() -> {
                                loadImage(path, v);
                            });
                        }

                        // The cast holds because the listener is only added to a ReactImageView,
                        // which is an ImageView.
                        private void loadImage(String path, View v) {
                            Glide.with(context).load(path).into(((ImageView) v));
                        }
                    };
                    // If the view is already attached, that event has passed, so the attach
                    // handler is called by hand once to register the callback.
                    reactImageView.addOnAttachStateChangeListener(attachListener);
                    if (reactImageView.isAttachedToWindow()) {
                        attachListener.onViewAttachedToWindow(reactImageView);
                    }

                }
            }

        } catch (Exception e) {
            // Any failure in either branch is printed and swallowed, leaving the view unchanged.
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ReactImageView createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance");

        context = reactContext;

        // The view is built on Fresco's controller builder, while the image loads above go through
        // Glide into it.
        return new ReactImageView(context, Fresco.newDraweeControllerBuilder(), null, mCallerContext);
    }

}
