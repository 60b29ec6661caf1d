/*
 * Runs a single Retrofit call that returns a JSON object. onSync blocks and puts either the body
 * or a CloudError into a CloudAnswerSync, and onAsync hands the call to a CloudRpcCallback. A
 * Retrofit Call runs only once, so each instance serves one run. Failed calls with certain error
 * codes set the SDK account-error flag and then notify the registered error listener.
 */
package lib.zte.homecare.net.cloud;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.entity.cloud.CloudAnswerSync;
import lib.zte.homecare.entity.cloud.CloudError;
import lib.zte.homecare.utils.ZTEToastUtil;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 云端的RPC调用的实现
 *
 */
public class CloudCallImpl implements CloudCall {

    public static final String TAG = "CloudCallImpl";

    /** retrofit2 RPC调用 */
    public Call<JsonObject> call;


    /**
     * 构造函数
     *
     * @param call retrofit2 RPC调用
     */
    public CloudCallImpl(Call<JsonObject> call) {
        this.call = call;
    }


    /**
     * Runs the request on the calling thread and folds every outcome into a CloudAnswerSync. An
     * IOException from execute and an error body that is no JSON are caught here.
     */
    @Override
    public CloudAnswerSync onSync() {


        CloudAnswerSync answer = new CloudAnswerSync();

        String errMsg = null;
        CloudError cloudErr = new CloudError();

        try {
            // execute blocks the calling thread until the response or an IOException arrives, so
            // onSync belongs off the Android main thread.
            Response<JsonObject> response = this.call.execute();
            if (response.isSuccessful()) {
                answer.setSucc(true);
                answer.setContent(response.body());

            } else {
                answer.setSucc(false);

                if (response.errorBody() != null) {
                    // string() reads the one-shot body stream and closes it, so the text is kept
                    // in errMsg and not read again.
                    errMsg = response.errorBody().string();
                }

                // Without usable text, only the HTTP status is kept: an empty 404 body gives a
                // CloudError with code 404 and no message.
                if (response.errorBody() == null || errMsg == null || errMsg.length() == 0) {
                    cloudErr.setCode(response.code());

                } else {
                    try {
                        cloudErr = new Gson().fromJson(errMsg, CloudError.class);
                    } catch (JsonSyntaxException e) {
                        // Text that is not JSON, such as an HTML error page, falls back to the
                        // HTTP status code.
                        cloudErr.setCode(response.code());
                    }
                }

                answer.setError(cloudErr);

                if (ZTEHomecareSDK.getErrorListener() != null) {
                    if (cloudErr.getCode() == 9101 || cloudErr.getCode() == 9100) {
                        // For codes 9100 and 9101, a false result from setAccountError(true)
                        // returns the answer without notifying the listener. Otherwise any server
                        // message is shown as a short toast first.
                        if (!ZTEHomecareSDK.setAccountError(true)) {
                            return answer;
                        }
                        if (!TextUtils.isEmpty(cloudErr.getMsg())) {
                            ZTEToastUtil.makeText(cloudErr.getMsg(), Toast.LENGTH_SHORT);
                        }
                    } else if (cloudErr.getCode() == 9102) {
                        if (!ZTEHomecareSDK.setAccountError(true)) {
                            return answer;
                        }
                    }
                    // Code 9102 gets only the flag check, and any other code goes straight here,
                    // with the request URL, the code and an empty message.
                    ZTEHomecareSDK.getErrorListener().onError(call.request().url().toString(), cloudErr.getCode(), "");
                }
            }

        } catch (IOException e) {

            e.printStackTrace();

            // No HTTP status exists on this path, so only the exception message is recorded, and
            // the code checks below see a fresh CloudError's code.
            cloudErr.setMsg(e.getMessage());

            answer.setSucc(false);
            answer.setError(cloudErr);

            if (ZTEHomecareSDK.getErrorListener() != null) {
                if (cloudErr.getCode() == 9101 || cloudErr.getCode() == 9100) {
                    if (!ZTEHomecareSDK.setAccountError(true)) {
                        return answer;
                    }
                    if (!TextUtils.isEmpty(cloudErr.getMsg())) {
                        ZTEToastUtil.makeText(cloudErr.getMsg(), Toast.LENGTH_SHORT);
                    }
                } else if (cloudErr.getCode() == 9102) {
                    if (!ZTEHomecareSDK.setAccountError(true)) {
                        return answer;
                    }
                }
                ZTEHomecareSDK.getErrorListener().onError(call.request().url().toString(), cloudErr.getCode(), "");
            }
        }

        return answer;
    }

    @Override
    public void onAsync(CloudRpcCallback callback) {
        this.call.enqueue(callback);
    }

}
