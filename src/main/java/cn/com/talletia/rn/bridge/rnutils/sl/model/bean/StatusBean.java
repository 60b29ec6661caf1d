/*
 * Result holder filled by the callback of RequestESStatusTask. statusIsNormal stays false unless a
 * reply parses and reports the normal status.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.model.bean;

public class StatusBean {

    /**
     * ES状态是否正常
     */
    private boolean statusIsNormal;

    /** -------getter-------- */
    public boolean isStatusIsNormal() {
        return statusIsNormal;
    }

    /** -------setter-------- */
    public void setStatusIsNormal(boolean statusIsNormal) {
        this.statusIsNormal = statusIsNormal;
    }
}
