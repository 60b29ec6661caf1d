/*
 * Models a bound device as a Gson-deserializable entity that also manages refreshes of its own
 * status. Each refresh is keyed by requestStep: reply tags end with the step number, cancel bumps
 * it, and isLegal then drops replies from earlier steps. A successful host-info reply is parsed
 * into a temporary DevHost and merged in by copy, which also reconciles the child list by oid.
 * Retries and delayed polls run on one lazily created main-looper Handler. resideMenuState
 * together with resideUserData records whether the card shows loading, data or failure.
 */
package com.welvitor.homecare.entity.DevHost;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvaNor.HttpAdapterManger;
import com.tencent.mars.xlog.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import lib.zte.homecare.entity.DevHost.ZDevHost;
import lib.zte.homecare.okhttp.OkHttpManager;
import lib.zte.homecare.okhttp.ResponseListener;
import lib.zte.homecare.okhttp.ZResponse;

import okhttp3.Request;

import org.json.JSONObject;

public class DevHost extends ZDevHost implements ResponseListener {

    /**
     * Status codes returned by getDevState(); this class only ever returns ONLINE or OFFLINE
     * itself.
     */
    public static final int OFFLINE = 0x00;
    public static final int SLEEP = 0x01;

    public static final int UPGRADE = 0x02;

    public static final int ONLINE = 0x03;
    public static final int UNBIND = 0x04;

    public static final int COVERED = 0x06;//覆盖状态
    private static final String TAG = DevHost.class.getSimpleName();
    /**
     * Values compared against displayStatus; isBigCard is true only for BIGCARD.
     */
    public static final int BIGCARD = 1;
    public static final int SMALLCARD = 2;

    public String accessType; //接入方式
    public String authKey;//与绑定请求时auth-key对应。
    public String bindTime;// 绑定时间
    /**
     * packageName : 设备packageName
     */
    public String packageName;
    public String pluginId;
    public String pluginIdTest;
    /*设备是否支持远程*/
    public String supportRemote;
    /*分享开关状态*/
    public String supportShare;
    public boolean isCameraBigCard;
    public DataUpdateCallback dataUpdateCallback;
    //重新请求的时间
    public transient int relayTime;
    //显示卡牌状态
    public int displayStatus;
    public boolean hasGetCapAbility;
    /*是否有下级*/
    public transient boolean canExpand;
    public boolean onlineStatus;


    /**
     * Non-null while a request from this host is outstanding; onError retries only in that case,
     * and cancel clears it.
     */
    public transient Request request;



    /**
     * Starts as REFLASH so a new host reads as loading until getDevState settles it to OK or
     * FAILT.
     */
    private transient ResideMenuState resideMenuState = ResideMenuState.RESIDE_MENU_STATE_REFLASH;






    private transient Handler timeHandler;

    //获取用户信息卡片的数据
    private transient Object resideUserData;


    /**
     * With a limit of 1, a single error is enough for isMaxErrorTimes to be true until errorTimes
     * is reset to 0.
     */
    private transient final int MAX_ERROR_COUNT = 1;

    /*界面失败重试的次数*/
    private transient int errorTimes;

    private transient int index = -1;

    public boolean inControl = false;

    /**
     * 主要用于缓存场景
     */
    public transient boolean isCacheData;

    /**
     * Static, so the flag is shared by every host; RouterHost skips fetching a missing URL when it
     * is set.
     */
    private static boolean isSCP2User;

    //获取的步骤
    public transient int requestStep;

    /*下级host*/
    public List<RouterHost> childlist;

    public DevHost() {
        isCameraBigCard = false;
    }



    public String deviceDevString;
    //是否可以管理设备
    public boolean canManageDevice() {
        // Management needs loaded user data, and data restored from cache never counts.
        return resideUserData != null && !isCacheData;
    }

