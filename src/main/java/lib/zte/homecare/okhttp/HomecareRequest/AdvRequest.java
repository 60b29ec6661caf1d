/*
 * Reports an advertisement statistic to the ad-stat server. sendAdvState gathers the ad's fields
 * into a JSON body and posts it through the inherited BaseRequest send path. The base address is
 * read from the SDK's server info on each call.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ZResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvRequest extends BaseRequest {
    public AdvRequest() {
        super();
    }

    public final String getAdStatUrl() {
        return ZTEHomecareSDK.getServerInfo().getAdstaturl();
    }

    public static final String SetAdvStat = "/api/ad-stat/v1/report";

    public void sendAdvState(String title, String url,Integer opened, Boolean showed, String emid, @NonNull ZResponse callback) {
        JSONObject jsonData = new JSONObject();
        try {
            if (!TextUtils.isEmpty(title)) {
                jsonData.put("title", title);
            }
            if (!TextUtils.isEmpty(url)) {
                jsonData.put("url", url);
            }
            if (!TextUtils.isEmpty(emid)) {
                jsonData.put("emid", emid);
            }
            // With no device name set in the SDK, udev falls back to brand and model with their
            // spaces removed. For example, brand "Brand A" and model "Model 7" give
            // "BrandA-Model7".
            if(ZTEHomecareSDK.getDevName().length() == 0){
                jsonData.put("udev", Build.BRAND.replace(" ","") + "-" + Build.MODEL.replace(" ",""));
            }else {
                jsonData.put("udev", ZTEHomecareSDK.getDevName());
            }
            // org.json removes the key when the value is null, so a null opened or showed is left
            // out of the body. A JSONException skips the fields after it, but the request is still
            // sent with what was added.
            jsonData.put("opened", opened);
            jsonData.put("showed", showed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ResponseHandler handler = new ResponseHandler(callback);
        sendPostRequest(getAdStatUrl() + SetAdvStat, jsonData, handler);
    }

}
