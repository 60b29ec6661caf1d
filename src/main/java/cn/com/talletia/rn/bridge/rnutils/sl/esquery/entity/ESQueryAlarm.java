package cn.com.talletia.rn.bridge.rnutils.sl.esquery.entity;

/**
 * One alarm of a day's recordings: its type and its start and stop times, as strings like ESQueryFile.
 */
public class ESQueryAlarm {
    private String alarmType;

    private String startTime;

    private String stopTime;

    public String getAlarmType() {
        return this.alarmType;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public String getStopTime() {
        return this.stopTime;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStopTime(String stopTime) {
        this.stopTime = stopTime;
    }
}
