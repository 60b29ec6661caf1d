package lib.zte.homecare.entity.DevData.Camera;

import java.io.Serializable;

/**
 * Live state of a camera from get-host-info: status (0 offline, 1 online, 2 upgrading), firmware,
 * shade and sleep (anylock) switches and the camera's time-zone offset.
 */
public class CameraState implements Serializable {
    public String oid;
    public int status;
    public String fwversion = "";
    public boolean shade;
    public boolean anylock;
    public int localtz = -1;

    public String getOid() {
        return oid;
    }

    public int getStatus() {
        return status;
    }

    public String getFwversion() {
        return fwversion;
    }

    public boolean isShade() {
        return shade;
    }

    public boolean isAnylock() {
        return anylock;
    }

    public int getLocaltz() {
        return localtz;
    }
}
