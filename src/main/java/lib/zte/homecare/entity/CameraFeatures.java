package lib.zte.homecare.entity;

import java.io.Serializable;

/**
 * Features of a camera model: its Wi-Fi setup methods, wired setup flag, RTSP commands and privacy
 * switches.
 */
public class CameraFeatures implements Serializable {
    public String[] wificonfig;
    public int ethconfig;
    public RtspCapability rtspcapability;
    /** 1 when the model has a lens cover (shade) switch. */
    public int shade;
    /** 1 when the model has a sleep (anylock) switch. */
    public int anylock;

    public CameraFeatures() {
    }

    public String[] getWificonfig() {
        return wificonfig;
    }

    public int getEthconfig() {
        return ethconfig;
    }

    public RtspCapability getRtspcapability() {
        return rtspcapability;
    }
}
