package com.welvitor.homecare.utils;

import android.text.TextUtils;

import com.dalvaNor.HttpAdapterManger;
import com.welvitor.homecare.entity.DevHost.ScpHost;

import lib.zte.homecare.entity.DevData.Camera.Camera;
import lib.zte.homecare.entity.DevData.Camera.CameraModel;
import lib.zte.homecare.okhttp.ResponseListener;
import lib.zte.homecare.okhttp.ZResponse;
import lib.zte.homecare.znative.ZTELib;

/**
 * Camera helpers: which privacy mode a model offers (shade, the lens cover, or sleep, the
 * anylock switch), switching it, and the key of a camera's encrypted media.
 */
public class CameraUtils {

    public static boolean isShadeMode(Camera camera) {
        CameraModel model = camera == null ? null : camera.getCapAbility();
        return model != null && model.getFeatures().shade == 1;
    }

    public static boolean isSleepMode(Camera camera) {
        CameraModel model = camera == null ? null : camera.getCapAbility();
        return model != null && model.getFeatures().anylock == 1;
    }

    /**
     * Shade-mode cameras get /api/v3/set-shade, the others /api/v3/set-anylock; the reply goes to
     * the listener under that api.
     */
    public static void setCameraSleepOrCover(boolean shadeMode, boolean on, ScpHost host, ResponseListener listener) {
        if (shadeMode) {
            HttpAdapterManger.getCameraRequest().setShade(host, on, new ZResponse("/api/v3/set-shade", 1, listener));
        } else {
            HttpAdapterManger.getCameraRequest().setAnylock(host, on, new ZResponse("/api/v3/set-anylock", 1, listener));
        }
    }

    /**
     * The 16-byte media key of a camera from its id, MAC and session key; null if any is empty.
     */
    public static byte[] getBytesSessionKey(String oid, String mac, String mediaKey) {
        if (TextUtils.isEmpty(oid) || TextUtils.isEmpty(mac) || TextUtils.isEmpty(mediaKey)) {
            return null;
        }
        byte[] out = new byte[16];
        return ZTELib.getInstence().getSectetKey(oid.toUpperCase(), StringUtil.trim(mac).toUpperCase(), mediaKey, out, out.length);
    }
}
