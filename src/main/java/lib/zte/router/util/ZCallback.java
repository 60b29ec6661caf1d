/*
 * Receives network results as a Handler.Callback and passes them to the subclass's
 * handleMessage(ZNetResult) after two shared side effects. For MQTT results it updates the online
 * flag of the current device, and failed results are copied to the static errorHandler.
 * errorHandler is one process-wide slot set and cleared through the static methods, so every
 * callback reports to the same handler.
 */
package lib.zte.router.util;

import android.os.Handler;
import android.os.Message;

import lib.zte.base.utils.LogUtils;
import lib.zte.router.business.CPEDevice;
import lib.zte.router.business.CPEManage;
import lib.zte.router.logic.RouterWorkThread;
import lib.zte.router.logic.SmartAPI;

public abstract class ZCallback implements Handler.Callback {


    public static Handler errorHandler;

    public boolean handleMessage(Message msg) {
        try {
            ZNetResult result = ZUtil.getZNetResultFromMsg(msg);
            if (result != null) {
                if (result.getSendType() == SmartAPI.SEND_TYPE.SEND_MQTT) {
                    CPEDevice cpe = CPEManage.getInstance().getCurrentCPEDeivce();
                    String sessionId = result.getMqttSessionId();
                    // Only results from the current device's own MQTT session change its online
                    // state: OK marks it online, and any other result type marks it offline.
                    if (cpe != null && cpe.getMqttSession() != null
                            && sessionId != null && sessionId.equals(cpe.getMqttSession())) {
                        if (result.resultTpe == ZNetResult.RESULT_TYPE.RESULT_OK) {
                            cpe.setOnline(true);
                        } else {
                            cpe.setOnline(false);
                        }
                    }
                }
                // Forwarded when the result type is not OK or the response carries an error; the
                // copy keeps msg.what and msg.obj, and the subclass still receives the result
                // afterwards.
                if (errorHandler != null && (ZNetResult.RESULT_TYPE.RESULT_OK != result.resultTpe
                        || (result.getZResponse() != null && result.getZResponse().getError() != null))) {
                    errorHandler.sendMessage(errorHandler.obtainMessage(msg.what, msg.obj));
                }
                handleMessage(result);
            } else {
                LogUtils.loge("ZCallback", "Result is NULL!");
            }
        } catch (ZException e) {
            // A ZException from the subclass is turned into a user tip posted to the UI handler,
            // and the message still counts as handled.
            Handler handler = RouterWorkThread.getInstance().getUIHandler();
            if (null != handler) {
                // 在UI线程中显示错误提示
                handler.sendMessage(handler.obtainMessage(239544737, e.getUserTips()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Other exceptions report the message as unhandled; a null result still returns true.
            return false;
        }
        return true;
    }

    /**
     * 设置errorHandler
     *
     * @param errorHandler
     */
    public static void setOnErrorCallbackHandler(Handler errorHandler) {
        ZCallback.errorHandler = errorHandler;
    }

    /**
     * 置空errorHandler
     */
    public static void unSetOnErrorCallbackHandler() {
        ZCallback.errorHandler = null;
    }

    public abstract void handleMessage(ZNetResult result) throws ZException;

}
