/*
 * Base for asynchronous cloud callbacks. Retrofit calls onResponse or onFailure, and this class
 * turns them into onSucc with a CloudAnswerAsync or onFail with a CloudError for subclasses to
 * handle. Failed responses get the same error-body parsing and account-error handling as
 * CloudCallImpl.onSync.
 */
package lib.zte.homecare.net.cloud;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.common.base.BaseCallback;
import lib.zte.homecare.entity.cloud.CloudAnswerAsync;
import lib.zte.homecare.entity.cloud.CloudError;
import lib.zte.homecare.utils.ZTEToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 异步调用的回调的基类
 *
 */
public abstract class CloudRpcCallback implements BaseCallback<CloudAnswerAsync, CloudError>, Callback<JsonObject> {

    public static final String TAG = "CloudRpcCallback";

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {

        t.printStackTrace();

        // A transport failure gives a CloudError holding only the throwable's message, and on this
        // path the error listener is not called.
        CloudError error = new CloudError();
        error.setMsg(t.getMessage());
        this.onFail(error);
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

        CloudError cloudErr = new CloudError();

        String errMsg = null;

        try {
            if (response.isSuccessful()) {
                this.onSucc(new CloudAnswerAsync(response.body()));
            } else {

                if (response.errorBody() != null) {
                    errMsg = response.errorBody().string();
                }

                // A missing or empty error body keeps only the HTTP status, e.g. code 500 with no
                // message.
                if (response.errorBody() == null || errMsg == null || errMsg.length() == 0) {
                    cloudErr.setCode(response.code());
                } else {
                    // Unlike onSync, a JsonSyntaxException is not caught here. It reaches the
                    // catch below, which reports the still-empty CloudError plus the exception
                    // message, with no HTTP status.
                    cloudErr = new Gson().fromJson(errMsg, CloudError.class);
                }
                // onFail runs before the listener step, so subclasses get the error even when a
                // flag check below returns early.
                this.onFail(cloudErr);

                if (ZTEHomecareSDK.getErrorListener() != null) {
                    // Codes 9100 and 9101 stop here if setAccountError(true) returns false,
                    // otherwise any message is toasted. 9102 only gets the flag check, and other
                    // codes reach the listener directly.
                    if (cloudErr.getCode() == 9101 || cloudErr.getCode() == 9100) {
                        if (!ZTEHomecareSDK.setAccountError(true)) {
                            return;
                        }

                        if (!TextUtils.isEmpty(cloudErr.getMsg())) {
                            ZTEToastUtil.makeText(cloudErr.getMsg(), Toast.LENGTH_SHORT);
                        }
                    } else if (cloudErr.getCode() == 9102) {
                        if (!ZTEHomecareSDK.setAccountError(true)) {
                            return;
                        }
                    }
                    ZTEHomecareSDK.getErrorListener().onError(call.request().url().toString(), cloudErr.getCode(), "");
                }
            }
        } catch (Exception e) {
            // This also catches an IOException thrown while reading the error body.
            e.printStackTrace();

            cloudErr.setMsg(e.getMessage());
            this.onFail(cloudErr);

            if (ZTEHomecareSDK.getErrorListener() != null) {
                if (cloudErr.getCode() == 9101 || cloudErr.getCode() == 9100) {
                    if (!ZTEHomecareSDK.setAccountError(true)) {
                        return;
                    }

                    if (!TextUtils.isEmpty(cloudErr.getMsg())) {
                        ZTEToastUtil.makeText(cloudErr.getMsg(), Toast.LENGTH_SHORT);
                    }
                } else if (cloudErr.getCode() == 9102) {
                    if (!ZTEHomecareSDK.setAccountError(true)) {
                        return;
                    }
                }
                ZTEHomecareSDK.getErrorListener().onError(call.request().url().toString(), cloudErr.getCode(), "");
            }
        }
    }
}
