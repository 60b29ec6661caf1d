/*
 * Holds route path strings and thin wrappers that build ARouter navigations from them, plus a
 * regex check of password strength. Each wrapper logs the route and calls navigation() on the
 * built postcard, so the target is resolved by ARouter.
 */
package com.talletia.smarthome.router.utils;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.launcher.ARouter;

public class SLRouterUtils {
    public static final String MODULE_NAME = "/com_talletia_smart_life_router";
    public static final String APP_UI_HOME = MODULE_NAME + "/home";
    public static final String APP_UI_MALL = MODULE_NAME + "/mall";
    public static final String APP_UI_SCENE = MODULE_NAME + "/scene";
    public static final String APP_UI_DEVICE = MODULE_NAME + "/device";
    public static final String APP_UI_SETTINGS = MODULE_NAME + "/settings";
    public static final String APP_UI_FIND = MODULE_NAME + "/find";

    public static final String FEEDBACK_ACTIVITY = "/SLFeedback/FeedbackActivity";
    public static final String MANUAL_ONLINE_SERVICE = "/SLCustomerServicer/OnlineServiceActivity";
    public static final String INTELLIGENT_CUSTOMER_SERVICE = "/SLCustomerServicer/start";
    public static final String BUY_STORAGE = "/SLCamera/buyStorage";

    //重要业务处理界面
    public static final String CONFIGNET_UI_CONNECT="/confignetRouter/DeviceConnect";//用户连接
    public static final String CONFIGNET_UI_WIRE="/confignetRouter/ConfigWire";//有线配置
    public static final String CONFIGNET_UI_WLAN="/confignetRouter/ConfigWlan";//WIFI配置
    public static final String CONFIGNET_UI_WIZARD="/confignetRouter/ConfigWizard";//设置向导
    public static final String OVERSEAS_SETTINGS ="/Overseas/settings";

    public static final String LOG_TAG = "SLRouterUtils";

    /**
     * 检查密码中大小写字母、数字和特殊字符的使用（至少8位）
     *
     * @return 0表示不满足 1表示包含两种 2表示包含三种
     */
    public static int checkPasswordStrength(String passwd) {
        // Each lookahead rejects a string made only of one pair of the four classes (upper, lower,
        // digits, symbols), so a match needs three classes and eight or more characters; non-ASCII
        // letters fall under \W and count as symbols.
        String REGEX_3KINDS =
                "^(?![a-zA-Z]+$)(?![A-Z0-9]+$)(?![A-Z\\W_]+$)(?![a-z0-9]+$)(?![a-z\\W_]+$)(?![0-9\\W_]+$)[a-zA-Z0-9\\W_]{8,}$";
        String REGEX_2KINDS = "^(?![a-z]+$)(?![A-Z]+$)(?![0-9]+$)(?![\\W_]+$)[a-zA-Z0-9\\W_]{8,}$";

        // 包含三种
        boolean isLegalPasswd = passwd.matches(REGEX_3KINDS);
        if (isLegalPasswd) {
            return 2;
        }

        // 包含两种
        isLegalPasswd = passwd.matches(REGEX_2KINDS);
        if (isLegalPasswd) {
            return 1;
        }
        return 0;
    }

    public static Fragment getFragment(String routerURL) {
        Log.d(LOG_TAG, "getFragment routerURL=" + routerURL);
        // The navigation result is cast to Fragment, so a route that resolves to another type
        // throws ClassCastException here.
        return (Fragment) ARouter.getInstance().build(routerURL).navigation();
    }

    public static Intent getIntentWithString(String routerURL, String paramName, String paramValue) {
        Log.d(LOG_TAG, "getIntentWithString routerURL=" + routerURL);
        Log.d(LOG_TAG, "getIntentWithString name=" + paramName + " and value="
                + paramValue);
        // The value travels under the key paramName, and the navigation result is cast to Intent.
        return (Intent) ARouter.getInstance().build(routerURL).withString(paramName, paramValue).navigation();
    }

    /**
     * Returns nothing: it navigates to routerURL with paramValue under the "title" key.
     */
    public static void getActivity( String routerURL,String paramValue) {
        ARouter.getInstance().build(routerURL)
                .withString("title", paramValue)
                .navigation();
    }


}
