/*
 * Router variant of DevHost. For FMRouter1 access types its refresh runs a chain of requests: it
 * fetches the host URL if missing, otherwise fetches router details, and then may ask whether the
 * new user-info page applies. Router details are kept in resideUserData as a Router object, and
 * each getrotdev reply replaces it while carrying over the cached capability and newRouter values.
 * The new-page answer, or hasNewRouterInfo when no query is possible, gates canManageDevice.
 */
package com.welvitor.homecare.entity.DevHost;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvaNor.HttpAdapterManger;
import com.tencent.mars.xlog.Log;

import java.lang.reflect.Type;

import lib.zte.homecare.entity.DevData.Router.Router;
import lib.zte.homecare.okhttp.ZResponse;

import org.json.JSONObject;

public final class RouterHost extends DevHost{
    private static final String TAG = RouterHost.class.getSimpleName();
    private Context mContext;
    //是否判断了有无新版本
    private boolean hasNewRouterInfo = false;

    public RouterHost() {
        super();
    }

    @Override
    public boolean getDevState(int requestStep) {
        // Hosts with other access types send no request and still return true.
        if (AccessProtocolTypes.isFMRouter1(getAccessType())) {
            if (!super.getDevState(requestStep)) {
                // The listener is told with true when the base check rejects the step or the error
                // limit is reached.
                onDataUpdate(true);
                Log.d(TAG, "getDevState return false");
                return false;
            }
            if (TextUtils.isEmpty(getUrl())) {
                Log.d(TAG, "getDevState getUrl");
                // SCP2 users without a URL return true without sending any request.
                if (DevHost.isIsSCP2User()) {
                    return true;
                }
                getDevUrl(requestStep);
            } else {
                Router resideUserData = (Router) getResideUserData();
                // When router data is cached but the new-page answer is still unknown, it asks
                // that question instead of fetching details again.
                if (resideUserData != null && resideUserData.getNewRouter() == null && canGetNewRouterInfo(resideUserData.getFwversion(), resideUserData.getType())) {
                    getNewRouterInfo(resideUserData.getFwversion(), resideUserData.getType());
                } else {
                    Log.d(TAG, "getDevState getRouterDev");
                    request = HttpAdapterManger.getRouterRequest()
                            .getRouterDev(this, new ZResponse("/api/v2/getrotdev" + requestStep, 1, this));
                }
            }
        }
        return true;
    }

    @Override
    public String getModule() {
        // Prefers the model field, falls back to the cached Router's type, and returns null when
        // neither exists.
        String model = null;
        if (!TextUtils.isEmpty(this.model)) {
            model = this.model;
            Log.d(TAG, "getModule type:" + model);
        } else {
            Object resideUserData = getResideUserData();
            if (resideUserData != null) {
                model = ((Router) resideUserData).getType();
            }
        }
        return model;
    }

    @Override
    public boolean isRemoteOnline() {
        // For FMRouter1 it follows the Router status through getDevState(); otherwise it uses
        // onlineStatus directly.
        return AccessProtocolTypes.isFMRouter1(accessType) ? getDevState() == ONLINE : this.onlineStatus;
    }


    @Override
    public void onError(String cmd, int errorCode, String errorMsg) {
        // The base class counts the error and handles host-info retries; a current getrotdev
        // failure is polled again after relayTime, and with the limit of 1 that poll stops at the
        // base check.
        super.onError(cmd, errorCode, errorMsg);
        Log.d(TAG, "onError:" + errorCode + "--api:" + cmd);
        if (request != null && isLegal("/api/v2/getrotdev", cmd)) {
            delayGetState(relayTime);
        }

    }



