/*
 * Holds the measurements of one browser test and renders them as text. BrowserTask fills the
 * socket-stage fields (IP, DNS, connect, first-packet, transfer, download size and time) and the
 * browser-stage fields (first-screen and page-open delays, page bytes). status starts at -1, which
 * getErrorMessage and getSpeedLevel treat as success. It is replaced by a negative failure code or
 * by the web view's drop reason. The text getters first defer to BaseResult, which wins whenever
 * the code is non-zero.
 */
package app.task.browser;

import app.task.BaseResult;
import app.task.TaskTypes;
import app.util.DnsUtil;

public
class PageResult
        extends BaseResult
{
    private String pageName      = "";//页面名称
    private String pageUrl       = "";//页面测试网址
    private String ip            = "";//页面DNS解析后的IP
    private long   dnsDelay      = 0; //DNS解析时延
    private long   pageLoadDelay = 0;

    private long connectDelay     = 0;//连接时延
    private long firstPacketDelay = 0;//首包时延
    private long totalDelay       = 0;//真实下载时延
    private int  retryCount       = 0;
    private long downDelay        = 0;//下载时延
    private long downSize         = 0;//真实下载大小

    private long pageOpenDelay   = 0;
    private long firstScreenDelay= 0;
    private long pageDownSize     = 0;
    /**
     * -1 means success. BrowserTask writes -9001 to -9005 for socket-stage failures, or the web
     * view's drop reason.
     */
    private int  status = -1;


    public long getTotalDelay()
    {
        return totalDelay;
    }
    public void setStatus(int status)
    {
        this.status = status;
    }
    public void setConnectTime(long connDelay)
    {
        this.connectDelay = connDelay;
    }
    /**
     * BrowserTask passes the HTTP status code here.
     */
    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }
    public void setDnsDelay(long dnsLookupDelay)
    {
        this.dnsDelay = dnsLookupDelay;
    }

    @Override
    public
    String getCodeText()
    {
        String n = super.getCodeText();
        if(!n.isEmpty()) return n;
        // A valid result shows its first-screen delay, e.g. "1960ms".
        return getFirstScreenDelay() + "ms";
    }

    @Override
    public int getKind()
    {
        return TaskTypes.TYPE_BROWSER;
    }

    public void setReferrer(int redirectCount)
    {

    }

    public void setDownDelay(long transDelay)
    {
        this.downDelay = transDelay;
    }
    public void setTitle(String host)
    {
    }

    @Override
    public
    String getCodeDisplay()
    {
        String n = super.getCodeDisplay();
        if(!n.isEmpty()) return n;

        StringBuilder sb = new StringBuilder();

        // 名称含"."时改为显示截断后的网址
        String host = pageName;
        // A name containing "." is replaced by the URL, cut to its first 20 characters plus "..."
        // when longer. A 30-character URL therefore shows 20 characters and "...".
        if(host.indexOf(".") > -1){
            String url = pageUrl;
            String uri = url;
            if(url.length() > 20){
                uri = uri.substring(0, 20) + "...";
            }
            host = uri;
        }
        sb.append(" 网站名称:").append(host).append('\n');
        sb.append("首屏时延:").append(firstScreenDelay).append("ms").append('\n');
        sb.append("加载完成时间:").append(pageOpenDelay).append("ms").append('\n');
        sb.append("DNS时延:").append(dnsDelay).append("ms").append('\n');
        sb.append("连接时延:").append(connectDelay).append("ms").append('\n');
        sb.append("首包时延:").append(firstPacketDelay).append("ms").append('\n');
        sb.append("信源IP地址:").append(ip).append('\n');
        // Looks up the IP's region through DnsUtil each time the summary is built.
        sb.append("IP地址归属:").append(DnsUtil.lookupIpInfo(ip).region).append("");
        return sb.toString();
    }

    public void setDownSize(long transBytes)
    {
        this.downSize = transBytes;
    }
    public void setIp(String ipString)
    {
        ip = ipString;
    }

    @Override
    public String getErrorMessage()
    {
        String n = "";
        // Three forms: the name with an invalid marker for a non-zero code, the bare name for
        // status -1, and the name with a failure marker for any other status.
        if(getCode() != 0){
            n = pageName + "(无效)";
        }
        else {
            if(getStatus() == -1)
                n = pageName;
            else
                n = pageName + "(失败)" ;
        }
        return  n;

    }
    public void setPageLoadDelay(long webLoadDelay)
    {
        this.pageLoadDelay = webLoadDelay;
    }
    public void setPageName(String webTitle)
    {
        this.pageName = webTitle;
    }
    public void setFirstScreenDelay(long webViewLoadDelay)
    {
        this.firstScreenDelay = webViewLoadDelay;
    }
    public void setPageUrl(String url)
    {
        pageUrl = url;
    }
    /**
     * BrowserTask passes the web view's total received bytes here.
     */
    public void setPageDownSize(long webSpeedBitPerSec)
    {
        this.pageDownSize = webSpeedBitPerSec;
    }
    public void setHint2(String secondHost){ }
    public void setPageOpenDelay(long webTotalDelay)
    {
        this.pageOpenDelay = webTotalDelay;
    }
    public void setNote(String note){ }
    public void setFirstPacketDelay(long headerRecvDelay)
    {
        this.firstPacketDelay = headerRecvDelay;
    }
    /**
     * Holds the download time after the first packet, i.e. the transfer time minus the header
     * delay.
     */
    public void setTotalDelay(long emptyDelay){this.totalDelay = emptyDelay;}
    public void setCacheHit(long whiteScreenDelay){ }
    public long getConnectTime()
    {
        return connectDelay;
    }
    public long getDnsDelay()
    {
        return dnsDelay;
    }
    public long getDownDelay()
    {
        return downDelay;
    }
    public long getDownSize()
    {
        return downSize;
    }
    public int  getStatus()
    {
        return status;
    }
    public int  getRetryCount()
    {
        return retryCount;
    }
    public long getPageLoadDelay()
    {
        return pageLoadDelay;
    }
    public long getFirstScreenDelay()
    {
        return firstScreenDelay;
    }
    public long getPageDownSize()
    {
        return pageDownSize;
    }

    @Override public String toString()
    {
        return "pageName:" + pageName + '\n'
                + "pageURL:" + pageUrl + '\n'
                + "pageIP:" + ip + '\n'
                + "firstScreenDelay:" + firstScreenDelay + '\n'
                + "pageOpenDelay:" + pageOpenDelay + '\n'
                + "dnsLookupDelay:" + dnsDelay + '\n'
                + "connectTimeDelay:" + connectDelay + '\n'
                + "requestDelay:" + firstPacketDelay + '\n'
                + "downDelay:" + downDelay + '\n'
                + "downSize:" + downSize + '\n'
                + "pageDownSize:" + pageDownSize + '\n';
    }
    public String getIp()
    {
        return ip;
    }
    public String getPageName()
    {
        return pageName;
    }
    public long getPageOpenDelay()
    {
        return pageOpenDelay;
    }
    public String getPageUrl()
    {
        return pageUrl;
    }

    public int getSpeedLevel()
    {
        // Any status other than -1 scores 0.
        if(getStatus()!=-1){
            return 0;
        }

        long delay = firstScreenDelay;
        double v = 0;
        // Below 100 ms, v = 5. From 100 to 30000 ms, v = 36000/(delay+6000) - 1. Above 30000 ms v
        // stays 0, giving level 1. For example, 1500 ms gives 36000/7500 - 1 = 3.8, which is level
        // 2.
        if(delay < 100) v = 5;
        else if(delay <= 30000){
            delay += 6000;
            v = 36000 / (double)delay - 1.0;
        }

        // v ≥ 4 means a delay of at most 1200 ms, and v ≥ 3.5 means at most 2000 ms.
        if(v >= 4.0) return 3;
        if(v >= 3.5) return 2;

        return 1;
    }

    public long getFirstPacketDelay()
    {
        return firstPacketDelay;
    }
}
