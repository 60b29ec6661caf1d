/*
 * Tracks one camera or router device and drives its state polling through a chain of HTTP requests
 * whose replies return to this object. getDevState(int) picks the next request from what is
 * already cached: the device URL first. For cameras it then asks for capability or host info; for
 * routers, the new-page flag or router info. Each request tag carries the request number, and
 * onSuccess and onError route replies by tag. They merge parsed JSON into the reside user data,
 * set flags such as hasGetCapAbility and cameraVersion, report through onDataUpdate, and sometimes
 * send the next request. canManageDevice, isRemoteOnline and getDevState() read that cached data
 * and those flags.
 */
package com.welvitor.homecare.entity.DevHost;

import android.text.TextUtils;

import cn.com.talletia.framework.data.logger.ZLogger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvaNor.HttpAdapterManger;
import com.tencent.mars.xlog.Log;
import com.welvitor.homecare.smartcamera.bussiness.CNetConfigManger;
import com.welvitor.homecare.smartcamera.bussiness.ReflashCameraMessageOK;
import com.welvitor.homecare.smartcamera.bussiness.RefreshDeviceRecycleViewMessage;
import com.welvitor.homecare.utils.CameraUtils;

import java.lang.reflect.Type;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.DevData.Camera.Camera;
import lib.zte.homecare.entity.DevData.Camera.CameraModel;
import lib.zte.homecare.entity.DevData.Camera.CameraOssx;
import lib.zte.homecare.entity.DevData.Router.Router;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ScpHost extends DevHost {
    private static final String TAG = "ScpHost";


    /*******************************************ZLINK1************************************************/
    //mastername 主控名称
    public String mastername;
    //摄像机版本号
    private String cameraVersion;
    //摄像机遮蔽
    public boolean zlink2Shade = false;

    public String zlink1CameraAbility;

    public String zlink1CameraHostInfo;

    /*******************************************ZLINK2************************************************/
    //ZLINK2 有线摄像机
    public String zlink2EthMac;
    public String zlink2StreamServiceType;
    public String zlink2StreamParam;
    public String zlink2RtspCapability;
    public String zlink2StreamAbility;
    //是否刷新实时画面
    private boolean reflashRealImage = true;


    /**
     * Camera hosts are manageable only when capability is cached, hasGetCapAbility is set, the
     * current firmware equals cameraVersion (recorded when capability was fetched) and the data is
     * not cache data. Routers on other than ZLink2 also need the new-page flag known, and every
     * other host returns true.
     */
    @Override
    public boolean canManageDevice() {
        if (isCameraDevice()) {
            boolean cantMange = false;
            Camera camera = (Camera) getResideUserData();
            if (camera != null) {
                if (camera.getCapAbility() != null
                        && hasGetCapAbility
                        && camera.getCameraState().getFwversion().equals(cameraVersion))
                    cantMange = true;
                else {
                    Log.e(TAG, "canManageDevice hasGetCapAbility:" + hasGetCapAbility + "--getCapAbility:" + camera.getCapAbility());
                }
            }

            return cantMange && !isCacheData;
        } else if (isRouterDevice() && !AccessProtocolTypes.isZLink2Device(accessType)) {
            return super.canManageDevice() && hasNewRouterInfo();
        } else
            return true;
    }

    /**
     * For cameras the base check alone is not enough: capability must also have arrived through an
     * ability reply.
     */
    public boolean isUserDataOk() {
        if (this.isCameraDevice()) {
            return super.isUserDataOk() && this.hasGetCapAbility;
        } else {
            return super.isUserDataOk();
        }
    }

    /**
     * 切换摄像机休眠/遮蔽状态
     *
     * @param on 状态
     */
    public void controlCamera(boolean on) {
        Log.d(TAG, "controlCamera on:" + on);
        try {
            Object data = this.getResideUserData();
            if (data != null) {
                Camera camera = (Camera) data;
                // Set before the control request and cleared either by onError for
                // set-shade/set-anylock or by the unnumbered host-info reply that a successful
                // control triggers.
                this.inControl = true;
                Log.d(TAG, "controlCamera isShade:" + camera.getCameraState().isShade());
                // The second argument is the requested sleep or shade state.
                CameraUtils.setCameraSleepOrCover(CameraUtils.isShadeMode(camera), on, this, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The argument must be a ScpHost or the cast throws; an empty master name in the source keeps
     * the current one.
     */
    public void copy(DevHost host) {
        super.copy(host);
        if (!TextUtils.isEmpty(((ScpHost) host).getMastername())) {
            this.setMastername(((ScpHost) host).getMastername());
        }

    }

    /**
     * The tag gets the request number appended, so requestTime 3 gives "/api/ability3". Storing
     * the call in request lets onError retry it.
     */
    public void getCapability(int requestTime, String type, String fwversion) {
        request = HttpAdapterManger.getCapabilityRequest().getDevCapability(type, fwversion, new ZResponse("/api/ability" + requestTime, 1, this));
    }

    /**
     * 获取设备状态
     */
    public boolean getDevState(int n) {
        String card = ScpHost.this.accessType;
        if (AccessProtocolTypes.ZLINK2.equals(card)) {
            ZLogger.INSTANCE.d(TAG, "getDevState return:" + card, null);
            return true;
        }
        if (AccessProtocolTypes.isFMRouter1(card) && ScpHost.this.isRouterDevice()) {
            // When the base check fails, the result is reported as final with onDataUpdate(true)
            // and polling stops for this round.
            if (ScpHost.super.getDevState(n)) {
                if (TextUtils.isEmpty(this.getUrl())) {
                    Log.d(TAG, "getDevState getUrl");
                    // With no URL, SCP2 users return without fetching one; everyone else requests
                    // the URL first, and later rounds send the device queries.
                    if (DevHost.isIsSCP2User()) {
                        return true;
                    }
                    getDevUrl(n);
                } else {
                    Router router = (Router) this.getResideUserData();
                    // The new-page flag is fetched before router info when it is still unknown and
                    // the router qualifies. Otherwise router info is requested.
                    if (router != null && router.getNewRouter() == null && canGetNewRouterInfo(router.getFwversion(), router.getType())) {
                        getNewRouterInfo(router.getFwversion(), router.getType());
                    } else {
                        Log.d(TAG, "getDevState getRouterDev");
                        this.request = HttpAdapterManger.getRouterRequest().getRouterDev(ScpHost.this, new ZResponse("/api/v2/getrotdev" + n, 1, this));
                    }
                }

                return true;
            } else {
                onDataUpdate(true);
                Log.d(TAG, "getDevState return false");
                return false;
            }
        } else if (AccessProtocolTypes.isFMCamera1(card) && ScpHost.this.isCameraDevice()) {
            if (ScpHost.super.getDevState(n)) {
                if (TextUtils.isEmpty(this.getUrl())) {
                    if (DevHost.isIsSCP2User()) {
                        return true;
                    }
                    getDevUrl(n);
                } else {
                    Camera camera = (Camera) this.getResideUserData();
                    // Capability is refetched when it is missing or the firmware differs from
                    // cameraVersion. Otherwise host info is polled.
                    if (camera != null && (camera.getCapAbility() == null || !camera.getCameraState().getFwversion().equals(cameraVersion))) {
                        Log.d(TAG, "getDevState getCapability");
                        getCapability(n, camera.getType(), camera.getCameraState().getFwversion());
                    } else {
                        Log.d(TAG, "getDevState getCamerHostInfo");
                        this.request = HttpAdapterManger.getCameraRequest().getCamerHostInfo(ScpHost.this, new ZResponse("/api/v3/get-host-info" + n, 1, this));
                    }
                }
            } else {
                // The camera failure path also posts a list refresh event before reporting.
                this.eventBusRefresh();
                onDataUpdate(true);
                return false;
            }
        }
        return true;
    }

    /**
     * Strips one leading "0086" and writes the result back to the field, so "00860086x" becomes
     * "0086x" on the first call and "x" on the second.
     */
    public String getMastername() {
        if (!TextUtils.isEmpty(mastername) && mastername.startsWith("0086"))
            mastername = mastername.substring(4);
        return mastername;
    }

    /**
     * The model field wins when it is non-empty. Otherwise the type comes from the cached Camera
     * or Router, and the method returns null if there is no data or the device is neither kind.
     */
    public String getModule() {
        String module = null;
        if (!TextUtils.isEmpty(this.model)) {
            module = this.model;
            Log.d(TAG, "getModule type:" + this.model);
            return module;
        } else {
            Object data = this.getResideUserData();
            if (data != null) {
                if (this.isCameraDevice()) {
                    module = ((Camera) data).getType();
                    return module;
                }

                if (this.isRouterDevice()) {
                    module = ((Router) data).getType();
                    return module;
                }
            }

            return module;
        }
    }

    public boolean isRemoteOnline() {
        String type = accessType;
        // For cameras on this protocol, sleeping or covered still counts as online. Routers count
        // only ONLINE, and other protocols use onlineStatus directly.
        if (AccessProtocolTypes.isFMCamera1(type) && this.isCameraDevice()) {
            if (this.getDevState() != ONLINE && this.getDevState() != SLEEP && this.getDevState() != COVERED) {
                return false;
            } else {
                return true;
            }
        } else if (AccessProtocolTypes.isFMRouter1(type) && this.isRouterDevice()) {
            if (this.getDevState() != ONLINE) {
                return false;
            } else {
                return true;
            }
        } else {
            return this.onlineStatus;
        }
    }

    /**
     * Both covered and sleeping count as shaded.
     */
    public boolean isShade() {
        if (this.isCameraDevice()) {
            int state = this.getDevState();
            return state == COVERED || state == SLEEP;
        } else {
            return false;
        }
    }

    /**
     * Casts the cached data to Camera without checking the device kind, so it must be called only
     * on camera hosts.
     */
    public boolean isSupportShade() {
        Object data = this.getResideUserData();
        if (data != null) {
            Camera camera = (Camera) data;
            return CameraUtils.isShadeMode(camera);
        } else {
            return false;
        }
    }

    @Override
    public void onError(String api, int code, String message) {
        super.onError(api, code, message);
        Log.d(TAG, "onError:" + code + "--api:" + api);
        // The three polling requests are retried after relayTime, and only while a request is
        // outstanding. Control failures instead clear inControl and report a final update.
        if (this.request != null && isLegal("/api/v3/get-host-info", api)) {
            this.delayGetState(this.relayTime);
        } else if (this.request != null && isLegal("/api/ability", api)) {
            this.delayGetState(this.relayTime);
        } else if ("/api/v3/get-camera-snapshot".equals(api)) {
            // 截图失败不做处理
        } else if ("/api/v3/set-shade".equals(api) || "/api/v3/set-anylock".equals(api)) {
            this.inControl = false;
            Log.d(TAG, "onError onDataUpdate");
            this.onDataUpdate(true);
        } else if (this.request != null && isLegal("/api/v2/getrotdev", api)) {
            this.delayGetState(this.relayTime);
        }

    }

    /**
     * Host-info replies, numbered or not, go to the final else branch. Other replies are ability,
     * router info, the new-page flag, or a set-shade/set-anylock confirmation.
     */
    public void onSuccess(String api, Object object) {
        super.onSuccess(api, object);
        Log.d(TAG, "onSuccess api" + api + "--object:" + object);
        Router router;
        if (!isLegal("/api/v3/get-host-info", api) && !"/api/v3/get-host-info".equals(api)) {
            if (isLegal("/api/ability", api) && this.isCameraDevice()) {
                try {
                    JSONObject jsonObject = ((JSONObject) object).getJSONObject("result");
                    // Keeps the raw result JSON before parsing it into a CameraModel.
                    zlink1CameraAbility = jsonObject.toString();
                    Gson gson = new Gson();
                    Type type = new TypeToken<CameraModel>() {
                    }.getType();
                    CameraModel cameraModel = gson.fromJson(jsonObject.toString(), type);
                    Camera camera = (Camera) this.getResideUserData();
                    if (camera != null) {
                        // Recording the firmware at fetch time lets getDevState and
                        // canManageDevice detect a firmware change and refetch capability.
                        this.cameraVersion = camera.getCameraState().getFwversion();
                        camera.setCapAbility(cameraModel);
                        this.updata(camera, ResideMenuState.RESIDE_MENU_STATE_OK);
                        this.hasGetCapAbility = true;
                    } else {
                        // With no cached camera the reply is marked failed. Parse exceptions are
                        // swallowed and skip onDataUpdate.
                        this.updata(camera, ResideMenuState.RESIDE_MENU_STATE_FAILT);
                    }

                    this.onDataUpdate(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!"/api/v3/set-shade".equals(api) && !"/api/v3/set-anylock".equals(api)) {
                if (isLegal("/api/v2/getrotdev", api)) {
                    // Users outside China are treated as already knowing the new-page flag, so
                    // their router update is applied directly.
                    boolean overseasUser = !ZTEHomecareSDK.isChina;
                    boolean newRouterInfoPending = false;
                    boolean hasNewInfo = overseasUser;

                    try {
                        JSONObject jsonObject = ((JSONObject) object).getJSONObject("result");
                        this.deviceDevString = jsonObject.toString();
                        Gson gson = new Gson();
                        Type type = new TypeToken<Router>() {
                        }.getType();
                        router = gson.fromJson(jsonObject.toString(), type);
                        Log.d(TAG, "onSuccess result:" + jsonObject);
                        if (this.getResideUserData() != null) {
                            Router resideRouter = (Router) getResideUserData();
                            // The cached capability and new-router flag are copied onto the
                            // freshly parsed router, replacing whatever the JSON supplied, so a
                            // poll does not erase them.
                            router.setRouterCapAbility(resideRouter.getRouterCapAbility());
                            Boolean newRouter = resideRouter.getNewRouter();
                            if (newRouter != null) {
                                Log.d(TAG, "onSuccess GetRouterDev hasNewInfo");
                                router.setNewRouter(newRouter);
                                hasNewInfo = true;
                            }
                        }

                        if (hasNewInfo) {
                            this.updata(router, ResideMenuState.RESIDE_MENU_STATE_OK);
                        } else {
                            // Without the flag, the router is stored without a menu-state update
                            // and the new-page query is sent. onDataUpdate(false) then marks the
                            // round unfinished.
                            this.setResideUserData(router);
                            if (this.canGetNewRouterInfo(router.getFwversion(), router.getType())) {
                                newRouterInfoPending = true;
                                this.getNewRouterInfo(router.getFwversion(), router.getType());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // newRouterInfoPending only means the new-page query was sent. Exceptions and all other
                        // paths report true.
                        if (newRouterInfoPending) {
                            this.onDataUpdate(false);
                        } else {
                            this.onDataUpdate(true);
                        }

                    }
                } else if ("/api/use-new-page".equals(api)) {
                    Log.d(TAG, "onSuccess GetUserNewPage:");

                    try {
                        JSONObject jsonObject = ((JSONObject) object).getJSONObject("result");
                        Log.d(TAG, "onSuccess GetUserNewPage:" + jsonObject.toString());
                        // optBoolean yields false when "resp" is absent.
                        boolean resp = jsonObject.optBoolean("resp");
                        if (this.getResideUserData() != null) {
                            router = (Router) this.getResideUserData();
                            router.setNewRouter(Boolean.valueOf(resp));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "onSuccess GetUserNewPage Exception");
                    } finally {
                        // Set in finally so that even a failed parse unblocks canManageDevice. The
                        // field is private and set nowhere else, so it stays true.
                        this.hasNewRouterInfo = true;
                        this.setResideMenuState(ResideMenuState.RESIDE_MENU_STATE_OK);
                        this.onDataUpdate(true);
                    }
                }
            } else {
                Camera camera = (Camera) this.getResideUserData();

                // After a successful control change, host info is requested with an unnumbered
                // tag. Its reply clears inControl.
                HttpAdapterManger.getCameraRequest().getCamerHostInfo(this, new ZResponse("/api/v3/get-host-info", 1, this));
            }
        } else {
            try {
                // Only the unnumbered tag from a control change clears inControl; numbered polling
                // replies leave it as is.
                if ("/api/v3/get-host-info".equals(api)) {
                    this.inControl = false;
                }

                JSONObject jsonObject = ((JSONObject) object).getJSONObject("result");
                zlink1CameraHostInfo = jsonObject.toString();
                Gson gson = new Gson();
                Type type = new TypeToken<CameraOssx>() {
                }.getType();
                CameraOssx camera = gson.fromJson(jsonObject.toString(), type);

                // A localtz of -1 is skipped; otherwise the offset is stored as a string keyed by
                // the state oid.
                if (camera != null && camera.getState() != null && camera.getState().getLocaltz() != -1)
                    Utils.timezoneOffset.put(camera.getState().getOid(), String.valueOf(camera.getState().getLocaltz()));

                if (camera != null && camera.getConfig() != null) {
                    camera.getConfig().setCameraState(camera.getState());
                    camera.getConfig().setName(this.getName());
                    Log.d(TAG, "onSuccess getDevState:" + this.getDevState());

                    // When a refresh is pending for this camera's oid, the pending oid is cleared
                    // and ReflashCameraMessageOK is posted, so it fires once.
                    if (!TextUtils.isEmpty(CNetConfigManger.getInstance().getNeedRefreshCameraOid()) && TextUtils.equals(camera.getConfig().getOid(), CNetConfigManger.getInstance().getNeedRefreshCameraOid())) {
                        CNetConfigManger.getInstance().setNeedRefreshCameraOid("");
                        EventBus.getDefault().post(new ReflashCameraMessageOK());
                    }

                    if (this.getResideUserData() != null) {
                        Camera mCamera = (Camera) this.getResideUserData();
                        CameraModel cameraModel = mCamera.getCapAbility();
                        // If the cached capability is still valid for the cached firmware, it is
                        // attached to the new config and the round ends as OK.
                        if (cameraModel != null && hasGetCapAbility && mCamera.getCameraState().getFwversion().equals(this.cameraVersion)) {
                            camera.getConfig().setCapAbility(cameraModel);
                            this.updata(camera.getConfig(), ResideMenuState.RESIDE_MENU_STATE_OK);
                            this.onDataUpdate(true);
                            return;
                        }
                    }

                    // Otherwise the new config is marked for reflash, and getDevState runs again
                    // so capability is refetched. The round is reported as unfinished.
                    this.updata(camera.getConfig(), ResideMenuState.RESIDE_MENU_STATE_REFLASH);
                    getDevState(this.requestStep);
                    this.onDataUpdate(false);
                } else {
                    Log.d(TAG, "onSuccess onError no type");
                    // A reply without config is treated as error code 2, which for a polling tag
                    // retries via delayGetState.
                    this.onError(api, 2, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 刷新相机缓存属性
     *
     * @param data 缓存
     */
    public void setResideUserData(Object data) {
        // A new Camera that lacks capability inherits it from the old one. Cast errors are
        // swallowed, and the data is still stored.
        if (this.isCameraDevice()) {
            try {
                Camera oldCamera = (Camera) this.getResideUserData();
                Camera newCamera = (Camera) data;
                if (oldCamera != null && oldCamera.getCapAbility() != null && newCamera.getCapAbility() == null) {
                    newCamera.setCapAbility(oldCamera.getCapAbility());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.setResideUserData(data);
        } else {
            super.setResideUserData(data);
        }

    }

    /**
     * Returns null for routers, when nothing is cached, or when the cast fails.
     */
    public Object getCapability() {
        Object capability = null;

        try {
            if (this.getResideUserData() != null && this.isCameraDevice()) {
                Camera camera = (Camera) this.getResideUserData();
                capability = camera.getCapAbility();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return capability;
    }

    /**
     * The state code is derived from the cached data, not from onlineStatus, for cameras and
     * routers on these protocols.
     */
    public int getDevState() {
        String card = ScpHost.this.accessType;
        boolean online = super.onlineStatus;
        int ret = 0;
        if (AccessProtocolTypes.isFMCamera1(card) && ScpHost.this.isCameraDevice()) {
            if (this.getResideUserData() != null) {
                Camera camera = (Camera) this.getResideUserData();
                if (camera != null) {
                    ret = camera.getCameraState().getStatus();
                    // Status 0 stays 0. A nonzero status becomes SLEEP when sleep mode and anylock
                    // are both set, else COVERED when shade mode and shade are both set. Otherwise
                    // 1 maps to ONLINE and any other value passes through unchanged; status 1 with
                    // shade mode on and shade set gives COVERED.
                    if (ret != 0)
                        if (CameraUtils.isSleepMode(camera) && camera.getCameraState().isAnylock()) {
                            ret = SLEEP;
                        } else if (CameraUtils.isShadeMode(camera) && camera.getCameraState().isShade()) {
                            ret = COVERED;
                        } else {
                            if (ret == 1) ret = ONLINE;
                            else if (ret == 2) ret = 2;
                        }
                }
            }
        } else if (AccessProtocolTypes.isFMRouter1(card) && ScpHost.this.isRouterDevice()) {
            if (this.getResideUserData() != null) {
                Router router = (Router) this.getResideUserData();
                if (router != null) {
                    ret = router.getStatus();
                    // Router status 1 maps to ONLINE; other values are returned raw.
                    if (ret == 1) ret = ONLINE;
                }
            }
        } else {
            // For other protocols an offline host stays 0 even when zlink2Shade is set; only an
            // online camera becomes COVERED.
            if (online)
                ret = ONLINE;
            if (ret != 0 && this.zlink2Shade && ScpHost.this.isCameraDevice())
                ret = COVERED;
        }
        Log.d(TAG, "copyDetailFromDevHost getDevState:" + ret + "--accessType:" + card + "--onlineStatus:" + online + "--scp2:" + DevHost.isIsSCP2User());
        return ret;
    }

    /**
     * 是否可以查询新版页面信息
     */
    private boolean canGetNewRouterInfo(String fwVersion, String type) {
        return !TextUtils.isEmpty(fwVersion)
                && !TextUtils.isEmpty(type)
                && !"MC888 Pro".equals(type)
                && ZTEHomecareSDK.isChina;
    }

    private void getNewRouterInfo(String fwVersion, String type) {
        // The reply tag has no request number, so onSuccess matches it by exact equality.
        HttpAdapterManger.getOssxRequest().getUserNewPageWithOldServerHost(fwVersion, type, new ZResponse("/api/use-new-page", 1, this));
    }

    public void eventBusRefresh() {
        EventBus.getDefault().post(new RefreshDeviceRecycleViewMessage(oid));
    }

    public void setMastername(String mastername) {
        this.mastername = mastername;
    }

    public void setReflashRealImage(boolean reflashRealImage) {
        this.reflashRealImage = reflashRealImage;
    }

    /**
     * Set once any new-page reply has been processed.
     */
    private boolean hasNewRouterInfo = false;

    private boolean hasNewRouterInfo() {
        Router router = (Router) getResideUserData();
        boolean hasInfo = router != null && router.getNewRouter() != null;
        Log.d(TAG, "hasNewRouterInfo has:" + hasInfo + "--hasNewRouterInfo:" + hasNewRouterInfo);
        // Overseas users always pass this check.
        return hasInfo || hasNewRouterInfo || !ZTEHomecareSDK.isChina;
    }

    @Override
    public String toString() {
        return "ScpHost{" +
                "mastername='" + mastername + '\'' +
                ", cameraVersion='" + cameraVersion + '\'' +
                ", zlink2Shade=" + zlink2Shade +
                ", zlink2EthMac='" + zlink2EthMac + '\'' +
                ", zlink2StreamServiceType='" + zlink2StreamServiceType + '\'' +
                ", zlink2StreamParam='" + zlink2StreamParam + '\'' +
                ", zlink2RtspCapability='" + zlink2RtspCapability + '\'' +
                ", zlink2StreamAbility='" + zlink2StreamAbility + '\'' +
                ", reflashRealImage=" + reflashRealImage +
                ", hasNewRouterInfo=" + hasNewRouterInfo +
                '}';
    }
}
