/*
 * Describes one video entry as six String fields with plain getters and setters: the four
 * TFQueryFile fields plus time and videoPath, although the two types share no supertype here.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.tfquery.entity;

public class TFQueryVideo {

  private String fileLength;
  private String fileType;
  private String imagePath;
  /**
   * time is free text; nothing here parses it or checks its format.
   */
  private String time;
  private String videoLength;
  private String videoPath;

  public String getFileLength() {
    return fileLength;
  }

  public String getFileType() {
    return fileType;
  }

  public String getImagePath() {
    return imagePath;
  }

  public String getTime() {
    return time;
  }

  public String getVideoLength() {
    return videoLength;
  }

  public String getVideoPath() {
    return videoPath;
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
