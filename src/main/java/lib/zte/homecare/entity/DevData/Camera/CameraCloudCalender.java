package lib.zte.homecare.entity.DevData.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Days ("yyyy-MM-dd") that hold alarms, messages or recordings of a camera.
 */
public class CameraCloudCalender {
    public List<String> calendar = new ArrayList<>();

    public List<String> getCalendar() {
        return calendar;
    }

    public void setCalendar(List<String> calendar) {
        this.calendar = calendar;
    }
}
