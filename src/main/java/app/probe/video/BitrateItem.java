package app.probe.video;

import app.task.TaskResult;

/**
 * A video of the playback test: its name, the URL it plays from, and the quality, height and bit
 * rate it is listed with. Each is played for getDuration() milliseconds.
 */
public class BitrateItem extends TaskResult {
    public static final int DEFAULT_DURATION_MS = 10000;

    private int id = 0;
    private String name = "";
    private String url = "";
    private int quality = 0;
    private int height = 0;
    private int bitrate = 0;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setValue(String url) {
        this.url = url;
    }

    public int getIndex() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getVideoHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getDuration() {
        return DEFAULT_DURATION_MS;
    }
}
