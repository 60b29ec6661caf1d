/*
 * Exposes a React Native image view whose imageData prop is a JSON string describing a picture,
 * which Glide loads. A plain picture, with encryptmethod 0 or absent, loads straight from the url.
 * Otherwise a key built from the oid, wlanmac and mediakey fields is wrapped with the url and
 * method in a Picture for Glide. Glide uses the context saved by the most recent
 * createViewInstance call.
 */
package cn.com.talletia.rn.bridge.rnview.sl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.image.ReactImageView;
import com.tencent.mars.xlog.Log;
import com.welvitor.homecare.entity.glideForEncryptPicture.Picture;
import com.welvitor.homecare.utils.CameraUtils;
import com.welvitor.homecare.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GlideImageView extends SimpleViewManager<ReactImageView> {

    public static final String TAG = "GlideImageView";

    public ReactApplicationContext mCallerContext;
    /**
     * Set in createViewInstance and shared by every view this manager creates; setImageData relies
     * on it being set first.
     */
    private Context context;

    public GlideImageView(ReactApplicationContext reactContext){
        mCallerContext = reactContext;
    }

    @ReactProp(name = "imageData")
    public void setImageData(ReactImageView view,String data){
        // Loading is skipped when there is no current activity or when it has been destroyed.
        if (mCallerContext != null && mCallerContext.getCurrentActivity() != null && !mCallerContext.getCurrentActivity().isDestroyed()){
            // the data carries the media key, so it is not written to the log
            Log.d(TAG, "setImageData");
            try {
                JSONObject jsonObject = new JSONObject(data);
                String url = jsonObject.optString("url","");
                int encryptmethod = jsonObject.optInt("encryptmethod",0);
                // oid and wlanmac are uppercased, and wlanmac is also trimmed, before the key is
                // derived, so the case of the input makes no difference.
                String oid = jsonObject.optString("oid","").toUpperCase();
                String wlanmac = StringUtil.trim(jsonObject.optString("wlanmac","")).toUpperCase();
                String mediakey = jsonObject.optString("mediakey","");
                if (encryptmethod == 0){
                    Glide.with(context)
                            .load(url)
                            .into(view);
                } else {
                    byte[] key = CameraUtils.getBytesSessionKey(oid,wlanmac,mediakey);
                    Glide.with(context).
                            load(new Picture(url,encryptmethod,key))
                            .into(view);
                }
            } catch (JSONException e) {
                // Malformed JSON is logged, and the view keeps whatever it showed before.
                Log.d(TAG, "setImageData: JSONException = " + e);
            }

        }

    }
    @NonNull
    @Override
    public ReactImageView createViewInstance(@NonNull ThemedReactContext reactContext) {
        Log.d(TAG, "createViewInstance: ");
        context = reactContext;
        return new ReactImageView(context, Fresco.newDraweeControllerBuilder(),  null,mCallerContext);
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }
}