    @Override
    public void onSuccess(String cmd, Object response) {
        // The base resets the error count and handles any host-info reply first.
        super.onSuccess(cmd, response);
        Log.d(TAG, "onSuccess oid:" + getOid());
        //请求路由器的信息
        if (isLegal("/api/v2/getrotdev", cmd)) {
            boolean hasNewInfo = false;
            // While a new-page query is in flight, the listener gets false now and true later from
            // that reply.
            boolean newRouterInfoPending = false;
            try {
                JSONObject jb = ((JSONObject) response).getJSONObject("result");
                deviceDevString = jb.toString();
                Gson gson = new Gson();
                Type type = new TypeToken<Router>() {
                }.getType();
                Router deviceBean = gson.fromJson(jb.toString(), type);
                Log.d(TAG, "onSuccess result:" + jb);
                if (getResideUserData() != null) {
                    Router cacheBean = (Router) getResideUserData();
                    // Capability and newRouter come from the cached Router so a fresh details
                    // reply does not lose them.
                    deviceBean.setRouterCapAbility(cacheBean.getRouterCapAbility());
                    Boolean newRouter = cacheBean.getNewRouter();
                    if (newRouter != null) {
                        Log.d(TAG, "onSuccess GetRouterDev hasNewInfo");
                        deviceBean.setNewRouter(newRouter);
                        hasNewInfo = true;
                    }
                }
                if (hasNewInfo) {
                    updata(deviceBean, ResideMenuState.RESIDE_MENU_STATE_OK);
                } else {
                    setResideUserData(deviceBean);
                    // If no query is possible, the version question counts as settled.
                    if (canGetNewRouterInfo(deviceBean.getFwversion(), deviceBean.getType())) {
                        newRouterInfoPending = true;
                        getNewRouterInfo(deviceBean.getFwversion(), deviceBean.getType());
                    } else {
                        hasNewRouterInfo = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (!newRouterInfoPending) {
                    onDataUpdate(true);
                } else {
                    onDataUpdate(false);
                }
            }
        } else if ("/api/use-new-page".equals(cmd)) {
            //查询是否需要显示新版本用户信息详情界面
            Log.d(TAG, "onSuccess GetUserNewPage:");
            try {
                JSONObject jb = ((JSONObject) response).getJSONObject("result");
                Log.d(TAG, "onSuccess GetUserNewPage:" + jb.toString());
                // optBoolean gives false when "resp" is missing; the answer is stored only if
                // router data exists.
                boolean isNewRouter = jb.optBoolean("resp");
                if (getResideUserData() != null) {
                    Router deviceBean = (Router) getResideUserData();
                    deviceBean.setNewRouter(isNewRouter);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "onSuccess GetUserNewPage Exception");
            } finally {
                // Runs even when parsing fails, so the card always leaves loading once this reply
                // arrives.
                hasNewRouterInfo = true;
                setResideMenuState(ResideMenuState.RESIDE_MENU_STATE_OK);
                onDataUpdate(true);
            }
        }
    }


    @Override
    public int getDevState() {
        // For FMRouter1 the Router status is used, with SLEEP (1) reported as ONLINE (3); without
        // router data the result stays OFFLINE.
        int devState = OFFLINE;
        if (AccessProtocolTypes.isFMRouter1(accessType)) {
            if (getResideUserData() != null) {
                Router data = (Router) getResideUserData();
                devState = data.getStatus();
                if (data.getStatus() == SLEEP) {
                    devState = ONLINE;
                }
            }
        } else {
            devState = onlineStatus ? ONLINE : OFFLINE;
        }
        Log.d(TAG, "getDevState:" + devState + "--accessType:" + getAccessType() + "--onlineStatus:" + onlineStatus);
        return devState;
    }


    private boolean canGetNewRouterInfo(String version, String type) {
        // Both the version and the type must be non-empty, and one specific type string is
        // excluded from the query.
        return !TextUtils.isEmpty(version) && !TextUtils.isEmpty(type) && !"MC888 Pro".equals(type);
    }

    private void getNewRouterInfo(String version, String type) {
        // This tag carries no step, so its reply is handled whatever requestStep is by then.
        HttpAdapterManger.getOssxRequest().getUserNewPageWithOldServerHost(version, type, new ZResponse("/api/use-new-page", 1, this));
    }

    @Override
    public boolean canManageDevice() {
        // Besides the base rules, the new-page question must be settled.
        return super.canManageDevice() && hasNewRouterInfo();
    }

    //是否获取了版本号的数据
    private boolean hasNewRouterInfo() {
        Router data = (Router) getResideUserData();
        // Settled if the cached Router holds an answer or the flag was set after a reply or a
        // skipped query.
        final boolean hasNewInfo = data != null && data.getNewRouter() != null;
        Log.d(TAG, "hasNewRouterInfo has:" + hasNewInfo + "--hasNewRouterInfo:" + hasNewRouterInfo);
        return hasNewInfo || hasNewRouterInfo;
    }
}
