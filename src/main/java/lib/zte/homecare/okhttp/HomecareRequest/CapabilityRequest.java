/*
 * Fetches capability descriptions for devices. One call reads camera-style capabilities from the
 * HCM address in server info. The other reads router capabilities from the ServerAPI host, with
 * locale, token and client id in the query. Both wrap the caller's ZResponse in a ResponseHandler
 * and, for flavour 0, give the handler the Gson type of the expected reply. A lazily created
 * shared instance is offered through getInstence.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.DevData.Camera.CameraModel;
import lib.zte.homecare.entity.DevData.Router.RouterCapAbility;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ServerAPI;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

import okhttp3.Request;

public class CapabilityRequest extends BaseRequest {
    public CapabilityRequest() {
        super();
    }

    public static CapabilityRequest capabilityRequest;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static CapabilityRequest getInstence() {
        if (capabilityRequest == null) {
            capabilityRequest = new CapabilityRequest();
        }
        return capabilityRequest;
    }

    public static final String GetDevCapability = "/api/ability";

    public Request getDevCapability(String organization, String aspect, @NonNull ZResponse callback) {
        ResponseHandler handler = new ResponseHandler(callback);
        if (null != callback) {
            // Only flavour 0 gets a target type: the anonymous TypeToken subclass captures
            // CameraModel as a java.lang.reflect.Type. Other flavours leave the handler without
            // one.
            if (0 == callback.getFlavour()) {
                Type type = new TypeToken<CameraModel>() {}.getType();
                handler.setListType(type);
            }
        }
        return sendGetRequest(ZTEHomecareSDK.getServerInfo().getHcmurl() + GetDevCapability + "/" + organization + "/" + aspect, handler);
    }

    public Request getRouterCapability(String organization, String aspect, String oid, @NonNull ZResponse callback) {
        ResponseHandler handler = new ResponseHandler(callback);
        if (null != callback) {
            if (0 == callback.getFlavour()) {
                Type type = new TypeToken<RouterCapAbility>() {}.getType();
                handler.setListType(type);
            }
        }
        // The locale is the language, then "_" and the country when one exists, e.g. "en_US". With
        // an empty country it is just the language, e.g. "en".
        String country = ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            country = "_"+country;
        }
        String language = ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getLanguage();
        String locale = language + country;
        // The path ends in a fixed "/5" segment after organization and aspect. oid, locale, access
        // token and client id travel in the query string rather than in headers.
        return sendGetRequest(ServerAPI.getHOSTNAME() + GetDevCapability + "/" + organization + "/" + aspect + "/5" + "?oid=" + oid
                +"&locale=" + locale + "&access_token=" +  ZTEHomecareSDK.getAccessToken()
                + "&clientid=" + ZTELib.getInstence().getClientID(), handler);
    }
}
