/*
 * Plain mutable holder for one file record's six string fields, where each getter returns exactly
 * what the matching setter last stored. Every field starts as null, so callers must handle null
 * before parsing a length or time as a number.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery.entity;

public class ESQueryFile {
    /**
     * Lengths and times are kept as strings, so no unit, range or format is checked here; values
     * pass through unchanged.
     */
    private String fileLength;

    private String fileType;

    private String imagePath;

    private String startTime;

    private String stopTime;

    private String videoLength;

    public String getFileLength() {
        return this.fileLength;
    }

    public String getFileType() {
        return this.fileType;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public String getStopTime() {
        return this.stopTime;
    }

    public String getVideoLength() {
        return this.videoLength;
    }

    public void setFileLength(String fileLength) {
        this.fileLength = fileLength;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStopTime(String stopTime) {
        this.stopTime = stopTime;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }
}
