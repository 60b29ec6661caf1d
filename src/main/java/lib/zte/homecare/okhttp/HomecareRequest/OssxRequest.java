/*
 * Builds and sends the app's cloud HTTP calls for accounts, login, privacy consent, sharing, homes
 * and rooms, and device binding and control. Each public method puts its parameters into a HashMap
 * that becomes the query string, and into a JSONObject body for POST calls. It wraps the caller's
 * ZResponse in a ResponseHandler and, for some calls, sets a Gson target type on it. It then gives
 * BaseRequest's send methods a URL made of a base from getServerURL (or one passed in), a path
 * constant and a query from ZTELib. Shared values such as the access token, client id and client
 * secret are read from ZTEHomecareSDK and ZTELib on every call, and the class keeps no other
 * per-call state beyond the single instance that getInstence hands out.
 */
package lib.zte.homecare.okhttp.HomecareRequest;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.BlowfishECB;
import lib.zte.homecare.entity.ConversionDevice;
import lib.zte.homecare.entity.DevData.Camera.CameraModel;
import lib.zte.homecare.entity.DevHost.ZDevHost;
import lib.zte.homecare.entity.Login.BlockPuzzle;
import lib.zte.homecare.entity.Login.Challenage;
import lib.zte.homecare.entity.Login.Oauth;
import lib.zte.homecare.entity.Login.SigninInfo;
import lib.zte.homecare.entity.ServerInfo;
import lib.zte.homecare.okhttp.ResponseHandler;
import lib.zte.homecare.okhttp.ServerAPI;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.utils.Utils;
import lib.zte.homecare.znative.ZTELib;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: zte network request<br>
 */
public class OssxRequest extends BaseRequest {

    /**
     * Tag for the Log calls in postCommCMD, getCMDResult, postUpgradeCmd, getUpgradeCmdResult and
     * listHostsAppOverseas; getAdvByPositionId and changeRegEvent log under their own literal tags
     * instead.
     */
    public static final String LOG_TAG = "OssxRequest";

	/**
	 * Endpoint paths. Each starts with "/" and holds no host or query, because getServerURL (or
	 * getServerURLWithPathParam) supplies the base and ZTELib supplies the query that is appended
	 * after it.
	 */
	public static final String SetVerifyCode = "/api/verifycode";
	public static final String SignUp = "/api/signup";
	public static final String FindPassword = "/api/reset-password";
	public static final String SettingsInfoSCP = "/api/scpv2/appnorth/get-settings-info";
	public static final String UserMigrateSCP = "/api/scpv2/appnorth/user-migrate";
	public static final String GetUserSettingsInfo = "/api/scpv2/appnorth/get-user-settings-info";
	public static final String SetUserSettingsInfo = "/api/scpv2/appnorth/set-user-settings-info";
	public static final String LogOut = "/api/scpv2/appnorth/logout";
	public static final String GetUserNewPage = "/api/use-new-page";
	/**
	 * Used only by refreshToken, which sends the two tokens as GET query parameters.
	 */
	public static final String FreshToken = "/api/access_token/refresh";

	/**
	 * Shares its name with the imported entity type Oauth; Java tells them apart by position, so
	 * TypeToken<Oauth> in oauth() means the type and getServerURL(Oauth) means this path string.
	 */
	public static final String Oauth = "/oauth/token";
	public static final String SignIn = "/api/signin";
	public static final String SignOut = "/api/signout";
	public static final String ChangePassword = "/api/change-password";
	public static final String Challenge = "/api/challenge";
	public static final String CancelMail = "/api/cancel-mail-user";
	public static final String BindUser = "/api/bindUser";
	public static final String UnbindUser = "/api/unbindUser";
	public static final String UnbindInviteCamera = "/api/unbind-invite-camera";
	/**
	 * Unlike UnbindInviteCamera, this ends with "/" so that deleteAllShareCamera can append an oid
	 * straight after it to form a path segment.
	 */
	public static final String DeleteAllShareCamera = "/api/unbind-invite-camera/";
	public static final String ShareCameraByAccount = "/api/share-camera-username";
	public static final String BindInviteCamera = "/api/bind-invite-camera";
	public static final String DeleteShareCamera = "/api/delete-invite-camera";
	public static final String GetShareUsers = "/api/get-shared-info-new";
	public static final String UnbindShareCameraByAccount = "/api/unbind-invite-camera-username";
	public static final String AcceptShareCamera = "/api/accept-invite-camera";
	public static final String ShareHomeUrl = "/api/home-member/add-accept";
	public static final String AddMemberByAdmin = "/api/home-member/add-agree";

	public static final String GetShareCarmerInvitaion = "/api/share-camera-merge";
	public static final String GetShareCarmerInvitaionV2 = "/api/share-device/share";
	public static final String CancelMobile = "/api/cancel-mobile-user";
	public static final String SignupMobile = "/api/signup-mobile";
	public static final String ResetPasswordMobile = "/api/reset-password-mobile";
	/**
	 * Also passed as the first argument of getLoginMessage in the method of the same name, so
	 * changing the path changes both the URL and what getLoginMessage receives.
	 */
	public static final String Getinterrogate = "/api/interrogate";
	/**
	 * Like Getinterrogate, this is given to getLoginMessage as well as used for the URL in
	 * getBlockPuzzle.
	 */
	public static final String GetBlockPuzzle = "/api/blockPuzzle";
	public static final String SignInfo = "/api/signInfo";
	/**
	 * Used by the four-argument signInfo; the other sign-in variants use SignInfo, and
	 * SignInfoSCP2 is not referenced by any method here.
	 */
	public static final String SignInfoUac = "/api/signInfoUac";
	public static final String SignInfoSCP2 = "/api/signInfoSCP";

	/**
	 * Used by both getServerInfo and getServerInfoNew; GetServerInfoUac is not referenced by any
	 * method here.
	 */
	public static final String GetServerInfo = "/api/server-info";
	public static final String GetServerInfoUac = "/api/server-info-uac";
	public static final String SetCancelMail = "/api/cancel-send-email";

	/**
	 * Not referenced by getAdvByPositionId, which takes its full URL from the caller instead.
	 */
	public static final String GetAdvByPositionId = "/api/scpv2/appnorth/get-ad-position-info";

	public static final String SetPrivacyUpdate = "/api/privacy/set";
	public static final String GetPrivacyUpdate = "/api/privacy/check";

	public static final String BindSecHost= "/api/bind-sechost";
	/**
	 * Has the same name as the method XsnToOid; inside that method the bare name in
	 * getServerURL(XsnToOid) still resolves to this field, because method names and field names
	 * live apart in Java.
	 */
	public static final String XsnToOid = "/api/allocate-sechost-xsn";
	public static final String OssXNickNameChange = "/api/upsert-hostname";
	public static final String ListSHCPHosts = "/api/list-SHCP-hosts";
	public static final String CameraBind = "/api/bind-camera";

