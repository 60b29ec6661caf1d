/*
 * Pairs an area code with the callback that gets the string result; both fields are public and can
 * be changed.
 */
package cn.com.talletia.rn.entity;

public class AreaSetMessage {
    public String areaCode;//地区码

    public AreaSetCallback callback;

    /**
     * The first argument is stored as areaCode.
     */
    public AreaSetMessage(String dfVer, AreaSetCallback areaSetCallback) {
        this.areaCode = dfVer;
        this.callback = areaSetCallback;
    }
}
