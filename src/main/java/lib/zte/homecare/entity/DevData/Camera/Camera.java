/*
 * Serializable holder of one camera's config fields, its live state and its model capability;
 * state and capability have setters, so they can be filled apart from the config, and CameraUtils
 * reads capAbility to choose shade or sleep mode.
 */
package lib.zte.homecare.entity.DevData.Camera;

import java.io.Serializable;

/**
 * A camera's configuration with its live state and the capability of its model.
 */
public class Camera implements Serializable {
    public String oid;
    public String name;
    public String type;
    public CameraState cameraState;
    /**
     * May be null; CameraUtils then treats the camera as offering neither privacy mode.
     */
    public CameraModel capAbility;

    public String getOid() {
        return oid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public CameraState getCameraState() {
        return cameraState;
    }

    public void setCameraState(CameraState cameraState) {
        this.cameraState = cameraState;
    }

    public CameraModel getCapAbility() {
        return capAbility;
    }

    public void setCapAbility(CameraModel capAbility) {
        this.capAbility = capAbility;
    }
}
