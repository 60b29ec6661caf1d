/*
 * Service contract, reached through the alipush path, for push messaging: set up the SDK, register
 * push and third-party push SDKs, bind an account and device hosts, remove channel tags and read
 * the device id.
 */
package com.talletia.smarthome.router.alipush;

import android.content.Context;

import cn.com.talletia.framework.base.IBaseServiceInterface;

/**
 * 阿里推送相关接口
 */
public interface AlibabaPushInterface extends IBaseServiceInterface {
    String APP_ALIPUSH_SERVICE = "/alipush/alipushService";

    /**
     * 初始化阿里推送SDK
     */
    void initCloudChannel(final Context context);

    /**
     * 上报激活系统账号
     */
    void bindAccount(String systemAccount);

    /**
     * 删除推送通道上对应的tag
     */
    void removeTags(String[] tags);

    /**
     * 注册第三方推送SDK
     */
    void registerThirdPushSDK(Context context);

    void registerPushSDK(Context context);
    String getDeviceId();

    void bindDevHosts(String[] msg);
}
