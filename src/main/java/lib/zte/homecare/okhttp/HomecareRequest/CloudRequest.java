/*
 * Queries and deletes camera recording groups (tsgroups) on the cloud storage server. Each method
 * returns false only when dev is null. Otherwise it puts the device oid and call-specific fields
 * into a parameter map, and ZTELib turns the path, the device's ak and the map (plus the body for
 * POST) into a query string. That string is appended to the URL from getServerURL, the request is
 * queued, and the method returns true at once. Results reach the caller's ZResponse through a
 * ResponseHandler; the two list queries also give it the TsListGroups type for flavour 0.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import lib.zte.homecare.entity.DevHost.ZDevHost;
import lib.zte.homecare.entity.TsListGroups;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudRequest extends BaseRequest {
    public CloudRequest() {
        super();
    }

    public static CloudRequest cloudRequest;

    /**
     * Creates the instance on the first call and reuses it afterwards.
     */
    public static CloudRequest getInstence() {
        if (cloudRequest == null) {
            cloudRequest = new CloudRequest();
        }
        return cloudRequest;
    }

    public static final String GetTsGroup = "/api/v3/cloud/get-camera-tsgroups";

    /**
     * nowtime counts days back from today: 0 asks for today, 1 for yesterday. The date flag sent
     * is 1 for any non-zero value.
     */
    public boolean getTsGroups(@NonNull ZDevHost dev, Long nowtime, int nTimezoneRawOffset, @NonNull ZResponse callback) {
        if (null == dev) {
            return false;
        }
        Map<String, String> rootPram = new HashMap<String, String>();
        rootPram.put("oid", dev.getOid());
        rootPram.put("date", (nowtime != 0 ? 1 : 0) + "");
        // Year, month and day are read in the device's default zone. c is then cleared and set to
        // that date in the target zone, which leaves its time at midnight there.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        c.clear();
        // getAvailableIDs lists the zone IDs having this raw offset in milliseconds and the first
        // is used, so the offset must match at least one zone.
        String[] zoneid = TimeZone.getAvailableIDs(nTimezoneRawOffset);
        TimeZone timezone = TimeZone.getTimeZone(zoneid[0]);
        c.setTimeZone(timezone);
        c.set(year, month, day);
        // With that midnight as M seconds and nowtime 1, startts is M - 86400 and endts is M,
        // covering yesterday. With nowtime 0 the window runs from M to M + 86400.
        String startts = String.valueOf(c.getTimeInMillis() / 1000 - nowtime * 24 * 60 * 60);
        String endts = String.valueOf(c.getTimeInMillis() / 1000 - (nowtime - 1) * 24 * 60 * 60);
        rootPram.put("startts", startts);
        rootPram.put("endts", endts);
        ResponseHandler handler = new ResponseHandler(callback);
        if (null != callback) {
            if (0 == callback.getFlavour()) {
                Type type = new TypeToken<TsListGroups>() {}.getType();
                handler.setListType(type);
            }
        }
        sendGetRequest(getServerURL(getCloudServerUrl(), GetTsGroup) + ZTELib.getInstence().getBusinessQuery(GetTsGroup, dev.getAk(), rootPram), handler);
        return true;
    }

    public static final String GetTsGroupByPage = "/api/v3/cloud/get-camera-tsgroups-page";

    public boolean getTsGroupsByPage(@NonNull ZDevHost dev, Long nTime, int nPageNum, int nPageSize, @NonNull ZResponse callback) {
        if (null == dev) {
            return false;
        }
        Map<String, String> rootPram = new HashMap<String, String>();
        rootPram.put("oid", dev.getOid());
        // ts is the send time in milliseconds, while endts is the caller's nTime as given. pagenum
        // and pagesize are passed through unchanged.
        rootPram.put("ts", System.currentTimeMillis() + "");
        rootPram.put("endts", nTime + "");
        rootPram.put("pagenum", nPageNum + "");
        rootPram.put("pagesize", nPageSize + "");
        ResponseHandler handler = new ResponseHandler(callback);
        if(null != callback) {
            if (0 == callback.getFlavour()) {
                Type type = new TypeToken<TsListGroups>() {}.getType();
                handler.setListType(type);
            }
        }
        sendGetRequest(getServerURL(getCloudServerUrl(),GetTsGroupByPage) + ZTELib.getInstence().getBusinessQuery(GetTsGroupByPage, dev.getAk(), rootPram), handler);
        return true;
    }

    public static final String SetRemoveTsGroup = "/api/v3/cloud/remove-camera-tsgroups";

    /**
     * Deletes one stream over GET: scope sel, with the stream ID as a query parameter.
     */
    public boolean setDelSelTsgroups(@NonNull ZDevHost dev, String streamID, @NonNull ZResponse callback) {
        if (null == dev) {
            return false;
        }
        Map<String, String> rootPram = new HashMap<String, String>();
        rootPram.put("oid", dev.getOid());
        rootPram.put("scope", "sel");
        rootPram.put("stream", streamID);
        ResponseHandler handler = new ResponseHandler(callback);
        sendGetRequest(getServerURL(getCloudServerUrl(), SetRemoveTsGroup) + ZTELib.getInstence().getBusinessQuery(SetRemoveTsGroup, dev.getAk(), rootPram), handler);
        return true;
    }

    /**
     * Deletes by time range: scope day, with startts and endts passed through as decimal strings.
     */
    public boolean setDelTsgroups(@NonNull ZDevHost dev, long startts, long endts, @NonNull ZResponse callback) {
        if (null == dev) {
            return false;
        }
        Map<String, String> rootPram = new HashMap<String, String>();
        rootPram.put("oid", dev.getOid());
        rootPram.put("scope", "day");
        rootPram.put("startts", startts + "");
        rootPram.put("endts", endts + "");
        ResponseHandler handler = new ResponseHandler(callback);
        sendGetRequest(getServerURL(getCloudServerUrl(), SetRemoveTsGroup) + ZTELib.getInstence().getBusinessQuery(SetRemoveTsGroup, dev.getAk(), rootPram), handler);
        return true;
    }

    /**
     * Deletes several streams by POST: the JSONArray goes in the body. The same serialized body is
     * given to getPostBusinessQuery, so the query is computed over what is sent.
     */
    public boolean setDelTsgroups(@NonNull ZDevHost dev, JSONArray delStream, @NonNull ZResponse callback) {
        if (null == dev) {
            return false;
        }
        Map<String, String> rootPram = new HashMap<String, String>();
        rootPram.put("oid", dev.getOid());
        rootPram.put("scope", "sel");
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("stream", delStream);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ResponseHandler handler = new ResponseHandler(callback);
        sendPostRequest(getServerURL(getCloudServerUrl(), SetRemoveTsGroup) + ZTELib.getInstence().getPostBusinessQuery(SetRemoveTsGroup, dev.getAk(),jsonData.toString(), rootPram), jsonData, handler);
        return true;
    }

    /**
     * Same as the overload above, but the handler is built with a null ZResponse instead of a
     * caller's callback.
     */
    public boolean setDelTsgroups(@NonNull ZDevHost dev, JSONArray delStream) {
        if (null == dev) {
            return false;
        }
        Map<String, String> rootPram = new HashMap<String, String>();
        rootPram.put("oid", dev.getOid());
        rootPram.put("scope", "sel");
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("stream", delStream);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ResponseHandler handler = new ResponseHandler(null);
        sendPostRequest(getServerURL(getCloudServerUrl(), SetRemoveTsGroup) + ZTELib.getInstence().getPostBusinessQuery(SetRemoveTsGroup, dev.getAk(),jsonData.toString(), rootPram), jsonData, handler);
        return true;
    }
}
