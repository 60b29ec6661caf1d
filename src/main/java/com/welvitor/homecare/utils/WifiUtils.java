/*
 * Answers network questions from system services: DHCP and Wi-Fi connection info, whether any
 * network or Wi-Fi is up, and the current SSID without quotes. The camera methods read a
 * CameraModel's features to decide which setup paths it offers. Each returns false for a null
 * camera, and false for a missing or empty Wi-Fi config list unless an earlier check has already
 * decided. Every method is static and keeps no state.
 */
package com.welvitor.homecare.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import lib.zte.homecare.entity.DevData.Camera.CameraModel;
import lib.zte.router.util.Connectivity;

public class WifiUtils {

    /**
     * 获取dhcp 的具体配置
     */
    public static DhcpInfo getDhcpInfo(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.getDhcpInfo();
    }

    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself available; with no active
        // network the result is false.
        return ni != null && ni.isAvailable();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (info == null) {
            return false;
        } else {
            boolean isWifi = false;
            NetworkInfo.State currentWifi = info.getState();

            if (currentWifi == null) {
                return false;
            } else {
                // CONNECTING also counts here, so this can be true before the link is up, unlike
                // isConnectToWifi, which requires a connected state.
                if ((currentWifi == NetworkInfo.State.CONNECTED) || (currentWifi == NetworkInfo.State.CONNECTING)) {
                    isWifi = true;
                }
            }
            return isWifi;
        }
    }

    /**
     * 获取wifi的具体配置
     */
    public static WifiInfo getWifiInfo(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.getConnectionInfo();
    }

    public static boolean isWifiEnable(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return mWifiManager.isWifiEnabled();
    }

    public static boolean isConnectToWifi(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static String getCurrentSSID(Context context) {
        // Returns an empty string rather than null when Connectivity reports no Wi-Fi link.
        if (!Connectivity.isConnectedWifi(context)) {
            return "";
        }
        String wifissid = getWifiInfo(context).getSSID();
        wifissid = removeSSIDQuotes(wifissid);
        return wifissid;
    }


    public static boolean isSupportSmartConfig(CameraModel camera) {
        if (camera == null) {
            return false;
        }
        String config = null;
        String[] wiConfig = camera.getFeatures().getWificonfig();
        if (wiConfig == null || wiConfig.length == 0) {
            return false;
        }
        for (int i = 0; i < wiConfig.length; i++) {
            config = wiConfig[i];
            // Each entry is compared exactly and case-sensitively, and the first "smartconfig"
            // ends the scan with true.
            if ("smartconfig".equals(config)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportOrCodeSmartConfig(CameraModel camera) {
        if (camera == null) {
            return false;
        }
        String config = null;
        // A ZlinkV2 camera counts as supported before its features are read.
        if(camera.isZlinkV2()){
            return true;
        }

        String[] wiConfig = camera.getFeatures().getWificonfig();
        if (wiConfig == null || wiConfig.length == 0) {
            return false;
        }
        for (int i = 0; i < wiConfig.length; i++) {
            config = wiConfig[i];
            if ("qr".equals(config)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportEthAssist(CameraModel camera) {
        if(camera == null)
            return false;
        if(camera.isZlinkV2()){
            return true;
        }

        // For type "K549" only the ethconfig value decides, with 1 meaning true, and the Wi-Fi
        // config list is not consulted.
        if (camera.getType().equals("K549")) {
            return  1 == camera.getFeatures().getEthconfig();
        }

        String[] wiConfig = camera.getFeatures().getWificonfig();
        if (wiConfig == null || wiConfig.length == 0) {
            return false;
        }

        for(String config:wiConfig){
            // Either "ethassist" or "ethassit" marks support.
            if("ethassist".equals(config) || "ethassit".equals(config)){
                return true;
            }
        }

        return false;
    }


    public static String removeSSIDQuotes(String ssid) {
        // Removes one pair of surrounding double quotes: Home in quotes becomes Home, and Home
        // without quotes comes back unchanged. When quotes are nested, only the outer pair goes.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