    /**
     * 重新获取数据
     */
    public void dataReflash() {
        // Children are cancelled before their own refresh so their pending timers and replies from
        // the old step are discarded, then the refresh recurses down the tree.
        Log.d(TAG, "dataReflash:" + getOid());
        List<RouterHost> childList = getChildlist();
        Log.d(TAG, "dataReflash childList:" + childList);
        if (childList != null && !childList.isEmpty()) {
            for (DevHost child : childList) {
                child.cancel();
                child.dataReflash();
                Log.d(TAG, "dataReflash dataReflash child:" + child.getOid());
            }
        }
        setResideMenuState(ResideMenuState.RESIDE_MENU_STATE_REFLASH);
        setErrorTimes(0);
        // Runs the overridable check with the current step; subclasses such as RouterHost issue
        // their requests from here.
        getDevState(requestStep);
        onDataUpdate(false);
    }

    /**
     * Resets the error count, drops every queued runnable on the shared handler and moves to a new
     * step, so any reply still in flight fails isLegal.
     */
    public void cancel() {
        setErrorTimes(0);
        requestStep++;
        getTimeHandler().removeCallbacksAndMessages(null);
        if (request != null) {
            OkHttpManager.getInstance().cancelTag(DevHost.class);
        }
        request = null;
    }