	//ZTELife
	public static final String HomehostBind = "/api/bind-homehost";
	/**
	 * Used by listHosts; the app and overseas variants below go to different paths and add uid and
	 * client_id.
	 */
	public static final String HostsList = "/api/list-hosts";
	public static final String HostsListApp = "/api/app/list-hosts";
	public static final String HostsUnbind = "/api/unbind-host";
	public static final String OSSXKeepAlive = "/api/keep-alive";
	public static final String GetOSSXDevInfo = "/api/host-info";
	/**
	 * Used by getOssxDevinfoMgt, which also sends uid; GetOSSXDevInfo above is used by
	 * getOssxDevinfo, which sends only oid and odm.
	 */
	public static final String GetOSSXDevInfoMgt = "/api/device-mgt/host-info";
	public static final String HostsListAppOverseas = "/api/device-manage/query-list";
	public static final String CreateHomeUrl = "/api/home-manage/create-home";//新建家庭
	public static final String GetHomeListUrl = "/api/home-manage/query-list";//查询家庭列表
	public static final String GetHomeDeviceListUrl = "/api/device-manage/ztelife2.0/query-list";//获取家庭下设备列表
	public static final String GetHomeSystemUrl = "/api/scpv2/appnorth/user-home-system";//获取家庭以及用户关系
	public static final String CreateRoomUrl = "/api/room-manage/create-room";//创建房间
	public static final String GetRoomListUrl = "/api/room-manage/query-list";//查询房间列表
	public static final String ShareDeviceUrl = "/api/share-device/accept";//接受设备共享邀请
	public static final String AddDeviceByAdmin = "/api/share-device/agree";//主帐号处理设备共享邀请
	public static final String BindDevice = "/api/device-manage/bind";//绑定设备
	public static final String QueryBindStatus = "/api/device-manage/query-bindstatus";//设备绑定状态查询
	public static final String SetHomeRoom = "/api/device-manage/set-home-room";//将设备分配给家庭房间
	public static final String UnShareDevice = "/api/share-device/unshare";//解绑分享设备
	public static final String UnBindDevice = "/api/device-manage/unbind";//主帐号解绑设备
	public static final String BridgedNameChange = "/api/upsert-bridgedname";
	public static final String MoveDevice = "/api/move-device";//迁移设备
	public static final String PostCmdResult =  "/api/v1/self-app/get-mqtt-forwarding-result"; //获取公共cmd命令的执行结果
	public static final String PostExecCmd = "/api/v1/self-app/mqtt-forwarding";//通用的下发cmd
	public static final String PostUpgradeCmdResult =  "/api/v1/self-app/one-key-upgrade/get-upgrade-result"; //获取设备升级执行结果
	public static final String PostUpgradeCMD = "/api/v1/self-app/one-key-upgrade/exec-upgrade";//升级命令
	public static final String OssxSetDeviceOrder = "/api/device-manage/saveDeviceOrderList";
	public static final String OssxSetDisplayStatus = "/api/device-manage/setDisplayStatus";
	public static final String BindNeedReboot = "/api/get-binding-device-need-reboot";
	public static final String ChangeRegEvent = "/api/scpv2/appnorth/pushappmessage/change-reg-event";
	public static final String GetDeviceFeature = "/api/scpv2/appnorth/device-feature";

	/**
	 * Public and non-final, so any code can read it or replace it; getInstence only creates it
	 * when it is still null.
	 */
	public static OssxRequest ossxRequest;

	/**
	 * Lazily creates the shared instance on the first call and returns the same object on every
	 * later call while the field stays set.
	 */
	public static OssxRequest getInstence() {
		if (ossxRequest == null) {
			ossxRequest = new OssxRequest();
		}
		return ossxRequest;
	}

	/** [Summary]<br>
	 * 请求验证码<br>
	 * @param action
	 * @return
	 */
	public boolean setMobileVerifyCode(String action, @NonNull ZResponse res) {
		// Sends the action with the current SDK access token as GET query parameters. The outcome
		// reaches res through the ResponseHandler, and the method returns true whether or not the
		// request succeeds.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", ZTEHomecareSDK.getAccessToken());
		hashMap.put("action", action);
		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(SetVerifyCode) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}

	/** [Summary]<br>
	 * 创建邮箱账号<br>
	 * @param username
	 * @return
	 */
	public boolean createEmailAccount(String username, @NonNull ZResponse res) {
		// Only the username is sent, as a getQuery-built GET query on the SignUp path; no access
		// token or client id is put into the map here.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("username", username);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(SignUp) + ZTELib.getInstence().getQuery(hashMap), responseHandler);


		return true;
	}

	/** [Summary]<br>
	 * 邮箱找回密码<br>
	 * @param username
	 * @return
	 */
	public boolean changeEmailPassword(String username, @NonNull ZResponse res) {
		// Same shape as createEmailAccount but aimed at the FindPassword path; the return value is
		// always true and carries no result.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("username", username);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(FindPassword) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}


	/** [Summary]<br>
	 * 获取广告<br>
	 * @param positionId
	 * @return
	 */
	public void getAdvByPositionId(String positionId, String url,  @NonNull ZResponse res) {
		// clientid is sent twice: once in the query map handled by getLandingQuery and once inside
		// the JSON body built below.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("clientid",ZTELib.getInstence().getClientID());
			// Builds the locale as language plus "_" plus country from the app context's
			// configuration; for example "en" and "US" give "en_US", and a locale with no country
			// gives "en_".
			jbody.put("locale", ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getLanguage()
					+"_"+ZTEHomecareSDK.getContext().getResources().getConfiguration().locale.getCountry());
			jbody.put("adPositionId", positionId);
		} catch (JSONException e) {
			// A JSONException is rethrown unchecked, so a body that fails to build is never sent.
			throw new RuntimeException(e);
		}

		Log.e("getAdvByPositionId", "body:" + jbody.toString());
		ResponseHandler responseHandler = new ResponseHandler(res);
		// The base comes straight from the caller's url argument and getServerURL is not applied,
		// so url must already hold the scheme, host and full path.
		sendPostRequest(url + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);

	}



	/** [Summary]<br>
	 * 设置隐私政策是否更新信息<br>
	 * @param UserConfirm  true:用户确认隐私政策:false:用户拒绝隐私政策
	 * @param Version  隐私策略版本号
	 * @return
	 */
	public void setPrivacyUpdateState(boolean UserConfirm,String Version,@NonNull ZResponse res) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// Converts the default time zone's raw offset from milliseconds to seconds, e.g. UTC+8
		// gives 28800000 / 1000 = "28800" and UTC-5 gives "-18000"; getRawOffset leaves out any
		// daylight-saving shift.
		hashMap.put("applocaltz", String.valueOf(TimeZone.getDefault().getRawOffset()/1000));
		// The boolean is sent as "1" for confirm and "0" for refuse.
		hashMap.put("agree", UserConfirm ? "1" : "0");
		hashMap.put("version", Version);

