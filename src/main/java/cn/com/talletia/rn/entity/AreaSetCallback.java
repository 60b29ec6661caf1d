/*
 * Callback that AreaSetMessage carries to receive one string result.
 */
package cn.com.talletia.rn.entity;

public interface AreaSetCallback {
    void onResult(String res);
}
