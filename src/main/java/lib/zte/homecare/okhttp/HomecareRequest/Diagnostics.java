/*
 * Sends diagnostics commands to the server address from getCloudDisUrl: channel status, diagnosis
 * result, starting a diagnosis and enabling diagnostics. Each method builds a JSON body in which
 * accType carries the sn argument and params carries the caller's string. It posts that body with
 * a query from ZTELib.getPostBusinessQuery, computed over the body with an empty second argument
 * and an empty parameter map. All four return true once the call is queued; server replies and
 * failures reach only the ZResponse.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

import org.json.JSONException;
import org.json.JSONObject;

public class Diagnostics extends BaseRequest {
    public Diagnostics() {
        super();
    }

    public static Diagnostics diagnostics;

    /**
     * Lazily created shared instance, kept in a field named diagnostics.
     */
    public static Diagnostics getInstance() {
        if (diagnostics == null) {
            diagnostics = new Diagnostics();
        }
        return diagnostics;
    }

    public static final String GetDiagChanStatus = "/api/v3/get-diag-chan-status";

    /**
     * A JSONException skips the fields after it, but the request still goes out with what was
     * added.
     */
    public boolean GetDiagChanStatus(String sn, String param, @NonNull ZResponse response)  {
        Map<String, String> rootPram = new HashMap<String, String>();
        JSONObject postData = new JSONObject();
        try {
            postData.put("accType",sn);
            postData.put("params",param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ResponseHandler handler = new ResponseHandler(response);
        // postData.toString() runs here for the query and again inside sendPostRequest for the
        // body. Both read the same object, so it must not change between the two.
        sendPostRequest(getServerURL(this.getCloudDisUrl(), GetDiagChanStatus) +  ZTELib.getInstence().getPostBusinessQuery(GetDiagChanStatus, "", postData.toString(), rootPram)
                ,postData,handler);
        return true;
    }

    public static final String GetDiagNosis = "/api/v3/get-diag-result";

    public boolean GetDiagNosis(String sn, String param, @NonNull ZResponse response)  {
        Map<String, String> rootPram = new HashMap<String, String>();
        JSONObject postData = new JSONObject();
        try {
            postData.put("accType",sn);
            postData.put("params",param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ResponseHandler handler = new ResponseHandler(response);
        sendPostRequest(getServerURL(this.getCloudDisUrl(), GetDiagNosis) +  ZTELib.getInstence().getPostBusinessQuery(GetDiagNosis, "", postData.toString(), rootPram)
                ,postData,handler);
        return true;
    }

    public static final String SetDiagNosis = "/api/v3/set-diagnosis";

    /**
     * Only this request adds a method field besides accType and params.
     */
    public boolean SetDiagNosis(String sn, String method, String param, @NonNull ZResponse response)  {
        Map<String, String> rootPram = new HashMap<String, String>();
        JSONObject postData = new JSONObject();
        try {
            postData.put("accType",sn);
            postData.put("method",method);
            postData.put("params",param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ResponseHandler handler = new ResponseHandler(response);
        sendPostRequest(getServerURL(this.getCloudDisUrl(), SetDiagNosis) +  ZTELib.getInstence().getPostBusinessQuery(SetDiagNosis, "", postData.toString(), rootPram)
                ,postData,handler);
        return true;
    }

    public static final String SetdiagEnable = "/api/v3/set-diag-enable";

    /**
     * The enable string is sent in params, not in a field of its own.
     */
    public boolean SetdiagEnable(String sn, String enable, @NonNull ZResponse response)  {
        Map<String, String> rootPram = new HashMap<String, String>();
        JSONObject postData = new JSONObject();
        try {
            postData.put("accType",sn);
            postData.put("params",enable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ResponseHandler handler = new ResponseHandler(response);
        sendPostRequest(getServerURL(this.getCloudDisUrl(), SetdiagEnable) +  ZTELib.getInstence().getPostBusinessQuery(SetdiagEnable, "", postData.toString(), rootPram)
                ,postData,handler);
        return true;
    }
}
