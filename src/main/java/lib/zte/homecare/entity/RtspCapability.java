package lib.zte.homecare.entity;

import java.io.Serializable;

/**
 * RTSP play commands a camera model supports.
 */
public class RtspCapability implements Serializable {
    public String options = "";
    public String playcmd = "";

    public String getOptions() {
        return options;
    }

    public String getPlaycmd() {
        return playcmd;
    }
}
