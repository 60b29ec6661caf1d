/*
 * Represents a camera shared with the user, flagged as shared at construction. Its share status
 * string gates polling and expansion. Only status "1" fetches capability or host info and allows
 * expanding; any other status, null included, marks the menu OK and reports a final update without
 * a request.
 */
package com.welvitor.homecare.entity.DevHost;

import android.text.TextUtils;

import com.dalvaNor.HttpAdapterManger;

import lib.zte.homecare.entity.DevData.Camera.Camera;
import lib.zte.homecare.okhttp.ZResponse;

public final class ShareCameraHost extends CameraHost {

    private Camera camera;
    private String status;

    public ShareCameraHost() {
        setShare(true);
    }

    /**
     * The source must be a ShareCameraHost or the cast throws.
     */
    public void copy(DevHost host) {
        super.copy(host);
        setShareStatus(((ShareCameraHost)host).getShareStatus());
    }

    /**
     * 请求分享摄像机的状态
     *
     * @param n 请求序号
     */
    @Override
    public boolean getDevState(int n) {
        if(super.getDevState(n)){
            if(TextUtils.isEmpty(getUrl())){
                if(DevHost.isIsSCP2User()) return true;
                getDevUrl(n);
            }else{
                if("1".equals(getShareStatus())){
                    camera = (Camera) getResideUserData();
                    // Capability is fetched only when it is missing, with no firmware comparison.
                    if(camera != null && camera.getCapAbility() == null){
                        super.getCapability(n, camera.getType(), camera.getCameraState().getFwversion());
                    }else{
                        request = HttpAdapterManger.getCameraRequest().getCamerHostInfo(this,new ZResponse("/api/v3/get-host-info" + n,1,this));
                    }
                }else {
                    setResideMenuState(ResideMenuState.RESIDE_MENU_STATE_OK);
                    onDataUpdate(true);
                }
            }

            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean canExpand() {
        return "1".equals(getShareStatus());
    }

    @Override
    public String getShareStatus() {
        return status;
    }

    @Override
    public void setShareStatus(String shareStatus) {
        this.status = shareStatus;
    }
}
