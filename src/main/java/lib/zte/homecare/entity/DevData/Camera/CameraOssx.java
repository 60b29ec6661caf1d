package lib.zte.homecare.entity.DevData.Camera;

/**
 * The get-host-info result of a camera: its configuration and its live state.
 */
public class CameraOssx {
    public Camera config;
    public CameraState state;

    public Camera getConfig() {
        return config;
    }

    public CameraState getState() {
        return state;
    }
}