    public void copy(DevHost devHost) {
        try {
            // Merges only when both objects describe the same oid; an exception anywhere, such as
            // a null oid, stops the merge partway and is ignored.
            if (devHost != null && devHost.getOid().equals(getOid())) {
                // The URL is overwritten only when the new one is non-empty, so a reply without a
                // URL keeps the known one.
                if (!TextUtils.isEmpty(devHost.getUrl())) {
                    setUrl(devHost.getUrl());
                }
                setName(devHost.getName());
                setAk(devHost.getAk());
                setShare(devHost.isShare());
                setHomeId(devHost.getHomeId());
                setRoomId(devHost.getRoomId());
                setOrigin(devHost.getOrigin());
                setShareStatus(devHost.getShareStatus());
                setAccessType(devHost.getAccessType());
                setPackageName(devHost.getPackageName());
                setPluginId(devHost.getPluginId());
                setPluginIdTest(devHost.getPluginIdTest());
                setSupportShare(devHost.getSupportShare());
                setSupportRemote(devHost.getSupportRemote());
                setOnlineStatus(devHost.isOnlineStatus());
                setDisplayStatus(devHost.displayStatus);
                setBindTime(devHost.getBindTime());
                setModel(devHost.model);
                setAuthKey(devHost.authKey);

                // Children are matched by oid: with current [A,B] and new [B,C], B is updated in
                // place through copy, A is removed and C appended, giving [B,C].
                List<RouterHost> currentChildList = getChildlist();
                List<RouterHost> newChildList = devHost.childlist;
                if (newChildList != null && !newChildList.isEmpty()) {
                    // When there is no current child list, the new list object is adopted as is.
                    if (!(currentChildList != null && !currentChildList.isEmpty())) {
                        setChildlist(devHost.childlist);
                    } else {
                        List<RouterHost> deleteChildList = new ArrayList<>();
                        List<RouterHost> insertChildList = new ArrayList<>();
                        for (RouterHost child : currentChildList) {
                            boolean found = false;
                            for (RouterHost newDevHost : newChildList) {
                                if (newDevHost.getOid().equals(child.getOid())) {
                                    child.copy(newDevHost);
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                deleteChildList.add(child);
                            }
                        }

                        for (RouterHost routerHost : newChildList) {
                            boolean found = false;
                            for (RouterHost child : currentChildList) {
                                if (child.getOid().equals(routerHost.getOid())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                insertChildList.add(routerHost);
                            }
                        }
                        // Removals are collected during the scan and applied afterwards, because
                        // removing from currentChildList while iterating it would throw
                        // ConcurrentModificationException.
                        for (RouterHost deleteDevHost : deleteChildList) {
                            currentChildList.remove(deleteDevHost);
                        }
                        if (!insertChildList.isEmpty()) {
                            currentChildList.addAll(insertChildList);
                        }
                    }
                } else {
                    // An empty or null incoming list replaces the current one wholesale, clearing
                    // all children.
                    setChildlist(devHost.childlist);
                }

            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public boolean isLegal(String cmd, String apiCall) {
        // For example, with requestStep 3 and cmd "/api/host-info", only an api tag of
        // "/api/host-info3" is accepted.
        String legalCmd = cmd + requestStep;
        return legalCmd.equals(apiCall);
    }

    /**
     * A true result means the caller may send its request. It returns false when the error limit
     * is hit, and the state then becomes OK if earlier user data exists, else FAILT. It also
     * returns false when the step is stale.
     */
    public boolean getDevState(int requestStep) {
        setResideMenuState(ResideMenuState.RESIDE_MENU_STATE_REFLASH);
        if (isMaxErrorTimes()) {
            if (resideUserData != null) {
                setResideMenuState(ResideMenuState.RESIDE_MENU_STATE_OK);
            } else {
                setResideMenuState(ResideMenuState.RESIDE_MENU_STATE_FAILT);
            }
            return false;
        }
        final boolean legalCall = requestStep == this.requestStep;
        if (!legalCall) {
            return false;
        }
        return true;
    }


    public void setDataUpdateCallback(DataUpdateCallback dataUpdateCallback) {
        this.dataUpdateCallback = dataUpdateCallback;
    }

    public void onDataUpdate(boolean isFail) {
        if (dataUpdateCallback != null) {
            dataUpdateCallback.onDetailUpdate1(isFail);
        }
    }

    @Override
    public void onError(String api, int errorCode, String errorMsg) {

        // A retry is queued only for a current host-info request. The error count rises after
        // queuing, so with a limit of 1 the retried getDevState finds the limit reached and
        // returns false.
        if (request != null && isLegal("/api/host-info", api)) {
            getTimeHandler().postDelayed(new devGetRunnable(requestStep), relayTime);
        }
        setErrorTimes(getErrorTimes() + 1);
    }

    @Override
    public void onSuccess(String api, Object response) {
        // Any successful reply clears the error count. A host-info result is parsed into a fresh
        // DevHost and merged through copy; a missing "result" or a non-JSONObject response is
        // ignored.
        setErrorTimes(0);
        if (isLegal("/api/host-info", api)) {
            try {
                JSONObject jb = ((JSONObject) response).getJSONObject("result");
                Gson gson = new Gson();
                Type type = new TypeToken<DevHost>() {
                }.getType();
                DevHost devInfoBean = gson.fromJson(jb.toString(), type);
                copy(devInfoBean);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    public Handler getTimeHandler() {
        // Bound to the main looper, so runnables run on the UI thread; every delayed poll shares
        // this handler, which is why removeCallbacksAndMessages(null) clears them all.
        if (timeHandler == null) {
            timeHandler = new Handler(Looper.getMainLooper());
        }
        return timeHandler;
    }

    public boolean isMaxErrorTimes() {
        return getErrorTimes() >= MAX_ERROR_COUNT;
    }

    /**
     * Captures the step at posting time, so if cancel has moved requestStep on before it runs,
     * getDevState rejects it.
     */
    public class devGetRunnable implements Runnable {

        public int step;

        public devGetRunnable(int step) {
            super();
            this.step = step;
        }

        @Override
        public void run() {
            getDevState(step);
        }
    }

    public int getErrorTimes() {
        return errorTimes;
    }

    public void setErrorTimes(int errorTimes) {
        this.errorTimes = errorTimes;
    }

    public ResideMenuState getResideMenuState() {
        return resideMenuState;
    }

    public void setResideMenuState(ResideMenuState resideMenuState) {
        this.resideMenuState = resideMenuState;
    }

    /**
     * Sets the user data and the card state together.
     */
    public void updata(Object resideUserData, ResideMenuState menuState) {
        setResideUserData(resideUserData);
        setResideMenuState(menuState);
    }

    public Object getResideUserData() {
        return resideUserData;
    }

    public void setResideUserData(Object resideUserData) {
        this.resideUserData = resideUserData;
    }

    public boolean isUserDataOk() {
        return getResideUserData() != null;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }


    @NonNull
    @Override
    public String toString() {
        return "oid=" + oid + "--ak=" + ak + "--name:" + name + "--childlist:" + childlist;
    }

    public int getDevState() {
        // ONLINE only for a ZLink2 access type with onlineStatus true; every other case is
        // OFFLINE.
        return AccessProtocolTypes.isZLink2Device(accessType) ? onlineStatus ? ONLINE : OFFLINE : OFFLINE;
    }

    public boolean isCacheData() {
        return isCacheData;
    }


    public void setDisplayStatus(int displayStatus) {
        Log.e(TAG, "setDisplayStatus " + displayStatus);
        this.displayStatus = displayStatus;
    }

    public int getDisplayStatus() {
        return displayStatus;
    }


    /*分享设备，或shareStatus为"2"的设备*/
    public boolean isSharedDevice() {
        // True for ShareCameraHost instances or when shareStatus is the string "2".
        if (this instanceof ShareCameraHost || "2".equals(shareStatus)) {
            return true;
        }
        return false;
    }

    public boolean isSHCPDevice() {
        return AccessProtocolTypes.isSHCPDevice(accessType);
    }


    /*是否显示为大卡片*/
    public boolean isBigCard() {
        return displayStatus == DevHost.BIGCARD;
    }


    /*
    求设备的接入方式
     */
    public String getAccessType() {
        return accessType;
    }


    public static boolean isIsSCP2User() {
        return isSCP2User;
    }

    public static void setIsSCP2User(boolean isSCP2User) {
        DevHost.isSCP2User = isSCP2User;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginIdTest() {
        return pluginIdTest;
    }

    public void setPluginIdTest(String pluginIdTest) {
        this.pluginIdTest = pluginIdTest;
    }

    public boolean isCameraBigCard() {
        return isCameraBigCard;
    }

    public void setCameraBigCard(boolean cameraBigCard) {
        isCameraBigCard = cameraBigCard;
    }


    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getBindTime() {
        return bindTime;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public String getModule() {
        return getModel();
    }

    public boolean isCloudComputer() {
        return OdmTypes.isCloudComputer(odm);
    }

    public boolean isRouterDevice() {
        return OdmTypes.isRouterDevice(odm);
    }

    public boolean isCameraDevice() {
        return OdmTypes.isCameraDevice(odm);
    }

    public String getDeviceDevString() {
        return deviceDevString;
    }


    /**
     * The base host never reports remote online; RouterHost overrides this.
     */
    public boolean isRemoteOnline() {
        return false;
    }


    public boolean isOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(boolean onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getSupportShare() {
        return supportShare;
    }

    public void setSupportShare(String supportShare) {
        this.supportShare = supportShare;
    }

    public String getSupportRemote() {
        return supportRemote;
    }

    public void setSupportRemote(String supportRemote) {
        this.supportRemote = supportRemote;
    }

    public List<RouterHost> getChildlist() {
        return childlist;
    }

    public void setChildlist(List<RouterHost> childlist) {
        this.childlist = childlist;
    }

    /**
     * No capability data at this level; the base always returns null.
     */
    public Object getCapability() {
        return null;
    }

    public void delayGetState(long time) {
        Log.d(TAG, "delayGetState:" + time);
        // Pending callbacks are removed first so at most one delayed poll stays queued; the step
        // is read now, not when the runnable fires.
        getTimeHandler().removeCallbacksAndMessages(null);
        getTimeHandler().postDelayed(new devGetRunnable(requestStep), time);
    }


    public int getRequestStep() {
        return requestStep;
    }


    public void getDevUrl(int requestStep) {
        // The tag "/api/host-info" plus the step is what onSuccess checks with isLegal, and copy
        // then takes the URL from the reply.
        request = HttpAdapterManger.getOssxRequest().getOssxDevinfo(getOid(), getOdm(), new ZResponse("/api/host-info" + requestStep, 1, this));
    }


    public boolean canExpand() {
        return false;
    }


    @Override
    public void setSimulate(int simulate) {
        this.simulate = simulate;
    }

    @Override
    public int getSimulate() {
        return simulate;
    }
}
