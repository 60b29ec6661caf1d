/*
 * Describes one file entry as four String fields (length, type, image path and video length)
 * behind plain getters and setters; numeric-looking values stay text, so callers parse them, and
 * unset fields stay null.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.tfquery.entity;

public class TFQueryFile {

  private String fileLength;
  private String fileType;
  private String imagePath;
  private String videoLength;

  public String getFileLength() {
    return fileLength;
  }

  public String getFileType() {
    return fileType;
  }

  public String getImagePath() {
    return imagePath;
  }

  public String getVideoLength() {
    return videoLength;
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

  public void setVideoLength(String videoLength) {
    this.videoLength = videoLength;
  }
}
