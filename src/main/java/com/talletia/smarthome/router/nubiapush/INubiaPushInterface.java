/*
 * Service contract, reached through the nubiapush path, for push registration: register the SDK,
 * set an alias that returns an int status, and read the registration id.
 */
package com.talletia.smarthome.router.nubiapush;

import android.content.Context;

import cn.com.talletia.framework.base.IBaseServiceInterface;

public interface INubiaPushInterface extends IBaseServiceInterface {
    String APP_NUBIAPUSH_SERVICE = "/nubiapush/nubiapushService";

    /**
     * 注册nubia推送
     */
    void registerPushSDK(Context context);

    /**
     * nubia推送设置alias
     */
    int setAlias(Context context, String alias);

    String getRegId(Context context);

}