		ResponseHandler responseHandler = new ResponseHandler(res);
		// POST with a null body: everything the server gets travels in the query string.
		sendPostRequest(getServerURL(SetPrivacyUpdate) + ZTELib.getInstence().getLandingQuery(hashMap), null, responseHandler);
	}

	/** [Summary]<br>
	 * 设置隐私政策是否更新信息（不处理返回结果）<br>
	 * @param UserConfirm  true:用户确认隐私政策:false:用户拒绝隐私政策
	 * @param Version  隐私策略版本号
	 */
	public void setPrivacyUpdateState(boolean UserConfirm,String Version) {
		// Same request as the overload above, but the ResponseHandler is built with a null
		// ZResponse, so no caller callback object is attached.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("applocaltz", String.valueOf(TimeZone.getDefault().getRawOffset()/1000));
		hashMap.put("agree", UserConfirm ? "1" : "0");
		hashMap.put("version", Version);

		ResponseHandler responseHandler = new ResponseHandler(null);
		sendPostRequest(getServerURL(SetPrivacyUpdate) + ZTELib.getInstence().getLandingQuery(hashMap), null, responseHandler);
	}

	/** [Summary]<br>
	 * 获取隐私政策信息是否更新请求<br>
	 * @param isCheckServer
	 * @return
	 */
	public void getPrivacyUpdateState(boolean isCheckServer,@NonNull ZResponse res) {
		// isCheckServer is mapped to manual "1" or "0"; applocaltz uses the same seconds
		// conversion as setPrivacyUpdateState.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("applocaltz", String.valueOf(TimeZone.getDefault().getRawOffset()/1000));
		hashMap.put("manual", isCheckServer ? "1" : "0");

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(GetPrivacyUpdate) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);
	}


	/**
	 * [Summary]<br>
	 * 获取域名信息<br>
	 *
	 * @return
	 */
	public void getServerInfo( @NonNull ZResponse res) {
		// The map stays empty, so the query holds only what getQuery adds by itself.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		ResponseHandler responseHandler = new ResponseHandler(res);
		// A ServerInfo target type is set only when the flavour is 0; the null check runs even
		// though res is marked @NonNull, because that annotation is not enforced at runtime.
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<ServerInfo>() {
			}.getType());
		}

		sendGetRequest(getServerURL(GetServerInfo) + ZTELib.getInstence().getQuery(hashMap), responseHandler);
	}



	public void getServerInfoNew(String serverhost,  @NonNull ZResponse res) {
		// Same as getServerInfo except that the two-argument getServerURL puts the path under the
		// caller's serverhost instead of the default base.
		HashMap<String, String> hashMap = new HashMap<String, String>();

		ResponseHandler responseHandler = new ResponseHandler(res);
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<ServerInfo>() {
			}.getType());
		}


		sendGetRequest(getServerURL( serverhost, GetServerInfo) + ZTELib.getInstence().getQuery(hashMap), responseHandler);


	}



	/** [Summary]<br>
	 * 移動端切換SCP2.0<br>
	 * @param access_token
	 * @param clientid
	 * @param appid
	 * @param username
	 * @return
	 */
	public void migrateUserToSCP(String access_token, String clientid, String appid, String username, String migrateType, @NonNull ZResponse res) {
		// The query map stays empty; all data goes in the body, where the clientid parameter is
		// sent as uid and clientid is ZTELib's own client id, so two different ids travel
		// together.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("uid", clientid);
			jbody.put("appid", appid);
			jbody.put("username", username);
			jbody.put("clientid", ZTELib.getInstence().getClientID());
			// The token travels in the body under the key "Access-Token", not in the access_token
			// query parameter that other methods use.
			jbody.put("Access-Token", access_token);
			// migrateType is added only when it is non-null and non-empty; otherwise the key is
			// absent from the body.
			if (!TextUtils.isEmpty(migrateType)) {
				jbody.put("migrateType", migrateType);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		// The base comes from getAppNorthUrlSCP2() rather than the default one used by the
		// single-argument getServerURL.
		sendPostRequest(getServerURL(getAppNorthUrlSCP2(), UserMigrateSCP) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);

	}

	/** [Summary]<br>
	 * 获取设置项<br>
	 * @param locale
	 * @param settingName
	 * @return
	 */
	public void getAppConfig(String url, String locale, String getType,String settingName, @NonNull ZResponse res) {
		// Fetches setting items from the caller's url base; all four values go in the body, and
		// clientid is also in the query for getLandingQuery.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("clientid", ZTELib.getInstence().getClientID());
			jbody.put("locale", locale);
			jbody.put("getType", getType);
			jbody.put("settingName", settingName);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL( url , SettingsInfoSCP) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}

	/** [Summary]<br>
	 * 获取用户配置信息<br>
	 * @param locale
	 * @param settingName
	 * @return
	 */
	public void getUserSettingsInfo(String locale, String settingName, @NonNull ZResponse res) {
		// Reads a per-user setting. The SDK access token goes in the query and locale, clientid
		// and settingName go in the body.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", ZTEHomecareSDK.getAccessToken());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("locale", locale);
			jbody.put("clientid", ZTELib.getInstence().getClientID());
			jbody.put("settingName", settingName);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(GetUserSettingsInfo) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}

	/** [Summary]<br>
	 * 设置用户配置信息<br>
	 * @param locale
	 * @param settingName
	 * @param settingValue
	 * @return
	 */
	public void setUserSettingsInfo(String locale, String settingName, String settingValue, @NonNull ZResponse res) {
		// Writes a per-user setting. It matches getUserSettingsInfo but adds settingValue to the
		// body and posts to SetUserSettingsInfo.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", ZTEHomecareSDK.getAccessToken());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("locale", locale);
			jbody.put("clientid", ZTELib.getInstence().getClientID());
			jbody.put("settingName", settingName);
			jbody.put("settingValue", settingValue);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(SetUserSettingsInfo) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 查询是否使用新页面<br>
	 *
	 * @param fwVersion 固件版本
	 * @param rptype
	 * @return
	 */
	public boolean getUserNewPage(String fwVersion, String rptype, @NonNull ZResponse res) {
		// fwVersion and rptype are sent under the keys fwversion and type as a GET query on the
		// default base.
		HashMap<String, String> hashMap = new HashMap<String, String>();

		hashMap.put("fwversion", fwVersion);
		hashMap.put("type", rptype);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(GetUserNewPage) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 查询是否使用新页面（旧服务器域名）<br>
	 *
	 * @param fwVersion 固件版本
	 * @param rptype
	 * @return
	 */
	public boolean getUserNewPageWithOldServerHost(String fwVersion, String rptype, @NonNull ZResponse res) {
		// Identical to getUserNewPage except that the base is ServerAPI.getOldHostname(), so the
		// same path is asked of the older host.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("fwversion", fwVersion);
		hashMap.put("type", rptype);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(ServerAPI.getOldHostname(),GetUserNewPage) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 用户注销<br>
	 *
	 * @param clientid
	 * @param locale
	 * @return
	 */
	public void LogOut(String clientid, String locale, @NonNull ZResponse res) {
		// The clientid parameter is sent as uid in the body, while the query's clientid is always
		// ZTELib's client id, whatever the caller passes.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("locale", locale);
			jbody.put("uid", clientid);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(LogOut) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}


	/**
	 * [Summary]<br>
	 * 密码变更<br>
	 *
	 * @param username
	 * @param phrase
	 * @param newphrase
	 * @return
	 */
	public boolean changePassword(String username, String phrase, String newphrase, @NonNull ZResponse res) {
		// phrase and newphrase are placed in the GET query as given; unlike bindUser, no
		// Utils.pwEncrypt step is applied here.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("username", username);
		hashMap.put("phrase", phrase);
		hashMap.put("newphrase", newphrase);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(ChangePassword) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 取消邮箱用户<br>
	 *
	 * @param activecode
	 * @return
	 */
	public boolean cancelMailUser(String activecode, @NonNull ZResponse res) {
		// Uses DELETE with a null body; activecode is the only parameter and travels in the query.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("activecode", activecode);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendDeleteRequest(getServerURL(CancelMail) + ZTELib.getInstence().getLandingQuery(hashMap), null, responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 取消手机用户<br>
	 *
	 * @param vcode
	 * @return
	 */
	public boolean cancelMobileUser(String vcode, @NonNull ZResponse res) {
		// Same DELETE pattern as cancelMailUser, with vcode as the only query parameter on the
		// CancelMobile path.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("vcode", vcode);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendDeleteRequest(getServerURL(CancelMobile) + ZTELib.getInstence().getLandingQuery(hashMap), null, responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 获取验证码<br>
	 *
	 * @param username
	 * @param action
	 * @return
	 */
	public boolean challenge(String username, String action, @NonNull ZResponse res) {
		// The username is encrypted before sending, and only the encrypted form enters the map;
		// action is sent as given.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// A new BlowfishECB is built on every call from ZTELib's getBlowfishKeyWithServer, so no
		// encoder state is kept between calls.
		BlowfishECB encoder = new BlowfishECB(ZTELib.getInstence().getBlowfishKeyWithServer());
		String encryptedUsername = encoder.encryptWithServer(username);
		hashMap.put("username", encryptedUsername);
		hashMap.put("action", action);

		ResponseHandler responseHandler = new ResponseHandler(res);
		// Challenage is the entity type name as spelled in its package; it is set only for flavour
		// 0.
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<Challenage>() {
			}.getType());
		}
		sendGetRequest(getServerURL(Challenge) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 绑定用户<br>
	 *
	 * @param username
	 * @param phrase
	 * @param salt
	 * @param challenge(可选)
	 * @param appid
	 * @param route
	 * @return
	 */
	public boolean bindUser(String username, String phrase, String salt, String challenge, String appid, String route, @NonNull ZResponse res) {
		// Client credentials come from ZTELib and the access token from the SDK, so both must be
		// set before this call is useful.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("client_id", ZTELib.getInstence().getClientID());
		hashMap.put("client_secret", ZTELib.getInstence().getClientSecret());
		hashMap.put("username", username);
		String password;
		// The password is derived by Utils.pwEncrypt from phrase, salt and challenge; the raw
		// phrase itself is never put in the map.
		password = Utils.pwEncrypt(phrase, salt, challenge);
		hashMap.put("password", password);

		hashMap.put("access_token", ZTEHomecareSDK.getAccessToken());

		hashMap.put("appid", appid);
		// The route argument is sent under the key appPhone.
		hashMap.put("appPhone", route);

		ResponseHandler responseHandler = new ResponseHandler(res);
		// Every value travels in the query; the body is an empty JSONObject, not null, unlike the
		// DELETE calls that pass null.
		sendPostRequest(getServerURL(BindUser) + ZTELib.getInstence().getQuery(hashMap), new JSONObject(), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 解绑用户<br>
	 *
	 * @param username
	 * @param phrase
	 * @param salt
	 * @param challenge(可选)
	 * @param appid
	 * @param route
	 * @return
	 */
	public boolean unbindUser(String username, String phrase, String salt, String challenge, String appid, String route, @NonNull ZResponse res) {
		// Builds the same parameters as bindUser, including the pwEncrypt-derived password, and
		// differs only in posting to UnbindUser.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("client_id", ZTELib.getInstence().getClientID());
		hashMap.put("client_secret", ZTELib.getInstence().getClientSecret());
		hashMap.put("username", username);
		String password;
		password = Utils.pwEncrypt(phrase, salt, challenge);
		hashMap.put("password", password);

		hashMap.put("access_token", ZTEHomecareSDK.getAccessToken());

		hashMap.put("appid", appid);
		hashMap.put("appPhone", route);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(UnbindUser) + ZTELib.getInstence().getQuery(hashMap), new JSONObject(), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 分享设备的登录<br>
	 *
	 * @param username
	 * @param phrase
	 * @return
	 */
	public boolean oauth(String username, String phrase, @NonNull ZResponse res) {
		// grant_type is fixed to "password" and scope to "read"; the phrase is placed as password
		// without pwEncrypt, unlike bindUser.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("username", username);
		hashMap.put("client_id", ZTELib.getInstence().getClientID());
		hashMap.put("client_secret", ZTELib.getInstence().getClientSecret());
		hashMap.put("grant_type", "password");
		hashMap.put("scope", "read");
		hashMap.put("password", phrase);

		ResponseHandler responseHandler = new ResponseHandler(res);
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<Oauth>() {
			}.getType());
		}
		// POST with an empty JSON body; the credentials travel in the getQuery-built query.
		sendPostRequest(getServerURL(Oauth) + ZTELib.getInstence().getQuery(hashMap), new JSONObject(), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 分享设备的登录 SCP2.0<br>
	 *
	 * @return
	 */
	public boolean login( @NonNull ZResponse res) {
		// Only the SDK access token is sent; a SigninInfo target type is set for flavour 0.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", ZTEHomecareSDK.getAccessToken());

		ResponseHandler responseHandler = new ResponseHandler(res);
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<SigninInfo>() {
			}.getType());
		}
		sendGetRequest(getServerURL(SignIn) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 获取家庭以及帐号关系<br>
	 *
	 *
	 * username
	 * @return
	 */
	public void getUserHomeSystem(String url, String uid, String username, String host, @NonNull ZResponse res) {
		// Body and query mirror the other clientid calls, but the host argument is passed as an
		// extra trailing argument to sendPostRequest instead of being used as the URL base, which
		// comes from url.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("uid", uid);
			jbody.put("username", username);
			jbody.put("clientid", ZTELib.getInstence().getClientID());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL( url, GetHomeSystemUrl) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler, host);
	}

	/**
	 * [Summary]<br>
	 * 登录 UAC 域名<br>
	 *
	 * @return
	 */
	public boolean signInfo(String appid, String clientid, String access_token, @NonNull ZResponse res) {
		// The clientid parameter is sent as uid and the ZTELib client id as client_id, on the
		// SignInfoUac path under the default base.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", access_token);
		hashMap.put("appid", appid);
		hashMap.put("uid", clientid);
		hashMap.put("client_id", ZTELib.getInstence().getClientID());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(SignInfoUac) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 登录（指定域名与host）<br>
	 *
	 * @return
	 */
	public boolean signInfo(String url, String appid, String clientid, String access_token, String host, @NonNull ZResponse res) {
		// Here url is the base for the SignInfo path and host goes through the sendGetRequest
		// overload that takes a string before the handler.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", access_token);
		hashMap.put("appid", appid);
		hashMap.put("uid", clientid);
		hashMap.put("client_id", ZTELib.getInstence().getClientID());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(url, SignInfo) + ZTELib.getInstence().getQuery(hashMap), host, responseHandler);

		return true;
	}


	/**
	 * [Summary]<br>
	 * 登录 UAC china 域名<br>
	 *
	 * @return
	 */
	public boolean signInfoChina(String appid, String clientid, String access_token, @NonNull ZResponse res) {
		// Same parameters as the four-argument signInfo but on the SignInfo path under the default
		// base.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", access_token);
		hashMap.put("appid", appid);
		hashMap.put("uid", clientid);
		hashMap.put("client_id", ZTELib.getInstence().getClientID());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(SignInfo) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}


	/**
	 * [Summary]<br>
	 * 登录 SCP2<br>
	 * @return
	 */
	public boolean signInfoSCP2(String host, String appid, String clientid, String access_token, @NonNull ZResponse res) {
		// Here host is used as the URL base for SignInfo, not as the separate string argument of
		// the six-argument signInfo.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", access_token);
		hashMap.put("appid", appid);
		hashMap.put("uid", clientid);
		hashMap.put("client_id", ZTELib.getInstence().getClientID());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(host, SignInfo) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}




	/**
	 * [Summary]<br>
	 * 退出登录<br>
	 *
	 * @return
	 */
	public boolean signOut(@NonNull ZResponse res) {

		// The map is empty, so the query holds only what getLandingQuery adds.
		HashMap<String, String> hashMap = new HashMap<String, String>();

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(SignOut) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);


		return true;
	}

	/**
	 * [Summary]<br>
	 * 手机号注册<br>
	 *
	 * @return
	 */
	public boolean signupMobile(String username, String vcode, String password, @NonNull ZResponse res) {
		// username, vcode and password are sent as given in a getQuery-built GET query.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("username", username);
		hashMap.put("vcode", vcode);
		hashMap.put("password", password);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(SignupMobile) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 手机号重置密码<br>
	 *
	 * @return
	 */
	public boolean resetPasswordMobile(String username, String vcode, String password, @NonNull ZResponse res) {
		// Same three query parameters as signupMobile, sent to ResetPasswordMobile.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("username", username);
		hashMap.put("vcode", vcode);
		hashMap.put("password", password);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(ResetPasswordMobile) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}



	/**
	 * [Summary]<br>
	 * 主動請求刷新Token<br>
	 *
	 *
	 * @return
	 */
	public boolean refreshToken(String accessToken, String refreshToken, String appid, @NonNull ZResponse res) {

		// Only accessToken and refreshToken go into the query, under camel-case keys rather than
		// the access_token key used elsewhere.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("accessToken", accessToken);
		hashMap.put("refreshToken", refreshToken);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(FreshToken) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}




	/**
	 * [Summary]<br>
	 *
	 * 接受家庭共享邀请<br>
	 *
	 *
	 * @return
	 */
	public void shareHome(String messageId, String homeId, int agree, int type, long expiresDate, @NonNull ZResponse res) {
		// agree is sent as its decimal string under the key accept.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("messageId", messageId);
		hashMap.put("homeId", homeId);
		hashMap.put("accept", String.valueOf(agree));
		hashMap.put("clientid", ZTELib.getInstence().getClientID());

		// Only type 2 adds type and shareTime; for type 1, for example, the query holds just
		// messageId, homeId, accept and clientid, and expiresDate is not sent.
		if(type == 2){
			hashMap.put("type", String.valueOf(type));
			hashMap.put("shareTime", String.valueOf(expiresDate));
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(ShareHomeUrl) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

	}

	/**
	 * [Summary]<br>
	 * 用户设置获取邮件推送<br>
	 *
	 * @return
	 */
	public boolean setCancelMailUser( @NonNull ZResponse res) {
		// Sends only the SDK access token to SetCancelMail and always returns true.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", ZTEHomecareSDK.getAccessToken());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(SetCancelMail) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 获取设备信息<br>
	 *
	 * @param oid
	 * @return
	 */
	public void getOssxDevinfoMgt(String oid, String odm, String uid, @NonNull ZResponse res) {
		// oid, odm and uid go in a GET query; a ZDevHost target type is set for flavour 0.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("oid", oid);
		hashMap.put("odm", odm);
		hashMap.put("uid", uid);

		ResponseHandler responseHandler = new ResponseHandler(res);
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<ZDevHost>() {
			}.getType());
		}
		sendGetRequest(getServerURL(GetOSSXDevInfoMgt) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 根据xsn获取设备oid<br>
	 *
	 * @param xsn
	 * @return
	 */
	public boolean XsnToOid(String xsn, String Xsntype, @NonNull ZResponse res) {

		// _ts carries the current time in milliseconds, so two calls for the same xsn produce
		// different query strings.
		long ts = System.currentTimeMillis();
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("xsn", xsn);
		hashMap.put("devType", Xsntype);
		hashMap.put("_ts", "" + ts);

		ResponseHandler responseHandler = new ResponseHandler(res);
		// A ConversionDevice target type is set for flavour 0.
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<ConversionDevice>() {
			}.getType());
		}
		sendGetRequest(getServerURL(XsnToOid) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 获取设备列表<br>
	 *
	 * @return
	 */
	public boolean listHosts( @NonNull ZResponse res) {
		// Empty parameter map; a ZDevHost target type is set for flavour 0, as in the other
		// host-list calls.
		HashMap<String, String> hashMap = new HashMap<String, String>();

		ResponseHandler responseHandler = new ResponseHandler(res);
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<ZDevHost>() {
			}.getType());
		}
		sendGetRequest(getServerURL(HostsList) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}


	/**
	 * [Summary]<br>
	 * 获取多个设备信息<br>
	 *
	 * @return
	 */
	public boolean listSHCPHosts(String username, String phrase, String salt, String challenge,@NonNull ZResponse res) {
		// Both transforms are applied here: the username is Blowfish-encrypted and the password is
		// made by pwEncrypt, whereas bindUser sends the username as given.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		BlowfishECB encoder = new BlowfishECB(ZTELib.getInstence().getBlowfishKeyWithServer());
		String encryptedUsername = encoder.encryptWithServer(username);
		hashMap.put("username", encryptedUsername);

		String password;
		password = Utils.pwEncrypt(phrase, salt, challenge);
		hashMap.put("password", password);

		hashMap.put("client_id", ZTELib.getInstence().getClientID());
		hashMap.put("client_secret", ZTELib.getInstence().getClientSecret());
		hashMap.put("access_token", ZTEHomecareSDK.getAccessToken());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(ListSHCPHosts) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 设备解绑<br>
	 *
	 * serial
	 * @return
	 */
	public boolean unbindHosts(String snid, int odtype, String token, String userid, @NonNull ZResponse res) {
		// The whole build-and-send runs inside a catch of Exception; any failure is printed and
		// the method still returns true, and if it fails before sendPostRequest no request is
		// sent.
		try {
			JSONObject jbody = new JSONObject();
			jbody.put("oid", snid);
			// odm goes into the body as a JSON number, while oid appears in both body and query.
			jbody.put("odm", odtype);
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("clientid", ZTELib.getInstence().getClientID());
			// The caller's token and userid are used here, not the SDK's stored access token and
			// account id.
			hashMap.put("access_token", token);
			hashMap.put("accountId", userid);
			hashMap.put("oid", snid);
			ResponseHandler responseHandler = new ResponseHandler(res);
			// This overload uses getQuery, while unBindDevice posts to the same UnBindDevice path
			// with getLandingQuery and a body that has only oid and odm.
			sendPostRequest(getServerURL(UnBindDevice) + ZTELib.getInstence().getQuery(hashMap), jbody, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * [Summary]<br>
	 * 设备解绑<br>
	 *
	 * serial
	 * @return
	 */
	public boolean unbindHosts(String snid, int odtype, @NonNull ZResponse res) {

		// A GET on HostsUnbind; odtype becomes a string by concatenation, e.g. 3 becomes "3".
		HashMap<String, String> hashMap = new HashMap<String, String>();

		hashMap.put("oid", snid);
		hashMap.put("odm", "" + odtype);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(HostsUnbind) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 公共CMD发送<br>
	 *
	 * @param
	 * @return
	 */
	public boolean postCommCMD(JSONArray cmdArray, @NonNull ZResponse res) {
		// cmdArray is placed under cmdList as given, with no check of its contents; the base comes
		// from getCloudDisUrl() and the query map stays empty.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("cmdList", cmdArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Logs the whole outgoing body at error level under LOG_TAG.
		Log.e(LOG_TAG, "postCommCMD jbody:" + jbody.toString());
		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(getCloudDisUrl(), PostExecCmd) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
		return true;
	}

	/**
	 * [Summary]<br>
	 * 获取CMD的执行结果 <br>
	 *
	 * @param CMDid
	 * @return
	 */
	public boolean getCMDResult(String CMDid, @NonNull ZResponse res) {
		// The id is sent in the body under the key pollID, and the request goes to the same
		// getCloudDisUrl() base as postCommCMD.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("pollID", CMDid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(LOG_TAG, "getCMDResult jbody:" + jbody.toString());
		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(getCloudDisUrl(), PostCmdResult) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
		return true;
	}

	/**
	 * [Summary]<br>
	 * 批量设备升级 <br>
	 * 格式为：
	 * {"SZ0000142":"V2.4.3","SZ0000038":"V2.4.4"}
	 * key 为设备SN，value值为本次需要升级到的软件版本号
	 * @param upgradeCmdList
	 * @return
	 */
	public boolean postUpgradeCmd(Map<String, String> upgradeCmdList, @NonNull ZResponse res) {
		// Turns each map entry into one command object, e.g. {"SN1":"V1.0"} becomes
		// {"cmdList":[{"sn":"SN1","newVersion":"V1.0"}]}.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		JSONArray cmdArray = new JSONArray();
		JSONObject jbody = new JSONObject();
		try {
			// Command order follows the map's keySet iteration order. An empty map yields an empty
			// cmdList. A null map throws inside the try, is caught, and the request still goes out
			// with an empty {} body.
			for (String key : upgradeCmdList.keySet()) {
				JSONObject cmd = new JSONObject();
				cmd.put("sn", key);
				cmd.put("newVersion", upgradeCmdList.get(key));
				cmdArray.put(cmd);
			}
			jbody.put("cmdList", cmdArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.e(LOG_TAG, "postUpgradeCmd jbody:" + jbody.toString());
		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(getCloudDisUrl(), PostUpgradeCMD) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
		return true;
	}

	/**
	 * [Summary]<br>
	 * 批量设备升级结果 <br>
	 * 格式为：["SZ0000142","SZ0000038"]
	 * 元素为设备SN
	 * @param getSNList
	 * @return
	 */
	public boolean getUpgradeCmdResult(List<String> getSNList, @NonNull ZResponse res) {
		// Each serial number is copied in list order into snList, e.g. ["A","B"] gives
		// {"snList":["A","B"]}. A null list is caught the same way as in postUpgradeCmd, leaving a
		// {} body.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		JSONObject jbody = new JSONObject();
		JSONArray snArray = new JSONArray();
		try {
			for (String sn : getSNList) {
				snArray.put(sn);
			}
			jbody.put("snList", snArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(LOG_TAG, "getUpgradeCmdResult jbody:" + jbody.toString());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(getCloudDisUrl(), PostUpgradeCmdResult) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
		return true;
	}

	/**
	 * [Summary]<br>
	 * 查询房间列表<br>
	 * @param
	 * @return
	 */
	public boolean getRoomListByHomeId(String homeId,  @NonNull ZResponse res) {
		// homeId and clientid are sent as a GET query to GetRoomListUrl.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("homeId",homeId);
		hashMap.put("clientid", ZTELib.getInstence().getClientID());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(GetRoomListUrl) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}
	/**
	 * [Summary]<br>
	 * 查询家庭列表<br>
	 * @param
	 * @return
	 */
	public boolean getHomeList( @NonNull ZResponse res) {
		// Only clientid is sent; the home list is tied to whatever identity getLandingQuery adds.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(GetHomeListUrl) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 创建家庭<br>
	 * @param
	 * @return
	 */

	public void createHome(String homeName, @NonNull ZResponse res) {
		// The name goes in the body and clientid in the query; a JSONException aborts the call
		// before sending.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("homeName", homeName);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(CreateHomeUrl) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 创建房间<br>
	 * @param
	 * @return
	 */

	public void createRoom(String roomName, String homeId, @NonNull ZResponse res) {
		// homeId and roomName go in the body, so a room is always created against the given home.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("homeId", homeId);
			jbody.put("roomName", roomName);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(CreateRoomUrl) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 查询家庭下设备列表<br>
	 * @param
	 * @return
	 */
	public boolean getDeviceByHomeAndRoom(String homeId, String roomId, @NonNull ZResponse res) {
		// Each filter is included only when non-empty, e.g. homeId "h1" with an empty roomId sends
		// just homeId and clientid; with both empty, only clientid is sent.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		if(!TextUtils.isEmpty(homeId)){
			hashMap.put("homeId", homeId);
		}
		if(!TextUtils.isEmpty(roomId)){
			hashMap.put("roomId",roomId);
		}
		hashMap.put("clientid", ZTELib.getInstence().getClientID());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(GetHomeDeviceListUrl) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 接受设备共享邀请<br>
	 * @param
	 * @return
	 */
	public void shareDevice(String messageId,String oid,int accept,int type,long shareTime, @NonNull ZResponse res) {
		// accept and type are stored as JSON strings, not numbers, and type and shareTime are
		// added only when type is 2, as in shareHome.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("messageId", messageId);
			jbody.put("oid", oid);
			jbody.put("accept", String.valueOf(accept));
			if(type == 2){
				jbody.put("type", String.valueOf(type));
				jbody.put("shareTime", String.valueOf(shareTime));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(ShareDeviceUrl) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}
	/**
	 * [Summary]<br>
	 * 新增设备共享（主用户处理共享邀请）<br>
	 * @param
	 */
	public void addDeviceByAdmin(String messageId,String oid,int agree,String inviteeUid,long shareTime, @NonNull ZResponse res) {
		// Unlike shareDevice, this always sends shareTime, and everything goes as a GET query
		// rather than a body.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("messageId", messageId);
		hashMap.put("oid", oid);
		hashMap.put("agree", String.valueOf(agree));
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		hashMap.put("inviteeUid", inviteeUid);
		hashMap.put("shareTime", String.valueOf(shareTime));

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(AddDeviceByAdmin) + ZTELib.getInstence().getLandingQuery(hashMap),responseHandler);
	}
	/**
	 * [Summary]<br>
	 * 新增家庭成员（主用户处理共享邀请）<br>
	 * @param
	 */
	public void addMemberByAdmin(String messageId,String homeId,int agree,String inviteeUid,long shareTime, @NonNull ZResponse res) {
		// Same parameter set as addDeviceByAdmin but keyed by homeId and sent to AddMemberByAdmin.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("messageId", messageId);
		hashMap.put("homeId", homeId);
		hashMap.put("agree", String.valueOf(agree));
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		hashMap.put("inviteeUid", inviteeUid);
		hashMap.put("shareTime", String.valueOf(shareTime));

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(AddMemberByAdmin) + ZTELib.getInstence().getLandingQuery(hashMap),responseHandler);
	}
	/**
	 * [Summary]<br>
	 * 绑定设备到家庭或房间<br>
	 * @param
	 * @return
	 */

	public void BindDevice(String snid, String host, String homeid, String roomId,@NonNull ZResponse res) {
		// Delegates with an empty pinCode, so the body it builds carries no regcode.
		BindDevice(snid, "", host, homeid, roomId,res);
	}

	public void BindDevice(String snid,String pinCode, String host, String homeid, String roomId,@NonNull ZResponse res) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			// roomId takes precedence: when it is non-empty, homeId is left out, so the body names
			// either the room or the home, never both.
			if(!TextUtils.isEmpty(roomId)){
				jbody.put("roomId", roomId);
			}else{
				jbody.put("homeId", homeid);
			}
			jbody.put("oid", snid);
			// The host parameter is sent under the key odm.
			jbody.put("odm", host);
			// regcode is added only for a non-empty pinCode.
			if(!TextUtils.isEmpty(pinCode)) {
				jbody.put("regcode", pinCode);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(BindDevice) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 主帐号绑定设备<br>
	 * @param
	 * @return
	 */
	public boolean bindDevice(String oid, String regcode, String access_token, @NonNull ZResponse res) {
		// Differs from BindDevice only by case: it uses GET on the same BindDevice path, with a
		// fixed locale "zh_CN" and the caller's access_token in the query.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("regcode", regcode);
		hashMap.put("oid", oid);
		hashMap.put("access_token", access_token);
		hashMap.put("locale", "zh_CN");
		hashMap.put("clientid", ZTELib.getInstence().getClientID());


		ResponseHandler responseHandler = new ResponseHandler(res);
		// A CameraModel target type is set for flavour 0.
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<CameraModel>() {
			}.getType());
		}
		// Passes the int 270000 through the sendGetRequest overload that takes an extra int before
		// the handler, also used by bindCamera and bindHomehost.
		sendGetRequest(getServerURL(BindDevice) + ZTELib.getInstence().getLandingQuery(hashMap), 270000, responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 解绑摄像机<br>
	 *
	 * serial
	 * @return
	 */
	public boolean unbindCamera(String snid, int odtype, @NonNull ZResponse res) {

		// Same HostsUnbind GET as the three-argument unbindHosts, plus applocaltz in seconds.
		HashMap<String, String> hashMap = new HashMap<String, String>();

		hashMap.put("oid", snid);
		hashMap.put("odm", "" + odtype);
		hashMap.put("applocaltz", String.valueOf(TimeZone.getDefault().getRawOffset()/1000));

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(HostsUnbind) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}


	/**
	 * [Summary]<br>
	 * 通过pin绑定摄像机<br>
	 * @param
	 * @return
	 */
	public boolean bindCamera(String oid, String pinCode, @NonNull ZResponse res) {
		// odm is fixed to the string "1" and pinCode is sent under regcode to the CameraBind path.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("regcode", pinCode);
		hashMap.put("oid", oid);
		hashMap.put("odm", "1");

		ResponseHandler responseHandler = new ResponseHandler(res);
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<CameraModel>() {
			}.getType());
		}
		sendGetRequest(getServerURL(CameraBind) + ZTELib.getInstence().getLandingQuery(hashMap), 270000, responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 绑定HomeHost设备<br>
	 *
	 * @param
	 * @return
	 */
	public boolean bindHomehost(String sn, String secrit, @NonNull ZResponse res) {
		// secrit is sent as regcode and odm is fixed to "6", on the HomehostBind path.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("regcode", secrit);
		hashMap.put("oid", sn);
		hashMap.put("odm", "6");

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(HomehostBind) + ZTELib.getInstence().getLandingQuery(hashMap), 270000, responseHandler);

		return true;
	}
	/**
	 * [Summary]<br>
	 * 绑定设备<br>
	 *
	 * serial
	 * @return
	 */
	public boolean bindSecHost(String oid, String odclass,String pinCode, @NonNull ZResponse res) {

		// The caller supplies odm through odclass, and the plain sendGetRequest is used without
		// the extra int argument.
		HashMap<String, String> hashMap = new HashMap<String, String>();

		hashMap.put("regcode", pinCode);
		hashMap.put("oid", oid);
		hashMap.put("odm", odclass);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(BindSecHost) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 获取设备列表<br>
	 * @param
	 * @return
	 */
	public boolean listHostsApp(String id,  @NonNull ZResponse res) {
		// The id is sent as uid with ZTELib's client id, to HostsListApp under the default base.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("uid", id);
		hashMap.put("client_id", ZTELib.getInstence().getClientID());

		ResponseHandler responseHandler = new ResponseHandler(res);

		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<ZDevHost>() {
			}.getType());
		}
		sendGetRequest(getServerURL(HostsListApp) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 获取设备列表（海外）<br>
	 * @param
	 * @return
	 */
	public boolean listHostsAppOverseas(String accountId, String access_token,  @NonNull ZResponse res) {

		// Logged at debug level under LOG_TAG, with the method named as listHostsApp in the
		// message.
		Log.d(LOG_TAG, "listHostsApp uid :" + accountId);

		// accountId is sent under both accountId and uid, and this variant uses getQuery rather
		// than getLandingQuery.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", access_token);
		hashMap.put("accountId", accountId);
		hashMap.put("uid", accountId);
		hashMap.put("client_id", ZTELib.getInstence().getClientID());

		ResponseHandler responseHandler = new ResponseHandler(res);
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<ZDevHost>() {
			}.getType());
		}
		sendGetRequest(getServerURL(HostsListAppOverseas) + ZTELib.getInstence().getQuery(hashMap), responseHandler);

		return true;
	}
	/**
	 * [Summary]<br>
	 * 获取设备列表（指定域名）<br>
	 * @param
	 * @return
	 */
	public boolean listHostsApp(String serverhost, String id, String access_token, @NonNull ZResponse res) {
		// The serverhost base replaces the default, and access_token is handed to the
		// sendGetRequest overload that takes a string before the handler instead of going in the
		// query.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("uid", id);
		hashMap.put("client_id", ZTELib.getInstence().getClientID());

		ResponseHandler responseHandler = new ResponseHandler(res);

		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<ZDevHost>() {
			}.getType());
		}
		sendGetRequest(getServerURL(  serverhost, HostsListApp) + ZTELib.getInstence().getLandingQuery(hashMap), access_token, responseHandler);


		return true;
	}
	/**
	 * [Summary]<br>
	 * 设置设备别名<br>
	 *
	 * nickname
	 * @return
	 */
	public boolean OssxSetNickName(String oid, String nickname,String odm, @NonNull ZResponse res) {
		// accountId is read from the SDK rather than passed in by the caller.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("oid", oid);
		hashMap.put("odm", odm);
		hashMap.put("name", nickname);
		hashMap.put("accountId", ZTEHomecareSDK.getAccountId());

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(OssXNickNameChange) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 设置设备别名 BridgedNode<br>
	 *
	 * nickname
	 * @return
	 */
	public boolean SetBridgedName(String oid, String odclass,String bridgedi, String nickname, @NonNull ZResponse res) {
		// Also names a bridged node by its bridgedi, with odclass sent as odm.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("oid", oid);
		hashMap.put("odm", odclass);
		hashMap.put("bridgedi", bridgedi);
		hashMap.put("name", nickname);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(BridgedNameChange) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}
	/**
	 * [Summary]<br>
	 * KeepAlive<br>
	 *
	 * @return
	 */
	public boolean OssxKeepAlive(String oid, @NonNull ZResponse res) {
		// Sends only oid to the keep-alive path and returns true whatever the outcome.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("oid", oid);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(OSSXKeepAlive) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**
	 * [Summary]<br>
	 * 获取设备信息<br>
	 *
	 * @param oid
	 * @param odm
	 * @return
	 */
	public Request getOssxDevinfo(String oid, String odm, @NonNull ZResponse res) {
		// Unlike the other methods, returns the Request object that sendGetRequest gives back, so
		// the caller keeps hold of it.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("oid", oid);
		hashMap.put("odm", odm);

		ResponseHandler responseHandler = new ResponseHandler(res);
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<ZDevHost>() {
			}.getType());
		}
		return sendGetRequest(getServerURL(GetOSSXDevInfo) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 获取摄像机共享邀请<br>
	 * @param
	 * @return
	 */
	public void getShareCarmerInvitaion(String oid, String slave_username, @NonNull ZResponse res) {
		// oid is always sent, while slave_username is encrypted and added as username only when
		// non-empty.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("oid", oid);

		if (!TextUtils.isEmpty(slave_username)) {
			BlowfishECB encoder = new BlowfishECB(ZTELib.getInstence().getBlowfishKeyWithServer());
			String encryptedUsername = encoder.encryptWithServer(slave_username);
			hashMap.put("username", encryptedUsername);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(GetShareCarmerInvitaion) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 发起设备共享邀请<br>
	 * @param
	 */
	public void getShareCarmerInvitaionV2(String oid, String type, String username, @NonNull ZResponse res) {
		// The invitation data goes in the body, not Blowfish-encrypted as in the older
		// getShareCarmerInvitaion, and clientid goes in the query.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("username", username);
			jbody.put("oid", oid);
			jbody.put("type", type);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(GetShareCarmerInvitaionV2) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 查询摄像机共享用户<br>
	 *
	 * @return
	 */
	public boolean getShareUsers(String oid, @NonNull ZResponse res) {
		// Only oid is sent, to GetShareUsers.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("oid", oid);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(GetShareUsers) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

		return true;
	}

	/**[Summary]<br>
	 * 邀请用户共享设备<br>
	 *
	 */
	public void bindInviteCamera(String invite_code, @NonNull ZResponse res) {
		// Sends invite_code as the only query parameter.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("invite_code", invite_code);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(BindInviteCamera) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);
	}


	/**
	 * [Summary]<br>
	 * 设备取消邀请 <br>
	 * invite_code、slave_uid、oid 均为可选，为空时不传
	 * @param invite_code
	 * @return
	 */
	public void unBindInviteCamera(String invite_code,String slave_uid,String oid, @NonNull ZResponse res) {
		// Each of invite_code, slave_uid and oid is added only when non-empty, while applocaltz is
		// always present, so a call with all three empty sends just the time zone.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		if(!TextUtils.isEmpty(invite_code)){
			hashMap.put("invite_code", invite_code);
		}

		if(!TextUtils.isEmpty(slave_uid)){
			hashMap.put("slave_uid", slave_uid);
		}

		if(!TextUtils.isEmpty(oid)){
			hashMap.put("oid", oid);
		}

		hashMap.put("applocaltz", String.valueOf(TimeZone.getDefault().getRawOffset()/1000));

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(UnbindInviteCamera) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);

	}

	/**[Summary]<br>
	 * 解绑分享设备 <br>
	 * @param
	 * @return
	 */
	public void unShareDevice(String oid, int odm, @NonNull ZResponse res) {
		// Overload resolution depends on the second argument's type: an int picks this one, which
		// puts only oid in the body, and a String picks the username overload below.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("oid", oid);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(UnShareDevice) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}

	/**[Summary]<br>
	 * 分享设备接受用户退出分享 <br>
	 * @param
	 * @return
	 */
	public void unShareDevice(String oid, String username, @NonNull ZResponse res) {
		// Sends both oid and username in the body to the same UnShareDevice path.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("oid", oid);
			jbody.put("username", username);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(UnShareDevice) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}

	/**[Summary]<br>
	 * 设备取消分享 <br>
	 * @param
	 * @return
	 */
	public void cancelShareCameraForAll(String oid, @NonNull ZResponse res) {
		// DELETE with a null body, whose URL is built by getServerURLWithPathParam from
		// UnbindInviteCamera and the oid; oid is not repeated in the query.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("applocaltz", String.valueOf(TimeZone.getDefault().getRawOffset()/1000));

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendDeleteRequest(getServerURLWithPathParam(UnbindInviteCamera,oid) + ZTELib.getInstence().getLandingQuery(hashMap), null, responseHandler);
	}

	/**[Summary]<br>
	 * 删除设备的所有共享 <br>
	 * @param
	 */
	public void deleteAllShareCamera(String oid, @NonNull ZResponse res) {
		// oid appears in both the path and the query.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("applocaltz", String.valueOf(TimeZone.getDefault().getRawOffset()/1000));
		hashMap.put("oid", oid);

		ResponseHandler responseHandler = new ResponseHandler(res);
		// Plain concatenation with the trailing slash, e.g. oid "abc" gives
		// "/api/unbind-invite-camera/abc" before getServerURL is applied.
		sendDeleteRequest(getServerURL(DeleteAllShareCamera + oid) + ZTELib.getInstence().getLandingQuery(hashMap), null, responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 删除摄像机共享用户<br>
	 *
	 * @return
	 */
	public void deleteShareCamera(String oid, String slave_uid, @NonNull ZResponse res) {
		// slave_uid and oid go in the query of a DELETE with a null body.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("applocaltz", String.valueOf(TimeZone.getDefault().getRawOffset()/1000));
		hashMap.put("slave_uid", slave_uid);
		hashMap.put("oid", oid);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendDeleteRequest(getServerURL(DeleteShareCamera) + ZTELib.getInstence().getLandingQuery(hashMap), null, responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 通过账号形式共享摄像机<br>
	 * @param
	 * @return
	 */
	public void shareCameraByAccount(String oid, String share_type, String slave_username, @NonNull ZResponse res) {
		// slaveUsername is added only when non-empty, after the prefix rule below.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("oid", oid);
		hashMap.put("share_type", share_type);
		if (!TextUtils.isEmpty(slave_username)) {
			//如果邀请用户名是手机号码，直接添加0086。如果是邮箱则不添加
			String userName;
			// Values containing "@" or already starting with "0086" pass through unchanged, while
			// any other value gets "0086" in front, e.g. "13800000000" becomes "008613800000000".
			if (slave_username.contains("@") || slave_username.startsWith("0086")) {
				userName = slave_username;
			} else {
				userName = "0086" + slave_username;
			}
			hashMap.put("slaveUsername", userName);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(ShareCameraByAccount) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);
	}
	/**
	 * [Summary]<br>
	 * 通过账号形式进行解除摄像机共享关系 <br>
	 *
	 * slave_uid、slaveUsername 为可选，为空时不传
	 *
	 * @return
	 */
	public void unbindShareCameraByAccount(String oid, String slave_uid, String slave_username, @NonNull ZResponse res) {
		// Same prefix rule as shareCameraByAccount; oid and applocaltz are always sent, and
		// slave_uid only when non-empty.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("oid", oid);
		if (!TextUtils.isEmpty(slave_uid)) {
			hashMap.put("slave_uid", slave_uid);
		}
		hashMap.put("applocaltz", String.valueOf(TimeZone.getDefault().getRawOffset()/1000));
		if (!TextUtils.isEmpty(slave_username)) {
			//如果邀请用户名是手机号码，直接添加0086。如果是邮箱则不添加
			String userName;
			if (slave_username.contains("@") || slave_username.startsWith("0086")) {
				userName = slave_username;
			} else {
				userName = "0086" + slave_username;
			}
			hashMap.put("slaveUsername", userName);

		}
		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(UnbindShareCameraByAccount) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 接受摄像机共享 <br>
	 * @return
	 */
	public void acceptShareCamera(String slave_username, String oid, @NonNull ZResponse res) {
		// The normalized name goes under masterUsername, even though the parameter is called
		// slave_username.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		if (!TextUtils.isEmpty(slave_username)) {
			//如果邀请用户名是手机号码，直接添加0086。如果是邮箱则不添加
			String userName;
			if (slave_username.contains("@") || slave_username.startsWith("0086")) {
				userName = slave_username;
			} else {
				userName = "0086" + slave_username;
			}
			hashMap.put("masterUsername", userName);

		}
		hashMap.put("oid", oid);
		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(AcceptShareCamera) + ZTELib.getInstence().getLandingQuery(hashMap), responseHandler);
	}

	/**
	 * [Summary]<br>
	 * 挑战验证码获取<br>
	 * @param
	 * @return
	 */
	public boolean getBlockPuzzle(String username, @NonNull ZResponse res) {
		// _ak comes from ZTELib.getloginAK(), and the query is built by getLoginMessage, which
		// also receives the path, instead of getQuery or getLandingQuery.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("username", username);
		hashMap.put("_ak", ZTELib.getInstence().getloginAK());
		ResponseHandler responseHandler = new ResponseHandler(res);
		if (res != null && res.getFlavour() == 0) {
			responseHandler.setListType(new TypeToken<BlockPuzzle>() {
			}.getType());
		}
		sendGetRequest(getServerURL(GetBlockPuzzle) + ZTELib.getInstence().getLoginMessage(GetBlockPuzzle, hashMap), responseHandler);

		return true;
	}

	/**
		 * [Summary]<br>
		 * 请求验证码接口,增加挑战验证码要求<br>
		 * @param
		 * @return
		 */
		public boolean Getinterrogate(String username, int type, String action, @NonNull ZResponse res) {
			// The int type is sent as its decimal string under the key x; like getBlockPuzzle, it
			// builds its query with getLoginMessage.
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("username", username);
			hashMap.put("x", type + "");
			hashMap.put("_ak", ZTELib.getInstence().getloginAK());
			hashMap.put("action", action);
			ResponseHandler responseHandler = new ResponseHandler(res);
			if (res != null && res.getFlavour() == 0) {
				responseHandler.setListType(new TypeToken<Challenage>() {
				}.getType());
			}
			sendGetRequest(getServerURL(Getinterrogate) + ZTELib.getInstence().getLoginMessage(Getinterrogate, hashMap), responseHandler);

			return true;
		}


	/**
	 * [Summary]<br>
	 * 迁移设备<br>
	 * @return
	 */
	public boolean moveDevice(String shcpAppToken, @NonNull ZResponse res) {
		// Sends the SDK token with the caller's shcpAppToken in the query and an empty JSON body.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("access_token", ZTEHomecareSDK.getAccessToken());
		hashMap.put("tokenFromSHCPAPP", shcpAppToken);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(MoveDevice) + ZTELib.getInstence().getLandingQuery(hashMap), new JSONObject(),responseHandler);

		return true;
	}

	/**
	 * 查询设备绑定状态
	 *
	 * @param oid
	 * @param res
	 */
	public void queryBindStatus(String oid, @NonNull ZResponse res) {
		// oid goes in the body and clientid in the query; a JSONException aborts the call.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("oid", oid);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(QueryBindStatus) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}

	/**
	 * 将设备分配给家庭房间
	 *
	 */
	public void setHomeRoom(String oid, String odm, String homeId, String roomId, @NonNull ZResponse res) {
		// The single oid is wrapped in a one-element array, e.g. "d1" gives {"oid":["d1"]},
		// alongside homeId and roomId.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		JSONArray oidArray = new JSONArray();
		oidArray.put(oid);
		try {
			jbody.put("homeId", homeId);
			jbody.put("roomId", roomId);
			jbody.put("oid", oidArray);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(SetHomeRoom) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
	}


	/**
	 * 移动设备解绑接口
	 *
	 *
	 */
	public void unBindDevice(String oid, int odm, @NonNull ZResponse res){
		// odm is put in the body as a JSON number, and clientid is sent in the query via
		// getLandingQuery.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("oid", oid);
			jbody.put("odm", odm);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(UnBindDevice) + ZTELib.getInstence().getLandingQuery(hashMap), jbody ,responseHandler);
	}

	/**
	 * 移动端设备显示分组
	 *
	 * @return
	 */
	public boolean OssxSetDisplayStatus(String oid, String odm, int displayStatus, @NonNull ZResponse res) {
		// The query map is empty, so no clientid is added; build failures are only printed, and
		// the request still goes out with whatever was put.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("oid", oid);
			jbody.put("odm", odm);
			jbody.put("displayStatus", displayStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(OssxSetDisplayStatus) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
		return true;
	}

	/**
	 * 移动端房间排序
	 *
	 * @param listType
	 * @param homeId
	 * @param roomId
	 * @param deviceOrderList
	 * @return
	 */
	public boolean OssxSetDeviceOrder(int listType, String homeId, String roomId, String deviceOrderList, @NonNull ZResponse res) {
		// deviceOrderList is stored as a JSON string value, not parsed into an array, so the
		// caller must pass it already in the form the server expects.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("listType", listType);
			jbody.put("homeId", homeId);
			jbody.put("roomId", roomId);
			jbody.put("deviceOrderList", deviceOrderList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(OssxSetDeviceOrder) + ZTELib.getInstence().getLandingQuery(hashMap), jbody, responseHandler);
		return true;
	}

	/**
	 * 查询绑定设备是否需要重启
	 *
	 *
	 */
	public boolean bindNeedReboot(String url,String locale,  String oid, @NonNull ZResponse res){
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("client_id", ZTELib.getInstence().getClientID());
		hashMap.put("locale", locale);
		hashMap.put("access_token", ZTEHomecareSDK.getAccessToken());
		hashMap.put("bindingOid", oid);

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendGetRequest(getServerURL(url, BindNeedReboot) + ZTELib.getInstence().getQuery(hashMap), responseHandler);
		return true;
	}

	/**
	 * 设备信息修改时通知后台
	 *
	 */
	public void changeRegEvent( String event, String oid , String eventcode ,@NonNull ZResponse res){
		// Locale is built from the app context's configuration, as language plus "_" plus country.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		String clientid = ZTELib.getInstence().getClientID();
		Locale locale = ZTEHomecareSDK.getContext().getResources().getConfiguration().locale;
		String localeName = locale.getLanguage()+"_"+locale.getCountry();

		hashMap.put("clientid", clientid);
		// Delegates body building to buildChangeRegEventBody, which sends event under the key
		// changeType.
		JSONObject jbody = buildChangeRegEventBody(clientid,localeName,event,oid,eventcode);
		Log.e("changeRegEvent","body: " + jbody );

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(ChangeRegEvent) + ZTELib.getInstence().getLandingQuery(hashMap), jbody ,responseHandler);
	}
	/**
	 * 设备信息修改时通知后台的请求体
	 */
	public final JSONObject buildChangeRegEventBody(String clientid, String locale, String changetype, String oid, String eventcode){
		// Public and final, so the same body can be built apart from sending; a JSONException is
		// rethrown unchecked.
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("clientid", clientid);
			jbody.put("locale", locale);
			jbody.put("changeType", changetype);
			jbody.put("oid", oid);
			jbody.put("eventcode", eventcode);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		return jbody;
	}
	/**
	 * 获取设备功能
	 */
	public void getDeviceFeature(String url,  String oid , @NonNull ZResponse res){
		// oid goes in the body and clientid in the query, with the caller's url as the base for
		// GetDeviceFeature.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("clientid", ZTELib.getInstence().getClientID());
		JSONObject jbody = new JSONObject();
		try {
			jbody.put("oid", oid);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		ResponseHandler responseHandler = new ResponseHandler(res);
		sendPostRequest(getServerURL(url, GetDeviceFeature) + ZTELib.getInstence().getLandingQuery(hashMap), jbody ,responseHandler);
	}
}
