/*
 * Measures one web page in two stages. First a TcpConnectionHelper resolves, connects to and
 * fetches the URL over one connection. That fills DNS, connect, first-packet and transfer figures
 * into a PageResult, or stops with a negative status. If the HTTP status is 200 to 399, the
 * target's PageLoadWebView then loads the page and supplies first-screen and page-open delays.
 * Code 999 marks a result the test could not judge, and 108 overrides it when no internet is
 * available at the end. Web view progress reaches the listener through publishProgress.
 */
package app.task.browser;

import app.net.tcp.ConnectionListener;
import app.net.tcp.TcpConnection;
import app.net.tcp.TcpConnectionHelper;
import app.network.phone.NetworkUtils2;
import app.task.BaseTask;
import app.task.QosSample;
import app.util.Logger;
import app.util.ThreadUtil2;

import android.content.Context;
import android.os.SystemClock;

public
class BrowserTask
    extends BaseTask<BrowserTarget, QosSample, PageResult>
    implements PageLoadWebView.ProgressListener, ConnectionListener
{
    public Context context;
    public boolean cancelRequested;

    public BrowserTask(BrowserTarget webDataEntry, Context context)
    {
        super(webDataEntry);

        this.context = context;

        this.cancelRequested = false;

    }

    public PageLoadWebView webView = null;

    @Override
    public
    PageResult doInBackground(BrowserTarget argument)
    {
        PageResult pageResult = new PageResult();

        String pageUrl    = argument.getUrl();
        // A target whose name ends in "IPV6" sets the v6only flag given to the helper.
        boolean v6only    = argument.getName().endsWith("IPV6");

        pageResult.setPageUrl(pageUrl);
        pageResult.setPageName(argument.getName());
        pageResult.setTitle(argument.getHost());
        pageResult.setHint(argument.getMessage());

        int maxParallel = 1;
        // With one parallel connection the wait limit is 10000 ms. It would be 5000 ms with two.
        int addrTimeout = 10000 / maxParallel;
        ConnectionListener connectionListener = this;
        TcpConnectionHelper helper = new TcpConnectionHelper(
                1,
                true,
                v6only,
                "",
                maxParallel,
                connectionListener
        );

        // If the helper cannot prepare the URL, the result carries code 999 and no timings.
        if (!helper.prepare(pageUrl)) {
            pageResult.setCode(999);
            return pageResult;
        }

        // conn0 is taken before connecting so its delays can be read whether connectAll succeeds
        // or fails.
        TcpConnection conn0 = helper.getAvailableConnection();
        boolean ok = helper.connectAll();
        // On failure the first negative delay decides the status, checked in order DNS, connect,
        // then TLS handshake (https only): -9001, -9002, -9005. For example, DNS 35 ms and connect
        // -1 give -9002. If none is negative, code 999 is set instead.
        if (!ok) {
            helper.stopChannels();
            pageResult.setDnsDelay((int)conn0.getDnsDelay());
            pageResult.setIp(conn0.getFirstHost());
            int dnsDelay = (int)pageResult.getDnsDelay();
            if(dnsDelay < 0){
                pageResult.setStatus(-9001);//DNS错误
                return pageResult;
            }
            pageResult.setConnectTime((int)conn0.getConnectDelay());
            int connDelay = (int)pageResult.getConnectTime();
            if (connDelay < 0) {
                pageResult.setStatus(-9002);//连接超时
                return pageResult;
            }
            String url = argument.getUrl();
           if(url.startsWith("https://")){
               if(conn0.getHandshakeDelay() < 0){
                   pageResult.setStatus(-9005);//ssl错误
                   return pageResult;
               }
            }
            Logger.error("Browser", "connect failed. unknown reason, not upload");
            pageResult.setCode(999);
            return pageResult;
        }
        pageResult.setDnsDelay(conn0.getDnsDelay());
        pageResult.setIp(conn0.getFirstHost());
        // A lookup of 2500 ms or more counts as a DNS failure even when connecting worked, e.g.
        // 2600 ms gives -9001.
        if(pageResult.getDnsDelay()>=2500){
            helper.stopChannels();
            pageResult.setStatus(-9001);//DNS错误
            return pageResult;
        }
        pageResult.setConnectTime((int)conn0.getConnectDelay());

        // begin waiting for trans
        long reqStart = ThreadUtil2.now();
        helper.startChannels();
        Logger.debug("Browser", "waiting...");
        // Polls every 10 ms. The loop ends only on cancel(), on cancel(int), or when addrTimeout
        // has elapsed.
        while (!this.cancelled && !this.cancelRequested) {
            if(SystemClock.elapsedRealtime() - reqStart > addrTimeout){
                Logger.debug("Browser", "conn0 timeout");
                break;
            }
            ThreadUtil2.sleep(10L);
        }
        long durSum = ThreadUtil2.now() - reqStart;
        long trans0 = conn0.getTransferDelay();
        // A positive transfer delay shorter than the wait replaces it. For example, a 10000 ms
        // wait with an 1800 ms transfer gives durSum 1800, while a transfer delay of 0 or below
        // keeps 10000.
        if(trans0 > 0 && trans0 < durSum){
            durSum = trans0;
        }
        helper.stopChannels();

        pageResult.setFirstPacketDelay(conn0.getHeaderDelay());//首包时延
        // Example: durSum 1800 and header delay 300 give totalDelay 1500. Connect 120 plus first
        // packet 300 gives pageLoadDelay 420.
        pageResult.setTotalDelay(durSum - conn0.getHeaderDelay());//真实下载时延
        pageResult.setPageLoadDelay(pageResult.getConnectTime()+pageResult.getFirstPacketDelay());
        pageResult.setDownSize(helper.getTotalTransBytes());//真实下载大小
        pageResult.setDownDelay(durSum);//下载时延
        pageResult.setNote(conn0.getRedirectUrl());
        pageResult.setHint2(conn0.getSecondHost());
        // The HTTP status code is kept in PageResult's retryCount field.
        pageResult.setRetryCount(conn0.getStatusCode());
        pageResult.setReferrer(conn0.getRedirectCount());
        // A status of 0 or below means no response (-9003). Anything outside 200 to 399 is a
        // request error (-9004), so 3xx redirects go on to the browser stage.
        if(conn0.getStatusCode() <= 0){
            pageResult.setStatus(-9003);//未响应
            return pageResult;
        }else if(conn0.getStatusCode()<200 || conn0.getStatusCode()>=400){
            pageResult.setStatus(-9004);//请求错误
            return pageResult;
        }

        // 进行浏览器测试
        Logger.debug("Browser", "getWebView "+pageUrl);
        webView = argument.getWebView();
        // The web view's delays and drop reason are read right after startTest returns.
        webView.setWebViewListener(this);
        webView.startTest(pageUrl);
        // Drop reason -1001 makes the result code 999. Any other value becomes the status, with
        // code 0.
        if ( webView.getDropReason() == -1001) {
            pageResult.setCode(999);
        } else{

            pageResult.setFirstScreenDelay(webView.getFirstScreenDelay());
            pageResult.setPageOpenDelay(webView.getPageOpenDelay());
            // Both browser delays are floored at the socket-stage sum. For example, DNS 40 + load
            // 420 + transfer 1500 = 1960, so a first-screen delay of 1200 is raised to 1960.
            long tmp = pageResult.getDnsDelay()+pageResult.getPageLoadDelay()+pageResult.getTotalDelay();
            if(pageResult.getFirstScreenDelay()<tmp){
                pageResult.setFirstScreenDelay(tmp);
                Logger.debug("Browser", "reset FirstScreenDelay:" + pageResult.getFirstScreenDelay());
            }
            if(pageResult.getPageOpenDelay()<tmp){
                pageResult.setPageOpenDelay(tmp);
                Logger.debug("Browser", "reset PageOpenDelay:" + pageResult.getPageOpenDelay());
            }
            pageResult.setPageDownSize(webView.getTotalRecvBytes());
            pageResult.setCacheHit(webView.getWhiteScreenDelay());
            pageResult.setStatus(webView.getDropReason());
            pageResult.setCode(0);
        }
        // Checked last, so a lost connection replaces any earlier code, 0 or 999 included, with
        // 108.
        if (!NetworkUtils2.isInternetAvailable(context)) {
            pageResult.setCode(108);
        }
        Logger.debug("Browser", pageResult.toString());
        return pageResult;
    }

    @Override public
    void onProgress(int code)
    {
        // Called by the web view. Wraps the value in a QosSample and posts it to the listener on
        // the main thread.
        QosSample value = new QosSample();
        value.setProgress(code);
        this.publishProgress(value);
    }

    @Override
    public
    void cancel()
    {
        // Only ends the wait loop. Unlike cancel(int), it neither stops the web view nor sets a
        // code.
        this.cancelRequested = true;
    }

    @Override public void onCancelled(int code)
    {
        // The WebView is only stopped once the test has reached the browser stage, and the code
        // recorded only once doInBackground has returned its result.
        if(webView != null) {
            webView.stopTest();
            if (result != null) result.setCode(code);
        }
    }


}
