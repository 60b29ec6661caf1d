/*
 * Holds the outcome of one DNS lookup and renders it as text. Code starts at -1 and becomes 0 only
 * on success. The text methods branch on that: success shows the delay, CNAME and IP, and any
 * other code shows a message from DurationFormatter.codeToText.
 */
package app.net.dns;

import app.speedtest.model.DurationFormatter;
import app.task.BaseResult;
import app.task.TaskTypes;

public class DnsResult extends BaseResult {
  private String name;
  private long delay = 0;
  private String host = "";
  private String cname = "";
  private String answers = "";
  private String raw_answers = "";
  private String ip = "";

  public DnsResult() {
    super.setCode(-1);// 置默认错误码
  }

  public void setDelay(long delay) {
    this.delay = delay;
  }

  // 错误码对应错误信息
  @Override
  public String getCodeText() {
    String message;

    // Success gives the delay alone, e.g. a 35 ms lookup reads "35ms".
    if (getCode() != 0) {
      message = DurationFormatter.codeToText(getCode());
    } else {
      message = getDelay() + "ms";
    }
    return message;
  }

  public void setHost(String host) {
    this.host = host;
  }

  // 错误码对应的详细信息
  @Override
  public String getCodeDisplay() {
    StringBuilder result=new StringBuilder();
    String message;

    // An error produces a single host line followed by the codeToText message. Success builds up
    // to four lines and appends an empty message.
    if (getCode() != 0) {
      result.append(" 解析:" + host + "\n");
      message = DurationFormatter.codeToText(getCode());

    } else {
      result.append(" 域名：" + host + "\n");
      if (delay >= 0) {
        result.append("DNS解析时延：" + delay + "ms" + "\n");
      }
      result.append("CNAME：" + cname + "\n");
      result.append("IP地址：" + ip + "");
      message = "";
    }
    return result.toString() + message;
  }

  public void setAnswers(String answers) {
    this.answers = answers;
  }

  @Override
  public String getErrorMessage() {
    // Falls back to the host when the base class gives an empty message, so a failed lookup is
    // still identified by its domain.
    String msg =super.getErrorMessage ();
    if (!msg.isEmpty())
      return msg;
    else return getHost();
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public void setCname(String cname) {
    this.cname = cname;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setRawAnswers(String raw_answers) {
    this.raw_answers = raw_answers;
  }

  @Override
  public int getKind() {
    return TaskTypes.TYPE_DNS;
  }

  /** 域名 */
  public String getHost() {
    return host;
  }

  /**解析时延 */
  public long getDelay() {
    return delay;
  }

  /**解析结果 */
  public String getAnswers() {
    return answers;
  }

  /** IP地址 */
  public String getIp() {
    return ip;
  }

  /** CNAME */
  public String getCname() {
    return cname;
  }

  public String getName() {
    return name;
  }

  /**原始数据 */
  public String getRawAnswers() {
    String result=raw_answers.toString ();

    // Drops the separator left after the last record, e.g. "r1||r2||" becomes "r1||r2". A string
    // without that ending is returned unchanged.
    if (result.endsWith("||") )
      result=result.substring(0, result.length () - 2);

    return result;
  }

  @Override
  public String toString() {
    // Gives the same multi-line text as getCodeDisplay.
    return getCodeDisplay();
  }
}
