/*
 * Keeps the current and previous server host names in static fields shared by the whole process,
 * alongside endpoint path constants. ResponseHandler compares a ZResponse api value with exact
 * string equality, so a path must be spelled the same way wherever it is matched there.
 */
package lib.zte.homecare.okhttp;

import android.content.Context;
import android.content.SharedPreferences;

import lib.zte.homecare.entity.ServerInfo;

public class ServerAPI {

    public static SharedPreferences preferences;
    /**
     * Null until initInstance or setHOSTNAME runs, so getHOSTNAME must not be relied on before
     * initialisation.
     */
    public static String hostname;
    /**
     * Changes only through setOldHostname; setHOSTNAME does not copy the outgoing value here.
     */
    public static String oldHostname;

    /**
     * Each constant is a host-relative path starting with a slash, with no scheme or host part.
     */
    public static final String UpsertSensorInfo = "/api/upsert-sensor-info";
    public static final String ListSensorInfo = "/api/list-sensor-infos";
    public static final String SetSensorDefence = "/api/set-sensor-defence";
    public static final String ListSensorTypeStat = "/api/list-sensor-type-stats";
    public static final String ListSensorLog = "/api/list-sensor-logs";

    public static final String KeepAlive = "/api/keep-alive";
    public static final String GetFWVersion = "/api/get-host-capability-model";
    public static final String GetCapability = "/api/get-host-capability-model";
    public static final String UnbindSecHost = "/api/unbind-host";

    public static final String ListSecHost = "/api/sechost/list-sechost";
    public static final String SetSecHostTest = "/api/sechost/set-sechost-test";
    public static final String SetDefence = "/api/sechost/set-sechost-defence";
    public static final String SetDevParam = "/api/sechost/set-dev-param";

    public static final String SetCameraView = "/api/set-camera-view";
    public static final String AddUserLog = "/api/add-user-log";
    public static final String NotifyCameraCaution = "/api/notify-camera-caution";
    public static final String UnbindCamera = "/api/unbind-camera";


    public static final String CameraList = "/api/list-camera";
    public static final String CameraListState = "/api/list-camera-state";

    public static final String MobileBox = "/api/sso/login";
    public static final String GetCameraTsGroup = "/api/cloud/get-camera-tsgroups";
    public static final String ListCameraCautions = "/api/list-camera-cautions";
    public static final String RemoveCameraCautions = "/api/remove-camera-cautions";
    @Deprecated
    public static final String GetAppRelease = "/api/get-app-release";
    public static final String DelHelloVideo = "/api/ivideo/remove";
    public static final String ListUserLogs = "/api/list-user-logs";
    public static final String RemoveUserLogs = "/api/remove-user-logs";
    public static final String SetHelloVideoRead = "/api/ivideo/read";
    public static final String GetHelloVideo = "/api/ivideo/list";
    public static final String GetVideoSquareList = "/api/vsquare/list-pubcams";
    public static final String GetCameraDiagnose = "/api/get-camera-diagnose";
    public static final String ListSubUser = "/api/list-sub-users";
    public static final String EnableSubUser = "/api/enable-sub-user";
    public static final String EditSubUser = "/api/edit-sub-user";

    /**
     * 当前域名
     *
     * @return
     */
    public static String getHOSTNAME() {
        return hostname;
    }

    /**
     * 老域名
     *
     * @return
     */
    public static String getOldHostname() {
        return oldHostname;
    }

    public static void initInstance(Context context) {
        // Takes the current host from the default server info, using the built-in host name as the
        // lookup key. Any value set earlier is overwritten.
        setHOSTNAME(ServerInfo.getDefaultServerInfo().optString("ossx.ztehome.com.cn"));
    }

    public static void setHOSTNAME(String hostname) {
        // Plain assignment with no validation, and getHOSTNAME returns the new value from then on.
        ServerAPI.hostname = hostname;
    }

    public static void setOldHostname(String hostname) {
        ServerAPI.oldHostname = hostname;
    }
}
