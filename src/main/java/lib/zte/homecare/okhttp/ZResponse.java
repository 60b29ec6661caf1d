/*
 * Carries one request's settings into ResponseHandler: the endpoint path, the listener, whether
 * successes are delivered raw or converted, and whether error toasts may appear. ResponseHandler
 * writes the latest error message back into errorString.
 */
package lib.zte.homecare.okhttp;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Description : 请求配置
 */
public class ZResponse {
    public static final String TAG = "ZResponse";
    // 已处理
    public static final int TREATED = 0;
    // 未处理
    public static final int UNTREATED = 1;
    /**
     * Defaults to TREATED; handleSuccess passes raw JSON only for UNTREATED, so any other int
     * behaves like TREATED.
     */
    public @Flavour
    int flavour = TREATED;
    public String api;
    public ResponseListener listener;
    /**
     * Starts empty and is overwritten by recordError on each stored error; a later success does
     * not clear it.
     */
    public String errorString = "";
    // 错误提示,默认需要显示
    public boolean autoShowErrorTips = true;

    /**
     * Source retention means the IntDef is only a lint check, and no value is checked at runtime.
     */
    @IntDef({
            TREATED,
            UNTREATED,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Flavour {

    }

    /**
     * Parameters that a constructor leaves out keep their defaults: TREATED and toasts enabled.
     */
    public ZResponse(String api, ResponseListener listener) {
        this.setApi(api);
        this.listener = listener;
    }

    public ZResponse(String api, boolean isAutoShowErrorTips, ResponseListener listener) {
        this.setApi(api);
        this.listener = listener;
        this.autoShowErrorTips = isAutoShowErrorTips;
    }

    public ZResponse(String api, @Flavour int flavour, ResponseListener listener) {
        this.setApi(api);
        this.listener = listener;
        this.flavour = flavour;
    }

    public ZResponse(String api, @Flavour int flavour, boolean isAutoShowErrorTips, ResponseListener listener) {
        this.setApi(api);
        this.listener = listener;
        this.flavour = flavour;
        this.autoShowErrorTips = isAutoShowErrorTips;
    }

    public String getApi() {
        return api;
    }

    public String getErrorString() {
        return errorString;
    }

    public @Flavour
    int getFlavour() {
        return flavour;
    }

    public ResponseListener getListener() {
        return listener;
    }

    public boolean isAutoShowErrorTips() {
        return autoShowErrorTips;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public void setAutoShowErrorTips(boolean autoShowErrorTips) {
        this.autoShowErrorTips = autoShowErrorTips;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public void setFlavour(@Flavour int flavour) {
        this.flavour = flavour;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }
}
