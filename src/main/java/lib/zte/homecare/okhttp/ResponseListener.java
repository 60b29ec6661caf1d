package lib.zte.homecare.okhttp;

/**
 * Description : 回调
 */
public interface ResponseListener {
    /**
     * 成功回调
     *
     * @param api
     * @param data 仅当flavour = ZResponse.TREATED时有效
     */
    void onSuccess(String api, Object data);

    /**
     * 失败回调
     *
     * @param api
     * @param ret
     * @param msg
     */
    void onError(String api, int ret, String msg);
}
