/*
 * Callback that reports an update result for one appid as two flags.
 */
package cn.com.talletia.router.appupdate;

/**
 *
 * remark:RN升级回调
 */
public interface RnUpdateInfoListener {

    void onResult(String appid, boolean hasCheckNewVer , boolean hasAlreadyNewVer);

}
