/*
 * Pairs a device id with the path of its live cover image, as plain fields with no checks.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean;

public class LiveCoverBean
{
  private String coverPath;

  private String devId;

  public String getCoverPath()
  {
    return coverPath;
  }

  public String getDevId()
  {
    return devId;
  }

  public void setCoverPath(String coverPath)
  {
    this.coverPath = coverPath;
  }

  public void setDevId(String devId)
  {
    this.devId = devId;
  }
}
