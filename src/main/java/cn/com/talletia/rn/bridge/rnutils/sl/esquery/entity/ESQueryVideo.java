/*
 * Mutable holder for one video record: the same string fields as the file record plus time and
 * videoPath, and one transient field. Getters return what setters stored, and any field never set
 * is null.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery.entity;

public class ESQueryVideo {
    private String fileLength;

    private String fileType;

    /**
     * Because this field is transient, default Java serialization skips it, as do JSON mappers
     * that skip transient fields by default, such as Gson. A serialized and restored copy comes
     * back with null here.
     */
    private transient String guessAlarmPath;

    private String imagePath;

    private String startTime;

    private String stopTime;

    private String time;

    private String videoLength;

    private String videoPath;

    public String getFileLength() {
        return this.fileLength;
    }

    public String getFileType() {
        return this.fileType;
    }

    public String getGuessAlarmPath() {
        return this.guessAlarmPath;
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

    public String getTime() {
        return this.time;
    }

    public String getVideoLength() {
        return this.videoLength;
    }

    public String getVideoPath() {
        return this.videoPath;
    }

    public void setFileLength(String fileLength) {
        this.fileLength = fileLength;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * The value lives only on this in-memory object; it is lost on any round trip through a
     * serializer that honours transient.
     */
    public void setGuessAlarmPath(String guessAlarmPath) {
        this.guessAlarmPath = guessAlarmPath;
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

    public void setTime(String time) {
        this.time = time;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
