package app.probe.video;

import app.task.QosSample;

/**
 * A playback progress report: the download speed in MB/s, the playback figures, and as progress
 * the share of the test's samples taken so far.
 */
public class QosData extends QosSample {
    private float speed;
    private int playQos;
    private long playPosition;
    private long bufferLength;
    private int stallCount;

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setPlayQos(int playQos) {
        this.playQos = playQos;
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    public void setBufferLength(long bufferLength) {
        this.bufferLength = bufferLength;
    }

    public void setStallCount(int stallCount) {
        this.stallCount = stallCount;
    }

    public void setPercent(long percent) {
        setProgress(percent);
    }
}
