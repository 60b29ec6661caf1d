/*
 * Builds and sends the app's message-center requests: alarm and message calendars, paged event and
 * system messages, event detail and summary lists, deleting and marking messages as read. Each
 * method packs its arguments into a query map. It joins a base URL from getServerURL with the
 * query that ZTELib's getBusinessQuery (or getPostBusinessQuery for POST bodies) builds from the
 * endpoint path, the message-center server key and that map. It then hands the URL and a
 * ResponseHandler wrapping the caller's ZResponse to sendGetRequest or sendPostRequest. The base
 * URL is either the main or the SCP2 message center, often picked by getMsgUrl from the shared
 * static set of SCP message ids.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.DevData.Camera.CameraCloudCalender;
import lib.zte.homecare.entity.DevHost.ZDevHost;
import lib.zte.homecare.entity.emc.EventListMessages;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageRequest extends BaseRequest {
    /**
     * Lazily created shared instance, returned by getInstence.
     */
    public static MessageRequest messageRequest;

    /**
     * Endpoint paths appended to the chosen message-center base URL and also passed to the query
     * builder.
     */
    public static final String GetAlarmCalendar = "/api/v3/emc/alarm-calendar";
    public static final String GetMessageCalendar = "/api/v3/emc/message-calendar";
    public static final String GetRemoveAlarmCalendar = "/api/v3/emc/remove-alarm-calendar";
    public static final String GetPageMessage = "/api/v3/emc/list-emc-page";
    public static final String RemoveEmc = "/api/v3/emc/remove-emc";
    public static final String RemoveMessageCalendar = "/api/v3/emc/remove-message-calendar";
    public static final String ListEMCDetail = "/api/v3/emc/list-emc-detail";
    public static final String SetEmcRead = "/api/v3/emc/set-emc-read";
    public static final String SetSystemMessageRead = "/api/v3/emc/set-system-message-read";
    public static final String ListEMCSummary = "/api/v3/emc/list-emc-summary";
    public static final String ListEMCSummarySCP2 = "/api/v3/emc/list-emc-summary-scp2";


    /**
     * Static, shared by all callers: setScpMsgId fills it and isScpDeviceMsg reads it. getMsgUrl
     * uses it to send requests for these message ids to the SCP2 server even when the caller asked
     * for the main one.
     */
    public static HashSet<String> scpDeviceMsgIdSet = new HashSet<>();


    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static MessageRequest getInstence()
    {
        if(null == messageRequest)
        {
            messageRequest = new MessageRequest();
        }
        return messageRequest;
    }
    /**
     * Replaces the contents rather than the set object, so later isScpDeviceMsg calls see only the
     * new ids and no earlier ones.
     */
    public static void setScpMsgId(HashSet<String> msgIdSet){
        scpDeviceMsgIdSet.clear();
        scpDeviceMsgIdSet.addAll(msgIdSet);
    }


    /**
     * Marks system messages of the given action and category as read on the main message center,
     * with odm fixed at "0"; the result reaches ntRes through its ResponseHandler.
     */
    public boolean SetSystemMessageRead(int action, int cate, @NonNull ZResponse ntRes)
    {
        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("odm","0");
        queryMap.put("action",action+"");
        queryMap.put("cate",cate+"");

        ResponseHandler rsp=new ResponseHandler(ntRes);

        String reqUrl = BaseRequest.getServerURL(getMessageCenterUrl(), SetSystemMessageRead)+
                ZTELib.getInstence().getBusinessQuery(SetSystemMessageRead,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
        sendGetRequest(reqUrl, rsp);
        return true;
    }

    /**
     * Picks the base URL. A false isSHCP always gives the SCP2 center. With isSHCP true and a
     * non-empty emid, the emid's membership in scpDeviceMsgIdSet decides: for example, emid "a"
     * present in the set gives SCP2, and absent gives the main center. With isSHCP true and no
     * emid, the last branch runs only when isSHCP is true, so it yields the main center.
     */
    public final String getMsgUrl(boolean isSHCP, String emid){
        Log.d("getMsgUrl", "getMsgUrl: isSHCP = " + isSHCP + "; emid = " + emid);
        String messageCenterUrl = "";
        if(!isSHCP)
            messageCenterUrl = getMessageCenterUrlSCP2();
        else if(!TextUtils.isEmpty(emid)) {
            messageCenterUrl = isScpDeviceMsg(emid) ? getMessageCenterUrlSCP2() : getMessageCenterUrl();
        }else
            messageCenterUrl = isSHCP ? getMessageCenterUrl() : getMessageCenterUrlSCP2();
        return messageCenterUrl;
    }

    /**
     * Returns false without sending anything when oid is empty; otherwise it sends the request and
     * returns true.
     */
    public boolean getAlarmCalendar(String oid, int odm, @NonNull ZResponse ntRes)
    {
        boolean bRet = false;
        // The do/while(false) block lets the empty-oid check break straight to the return with
        // bRet still false.
        do
        {
            if(TextUtils.isEmpty(oid))break;
            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("odm",odm+"");
            queryMap.put("oid",oid);


            ResponseHandler rsp=new ResponseHandler(ntRes);
            // Only flavour 0 gets a typed result; other flavours, or a null ntRes, leave the
            // handler without a list type.
            if(ntRes != null && ntRes.getFlavour() == 0)
            {
                rsp.setListType(new TypeToken<CameraCloudCalender>(){}.getType());
            }

            // Always uses the main message center, unlike the message-calendar call, which routes
            // by isSHCP.
            String reqUrl = BaseRequest.getServerURL(getMessageCenterUrl(), GetAlarmCalendar)+
                    ZTELib.getInstence().getBusinessQuery(GetAlarmCalendar,
                            ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
            sendGetRequest(reqUrl,   rsp);
            bRet = true;
        }while (false);
        return bRet;
    }

    /**
     * Optional action and cate go into the query only when non-null. The base URL comes from
     * getMsgUrl with no emid, so only isSHCP decides the server.
     */
    public boolean getMessageCalendar(String oid, int odm, Integer action,
                                      Integer cate, boolean isSHCP, @NonNull ZResponse ntRes)
    {
        boolean bRet = false;
        do
        {
            if(TextUtils.isEmpty(oid))break;
            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("odm",odm+"");
            queryMap.put("oid",oid);
            if(cate != null){
                queryMap.put("cate",cate+"");
            }
            if(action != null){
                queryMap.put("action",action+"");
            }


            ResponseHandler rsp=new ResponseHandler(ntRes);
            if(ntRes != null && ntRes.getFlavour() == 0)
            {
                rsp.setListType(new TypeToken<CameraCloudCalender>(){}.getType());
            }

            String reqUrl = BaseRequest.getServerURL(getMsgUrl(isSHCP, null), GetMessageCalendar)+
                    ZTELib.getInstence().getBusinessQuery(GetMessageCalendar,
                            ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
            sendGetRequest(reqUrl,   rsp);
            bRet = true;
        }while (false);
        return bRet;
    }

    /**
     * Requests one page of event messages for a device. It returns false and sends nothing when
     * oid is empty.
     */
    public boolean getPageMessage(String oid, int odm, int cate, Integer action, long endTs, int pagenum, int pagesize, boolean isSCHP, ZResponse ntRes)
    {
        boolean bRet = false;
        do
        {
            if(TextUtils.isEmpty(oid))break;
            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("oid",oid);
            queryMap.put("odm",odm+"");
            queryMap.put("cate",cate+"");
            if(action != null){
                queryMap.put("action",action+"");
            }
            // ts is always the current time in milliseconds, while endts is the caller's cut-off,
            // so each call carries a fresh timestamp.
            queryMap.put("ts",System.currentTimeMillis()+"");
            queryMap.put("endts",endTs+"");
            queryMap.put("pagenum",pagenum+"");
            queryMap.put("pagesize",pagesize+"");

            ResponseHandler rsp=new ResponseHandler(ntRes);

            String reqUrl = BaseRequest.getServerURL(getMsgUrl(isSCHP, null), GetPageMessage)+
                    ZTELib.getInstence().getBusinessQuery(GetPageMessage,
                            ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
            sendGetRequest(reqUrl,   rsp);
            bRet = true;
        }while (false);
        return bRet;
    }

    /**
     * Pages system messages, marked by msgtype "1" with empty oid and odm and cate/action "0",
     * always from the SCP2 center.
     */
    public boolean getPageSystemMessage(long endTs, int pagenum, int pagesize, ZResponse ntRes){
        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("oid","");
        queryMap.put("odm","");
        queryMap.put("cate","0");
        queryMap.put("action","0");
        queryMap.put("ts",System.currentTimeMillis()+"");
        queryMap.put("endts",endTs+"");
        queryMap.put("pagenum",pagenum+"");
        queryMap.put("pagesize",pagesize+"");
        queryMap.put("msgtype","1");
        ResponseHandler rsp=new ResponseHandler(ntRes);
        // Any exception while building or sending is printed and swallowed, and the method still
        // returns true.
        try {
            String reqUrl = BaseRequest.getServerURL(getMessageCenterUrlSCP2(), GetPageMessage)+
                    ZTELib.getInstence().getBusinessQuery(GetPageMessage,
                            ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
            sendGetRequest(reqUrl,   rsp);
        }catch (Exception e){
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Same as listEmDetailExt with no action filter.
     */
    public boolean listEmDetail(Integer odm, String oid, Integer cate, String emid, boolean showList,
                                 Long ts, Long ets, Integer pagesize, boolean isSCHP, @NonNull ZResponse ntRes){
        return listEmDetailExt(odm, oid, cate, null, emid, showList,
                ts, ets, pagesize, isSCHP, ntRes);
    }

    /**
     * Every argument except showList is optional: null numbers and empty strings are left out of
     * the query.
     */
    public boolean listEmDetailExt(Integer odm, String oid, Integer cate, Integer action, String emid, boolean showList,
                                 Long ts, Long ets, Integer pagesize, boolean isSCHP, @NonNull ZResponse ntRes) {
        Map<String, String> queryMap = new HashMap<String, String>();
        if(null != odm)
            queryMap.put("odm", odm+"");
        if(!TextUtils.isEmpty(oid))
            queryMap.put("oid", oid);
        if(null != cate)
            queryMap.put("cate", cate+"");
        if(null != action)
            queryMap.put("action", action+"");
        if(!TextUtils.isEmpty(emid))
            queryMap.put("emid", emid);
        // showList selects "list", otherwise the value sent is the literal "signle".
        queryMap.put("show", showList ? "list" : "signle");
        if(null != ts)
            queryMap.put("ts", ts+"");
        if(null != ets)
            queryMap.put("ets", ets+"");
        if(null != pagesize)
            queryMap.put("pagesize", pagesize+"");


        ResponseHandler rsp=new ResponseHandler(ntRes);
        // For flavour 0 the handler is given EventListMessages as the result type.
        if(ntRes != null && ntRes.getFlavour() == 0)
        {
            rsp.setListType(new TypeToken<EventListMessages>(){}.getType());
        }

        // Passing emid to getMsgUrl means an emid found in scpDeviceMsgIdSet goes to SCP2 even
        // when isSCHP is true.
        String reqUrl = BaseRequest.getServerURL(getMsgUrl(isSCHP, emid), ListEMCDetail)+ ZTELib.getInstence()
                .getBusinessQuery(ListEMCDetail,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
        sendGetRequest(reqUrl, rsp);

        return true;
    }


    /**
     * Summary from the main center. An empty or null oid is omitted, so the request covers
     * whatever the server returns for odm alone.
     */
    public boolean listEmcSummary(int odm, String oid, @NonNull ZResponse ntRes)
    {

        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("odm", ""+odm);
        if(!TextUtils.isEmpty(oid))
            queryMap.put("oid", oid);


        ResponseHandler rsp=new ResponseHandler(ntRes);
        if(ntRes != null && ntRes.getFlavour() == 0)
        {
            rsp.setListType(new TypeToken<EventListMessages>(){}.getType());
        }

        String reqUrl = BaseRequest.getServerURL(getMessageCenterUrl(), ListEMCSummary)+ ZTELib.getInstence()
                .getBusinessQuery(ListEMCSummary,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
        sendGetRequest(reqUrl, rsp);

        return true;
    }

    /**
     * SCP2 variant of listEmcSummary. Here oid is skipped only when null, so an empty string is
     * still sent.
     */
    public boolean listEmcSummarySCP2(int odm, String oid, @NonNull ZResponse ntRes)
    {

        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("odm", ""+odm);
        if(oid != null)
            queryMap.put("oid", oid);


        ResponseHandler rsp=new ResponseHandler(ntRes);
        if(ntRes != null && ntRes.getFlavour() == 0)
        {
            rsp.setListType(new TypeToken<EventListMessages>(){}.getType());
        }

        // The SCP2 base is combined with the ListEMCSummary path.
        String reqUrl = BaseRequest.getServerURL(getMessageCenterUrlSCP2(), ListEMCSummary)+ ZTELib.getInstence()
                .getBusinessQuery(ListEMCSummary,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
        sendGetRequest(reqUrl, rsp);

        return true;
    }

    /**
     * Both oid and day are required; if either is empty it returns false and sends nothing.
     */
    public boolean removeAlarmCalendar(String oid, String day, int odm, @NonNull ZResponse ntRes)
    {
        boolean bRet = false;
        do
        {
            if(TextUtils.isEmpty(oid) ||  TextUtils.isEmpty(day))break;
            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("odm",odm+"");
            queryMap.put("oid",oid);
            queryMap.put("day",day);


            ResponseHandler rsp=new ResponseHandler(ntRes);

            String reqUrl = BaseRequest.getServerURL(getMessageCenterUrl(), GetRemoveAlarmCalendar)+
                    ZTELib.getInstence().getBusinessQuery(GetRemoveAlarmCalendar,
                            ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
            sendGetRequest(reqUrl,   rsp);
            bRet = true;
        }while (false);
        return bRet;
    }

    /**
     * Deletes messages by creation-time range, as settype "date" with ctime_start and ctime_end.
     * oid, odm and action are added only when present, while emid and cate are always put. emid
     * also steers server choice through getMsgUrl.
     */
    public boolean removeEmc(String oid, String odm, String emid, Integer action, int cate, long ctime_start, long ctime_end,boolean isSCHP, @NonNull ZResponse ntRes)
    {

        Map<String, String> queryMap = new HashMap<String, String>();
        if(!TextUtils.isEmpty(oid)){
            queryMap.put("oid",oid);
        }
        queryMap.put("emid",emid);
        if(!TextUtils.isEmpty(odm)){
            queryMap.put("odm",odm);
        }
        if(action != null){
            queryMap.put("action",action+"");
        }
        queryMap.put("cate",cate+"");
        queryMap.put("ctime_start",ctime_start+"");
        queryMap.put("ctime_end",ctime_end+"");
        queryMap.put("settype","date");

        ResponseHandler rsp=new ResponseHandler(ntRes);

        String reqUrl = BaseRequest.getServerURL(getMsgUrl(isSCHP, emid), RemoveEmc)+
                ZTELib.getInstence().getBusinessQuery(RemoveEmc,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
        sendGetRequest(reqUrl,   rsp);
        return true;
    }

    /**
     * Requires non-empty oid and day, like removeAlarmCalendar. The server is chosen only by
     * isSCHP, since getMsgUrl gets no emid.
     */
    public boolean removeMessageCalendar(String oid, String day, int odm, Integer action, Integer cate, boolean isSCHP, @NonNull ZResponse ntRes){
        boolean bRet = false;
        do
        {
            if(TextUtils.isEmpty(oid) ||  TextUtils.isEmpty(day))break;
            Map<String, String> queryMap = new HashMap<String, String>();
            queryMap.put("odm",odm+"");
            queryMap.put("oid",oid);
            queryMap.put("cate",cate+"");
            queryMap.put("day",day);
            queryMap.put("action", action+"");


            ResponseHandler rsp=new ResponseHandler(ntRes);

            String reqUrl = BaseRequest.getServerURL(getMsgUrl(isSCHP, null), RemoveMessageCalendar)+
                    ZTELib.getInstence().getBusinessQuery(RemoveMessageCalendar,
                            ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
            sendGetRequest(reqUrl,   rsp);
            bRet = true;
        }while (false);
        return bRet;
    }

    /**
     * Deletes a chosen set of messages by POST. The ids travel in the body as {"emids": [...]},
     * and settype "multisel" goes in the query.
     */
    public boolean removeSelEmcList(String oid, String odm, String emid, JSONArray emIdlist, Integer action, int cate, boolean isSCHP, @NonNull ZResponse ntRes){

        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("oid",oid);
        queryMap.put("emid",emid);
        queryMap.put("odm",odm+"");
        if(null != action)
            queryMap.put("action",action+"");
        queryMap.put("cate",cate+"");
        queryMap.put("settype","multisel");

        JSONObject jsonBody = new JSONObject();
        // A JSONException here is only printed; the request is still sent with whatever the body
        // holds.
        try {
            jsonBody.put("emids",emIdlist);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ResponseHandler rsp=new ResponseHandler(ntRes);

        // The body string is given to getPostBusinessQuery as well as sent, so the body passed to
        // sendPostRequest must match the one used to build the URL.
        String reqUrl = BaseRequest.getServerURL(getMsgUrl(isSCHP, emid), RemoveEmc)+
                ZTELib.getInstence().getPostBusinessQuery(RemoveEmc,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), jsonBody.toString(), queryMap);

        sendPostRequest(reqUrl, jsonBody, rsp);

        return true;
    }

    /**
     * Multi-select delete of system messages: no oid or odm, cate "0", always on the SCP2 center,
     * with the ids in the POST body.
     */
    public boolean removeSelSystemMessage(String emid, JSONArray emIdlist, @NonNull ZResponse ntRes){

        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("emid",emid);
        queryMap.put("cate","0");
        queryMap.put("settype","multisel");

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("emids",emIdlist);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ResponseHandler rsp=new ResponseHandler(ntRes);

        String reqUrl = BaseRequest.getServerURL(getMessageCenterUrlSCP2(), RemoveEmc)+
                ZTELib.getInstence().getPostBusinessQuery(RemoveEmc,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), jsonBody.toString(), queryMap);

        sendPostRequest(reqUrl, jsonBody, rsp);

        return true;
    }

    /**
     * GET form of the multi-select delete. Here the ids go in the query as one emids string, and
     * the request always goes to the main center.
     */
    public boolean removeSelectEmcList(String oid, String odm, String emid, String emids, Integer action, int cate, @NonNull ZResponse ntRes){

        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("oid",oid);
        queryMap.put("emid",emid);
        queryMap.put("emids",emids);
        queryMap.put("odm",odm+"");
        if(null != action)
            queryMap.put("action",action+"");
        queryMap.put("cate",cate+"");
        queryMap.put("settype","multisel");

        ResponseHandler rsp=new ResponseHandler(ntRes);

        String reqUrl = BaseRequest.getServerURL(getMessageCenterUrl(), RemoveEmc)+
                ZTELib.getInstence().getBusinessQuery(RemoveEmc,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
        sendGetRequest(reqUrl, rsp);

        return true;
    }

    /**
     * Marks messages read by time range, with settype "date" and optional ctime_start and
     * ctime_end. When oid is non-empty and host is non-null, it first sends a separate
     * clear-notify-status request through a new CameraRequest. A null action clears with 5010, and
     * action 5010 or 6010 clears with that same value. For example, action 6010 with oid "x"
     * clears with 6010 and then sends set-emc-read with action=6010. Any other action clears
     * nothing.
     */
    public boolean setEmcRead(@NonNull ZDevHost host, String oid, String odm, String emid, Integer action, int cate, Long ctimeStart, Long ctimeEnd,
                              boolean isSCHP, @NonNull ZResponse ntRes){

        Map<String, String> queryMap = new HashMap<String, String>();
        if(!TextUtils.isEmpty(oid)){
            queryMap.put("oid",oid);

            //拨打一键求助做特殊处理(只有一键求助需要清除badge角标)
            if (null == action) {
                if (null != host) {
                    CameraRequest cameraRequest = new CameraRequest();
                    cameraRequest.ClearNotifyStaus(host, 5010, new ZResponse("/api/v3/clear-notify-status" ,null));
                }
            }else if(action == 5010 || action == 6010){//幸福后代,摄像头一键求助
                if (null != host) {
                    CameraRequest cameraRequest = new CameraRequest();
                    cameraRequest.ClearNotifyStaus(host, action, new ZResponse("/api/v3/clear-notify-status",null));
                }
            }
        }
        queryMap.put("emid",emid);
        if(!TextUtils.isEmpty(odm)){
            queryMap.put("odm",odm);
        }
        if(action != null){
            queryMap.put("action",action+"");
        }
        queryMap.put("cate",cate+"");
        if(ctimeStart != null){
            queryMap.put("ctime_start",ctimeStart+"");
        }

        if(ctimeEnd!=null){
            queryMap.put("ctime_end",ctimeEnd+"");
        }
        queryMap.put("settype","date");

        ResponseHandler rsp=new ResponseHandler(ntRes);

        String reqUrl = BaseRequest.getServerURL(getMsgUrl(isSCHP, emid), SetEmcRead)+
                ZTELib.getInstence().getBusinessQuery(SetEmcRead,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
        sendGetRequest(reqUrl,   rsp);
        return true;
    }



    /**
     * Fire-and-forget overload: the handler is built with null, so the caller receives no result.
     */
    public boolean SetSystemMessageRead(int action, int cate)
    {
        Map<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("odm","0");
        queryMap.put("action",action+"");
        queryMap.put("cate",cate+"");

        ResponseHandler rsp=new ResponseHandler(null);

        String reqUrl = BaseRequest.getServerURL(getMessageCenterUrl(), SetSystemMessageRead)+
                ZTELib.getInstence().getBusinessQuery(SetSystemMessageRead,
                        ZTEHomecareSDK.getSigninfo().getServerkeys().getMessagecenter(), queryMap);
        sendGetRequest(reqUrl, rsp);

        return true;
    }



    /**
     * True only for ids that the last setScpMsgId call put in the shared set.
     */
    public static boolean isScpDeviceMsg(String emid){
        return scpDeviceMsgIdSet.contains(emid);
    }
}
