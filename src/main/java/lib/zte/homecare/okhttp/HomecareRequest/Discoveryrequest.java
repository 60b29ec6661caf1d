/*
 * Fetches the discovery market listing for the device's locale from the app_act address in server
 * info. It wraps the caller's ZResponse in a ResponseHandler and queues a GET through BaseRequest.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import androidx.annotation.NonNull;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ZResponse;

import okhttp3.Request;

public class Discoveryrequest extends BaseRequest {

    public Discoveryrequest() {
        super();
    }

    public static Discoveryrequest discoveryRequest;

    /**
     * Created on the first call and reused afterwards.
     */
    public static Discoveryrequest getInstence() {
        if (discoveryRequest == null) {
            discoveryRequest = new Discoveryrequest();
        }
        return discoveryRequest;
    }

    public static final String GetDiscoveryInfo = "/api/v1/marketall";

    public Request getDiscovery(@NonNull ZResponse callback) {
        ResponseHandler handler = new ResponseHandler(callback);
        String language = ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getLanguage();
        String country = ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getCountry();
        // The underscore is always inserted, so an empty country gives a value like "en_". The
        // router capability request sends just "en" in that case.
        String locale = language + "_" + country;

        return sendGetRequest(ZTEHomecareSDK.getServerInfo().getApp_act() + GetDiscoveryInfo + "?"+ "locale=" + locale, handler);
    }
}
