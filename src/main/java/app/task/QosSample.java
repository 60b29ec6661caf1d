package app.task;

import java.io.Serializable;

/**
 * One progress report of a task: a percentage of the work done. Subclasses add the measured
 * values (a speed sample, a ping output line, video playback figures).
 */
public class QosSample implements Serializable {
    private long progress = 0;

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
