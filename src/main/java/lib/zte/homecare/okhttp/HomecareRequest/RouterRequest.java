/*
 * Builds the GET requests that fetch a host's router device data and keep the router session
 * alive. Both methods put the host's oid and a device name into a parameter map. ZTELib turns that
 * map into a business query using the host's AK, and the query is appended to the server URL for
 * the API path. sendGetRequest then dispatches it with a ResponseHandler that wraps the caller's
 * callback.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import android.os.Build;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.DevData.Router.Router;
import lib.zte.homecare.entity.DevHost.ZDevHost;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

import okhttp3.Request;

// 请求路由器列表
public class RouterRequest extends BaseRequest {
    public static RouterRequest routerRequest;
    public final static String GetRouterDev = "/api/v2/getrotdev";
    public final static String RouterKeepLive = "/api/keeplive";

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static RouterRequest getInstence() {
        if (routerRequest == null)
            routerRequest = new RouterRequest();
        return routerRequest;
    }

    /**
     * @param host 主机
     * @param callback 回调
     * @return 请求
     */
    public Request getRouterDev(@NonNull ZDevHost host, @NonNull ZResponse callback) {
        // 参数
        Map<String, String> map = new HashMap<>();
        map.put("oid", host.getOid());
        // A device name set through ZTEHomecareSDK takes priority; when it is empty, brand and
        // model are joined with spaces removed, e.g. BRAND "abc" and MODEL "Tab 10" give
        // "abc-Tab10".
        if (ZTEHomecareSDK.getDevName().length() == 0)
            map.put("udev", Build.BRAND.replace(" ", "") + "-" + Build.MODEL.replace(" ", ""));
        else
            map.put("udev", ZTEHomecareSDK.getDevName());

        ResponseHandler handler = new ResponseHandler(callback);
        if (callback != null) {
            // Only flavour 0 gets the Router type, which tells the handler what entity to parse
            // the response into.
            if (callback.getFlavour() == 0) {
                Type type = new TypeToken<Router>() {
                }.getType();
                handler.setListType(type);
            }
        }
        return sendGetRequest(BaseRequest.getServerURL(host.getUrl(), GetRouterDev) +
                ZTELib.getInstence().getBusinessQuery(GetRouterDev, host.getAk(), map), handler);
    }

    public void keepRouterLive(@NonNull ZDevHost host, @NonNull ZResponse callback) {
        // 参数
        Map<String, String> map = new HashMap<>();
        map.put("oid", host.getOid());
        if (ZTEHomecareSDK.getDevName().length() == 0)
            map.put("udev", Build.BRAND.replace(" ", "") + "-" + Build.MODEL.replace(" ", ""));
        else
            map.put("udev", ZTEHomecareSDK.getDevName());
        // Unlike getRouterDev, no response type is set on the handler and the built request is not
        // returned to the caller.
        ResponseHandler handler = new ResponseHandler(callback);
        sendGetRequest(BaseRequest.getServerURL(host.getUrl(), RouterKeepLive) +
                ZTELib.getInstence().getBusinessQuery(RouterKeepLive, host.getAk(), map), handler);
    }

}
