/*
 * Sends the user-environment requests of the message center: device nicknames and push-token
 * registration. Nicknames for many devices go as one POST with a JSON body, and a single device
 * goes as a GET with oid and nickname in the query. Push settings go either to the SCP2 center,
 * with extra account and device-flag fields, or to the main center. Each URL is the base from
 * getServerURL plus the query that ZTELib builds from the endpoint path, the message-center server
 * key and the parameters. The response reaches the caller's ZResponse through a ResponseHandler,
 * and a single lazily created instance is shared through getInstence.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.com.talletia.framework.data.logger.ZLogger;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.AliPush;
import lib.zte.homecare.entity.DevHost.ZDevHost;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushRequest extends BaseRequest {
    /**
     * Lazily created shared instance, returned by getInstence.
     */
    public static PushRequest pushRequest;

    public static final String SetPushSetting = "/api/v3/userenv/set-pushtoken";
    public static final String SetAllMessageNickName = "/api/v3/userenv/set-userenv";
    public static final String SetMessageNickName = "/api/v3/userenv/change-nickname";

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static PushRequest getInstence()
    {
        if(null == pushRequest)
        {
            pushRequest = new PushRequest();
        }
        return pushRequest;
    }

    /**
     * Builds {"uid": <signed-in uid>, "devices": [{"oid", "nickname"}...]}. Entries of the raw
     * list that are not ZDevHost are skipped, so an empty or mixed list yields fewer devices. Any
     * exception, including one from a null list, is printed, and no request is sent if it happens
     * before sending.
     */
    public void setAllMessageNickName(List devices, @NonNull ZResponse ntRes) {

        try {
            JSONObject jsonBody = new JSONObject();
            JSONArray jsonDevice = new JSONArray();
            jsonBody.put("uid", ZTEHomecareSDK.getSigninfo().getUser().getUid());
            for (int i = 0; i < devices.size(); i++) {
                Object object = devices.get(i);
                if (object instanceof ZDevHost) {
                    ZDevHost host = (ZDevHost) object;
                    JSONObject jsonDevHostObject = new JSONObject();
                    jsonDevHostObject.put("oid",host.getOid());
                    jsonDevHostObject.put("nickname",host.getName());
                    jsonDevice.put(jsonDevHostObject);
                }
            }

            jsonBody.put("devices", jsonDevice);

            // The query map stays empty; all data goes in the body, which is also passed to
            // getPostBusinessQuery.
            Map<String, String> queryMap = new HashMap<>();
            ResponseHandler rsp = new ResponseHandler(ntRes);

            String reqUrl = BaseRequest.getServerURL(getMessageCenterUrl(), SetAllMessageNickName)+
                    ZTELib.getInstence().getPostBusinessQuery(SetAllMessageNickName,
                            ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), jsonBody.toString(), queryMap);

            sendPostRequest(reqUrl, jsonBody, rsp);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames one device's message nickname with a GET; exceptions while building or sending are
     * printed and not rethrown.
     */
    public void setMessageNickNameChange(String oid,String nickname, @NonNull ZResponse ntRes) {
        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("oid", oid);
        queryMap.put("nickname", nickname);
        ResponseHandler rsp = new ResponseHandler(ntRes);

        try {
            String reqUrl = BaseRequest.getServerURL(getMessageCenterUrl(), SetMessageNickName)+
                    ZTELib.getInstence().getBusinessQuery(SetMessageNickName,
                            ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);

            sendGetRequest(reqUrl, rsp);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * acceptpush decides what is sent. A null value omits acceptpush but still sends the token.
     * True sends both. False sends "false" and omits the token. A null token or account is sent as
     * "", and an empty modelName becomes "ali". isNubia must not be null, because unboxing it
     * throws.
     */
    public void setPushSCP2Setting(Boolean acceptpush, Boolean isNubia, String pushToken, String pushAccount, String modelName, @NonNull ZResponse ntRes) {

        Map<String, String> queryMap = new HashMap<String, String>();

        if (acceptpush != null)
            queryMap.put("acceptpush", acceptpush ? "true" : "false");

        if (acceptpush == null || acceptpush)
        {
            queryMap.put("pushtoken", pushToken == null ? "" : pushToken);
        }

        queryMap.put("pushaccount", pushAccount == null ? "" : pushAccount);
        queryMap.put("osname", "android");
        queryMap.put("model", TextUtils.isEmpty(modelName) ? "ali" : modelName);
        queryMap.put("isNubia", isNubia ? "true" : "false");

        ResponseHandler rsp = new ResponseHandler(ntRes);

        if (ntRes != null && ntRes.getFlavour() == 0) {
            rsp.setListType(new TypeToken<AliPush>() {
            }.getType());
        }
        // This URL is built only for the log line; the request URL below is built again from the
        // same inputs.
        String url = BaseRequest.getServerURL(getMessageCenterUrlSCP2(),SetPushSetting)+
                ZTELib.getInstence().getBusinessQuery(SetPushSetting,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
        ZLogger.INSTANCE.d("pushrequest", "url="+url,null);
        sendGetRequest(BaseRequest.getServerURL(getMessageCenterUrlSCP2(),SetPushSetting)+
                        ZTELib.getInstence().getBusinessQuery(SetPushSetting,
                                ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap),
                rsp);
    }

    /**
     * Same token and acceptpush rules as setPushSCP2Setting, but without pushaccount or isNubia,
     * and sent to the main message center.
     */
    public void setPushSetting(Boolean acceptpush, String pushToken, String modelName, @NonNull ZResponse ntRes) {

        Map<String, String> queryMap = new HashMap<String, String>();

        if (acceptpush != null)
            queryMap.put("acceptpush", acceptpush ? "true" : "false");

        if (acceptpush == null || acceptpush)
        {
            queryMap.put("pushtoken", pushToken == null ? "" : pushToken);
        }

        queryMap.put("osname", "android");
        queryMap.put("model", TextUtils.isEmpty(modelName) ? "ali" : modelName);

        ResponseHandler rsp = new ResponseHandler(ntRes);

        if (ntRes != null && ntRes.getFlavour() == 0) {
            rsp.setListType(new TypeToken<AliPush>() {
            }.getType());
        }

        sendGetRequest(BaseRequest.getServerURL(getMessageCenterUrl(),SetPushSetting)+
                        ZTELib.getInstence().getBusinessQuery(SetPushSetting,
                                ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap),
                rsp);
    }
}
