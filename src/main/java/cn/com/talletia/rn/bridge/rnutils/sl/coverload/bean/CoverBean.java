/*
 * Holds one video's cover image path, its video path and video type, plus a visibility flag, as
 * plain fields with getters and setters and no checks.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean;

public class CoverBean
{
  private String coverPath;

  /**
   * Read through isVisible() and written through setVisible(); the field keeps the "is" prefix.
   */
  private boolean isVisible;

  private String videoPath;

  private String videoType;

  public String getCoverPath()
  {
    return coverPath;
  }

  public String getVideoPath()
  {
    return videoPath;
  }

  public String getVideoType()
  {
    return videoType;
  }

  public boolean isVisible()
  {
    return isVisible;
  }

  public void setCoverPath(String coverPath)
  {
    this.coverPath = coverPath;
  }

  public void setVideoPath(String videoPath)
  {
    this.videoPath = videoPath;
  }

  public void setVideoType(String videoType)
  {
    this.videoType = videoType;
  }

  public void setVisible(boolean visible)
  {
    isVisible = visible;
  }
}
