/*
 * Measures how a web page loads inside a WebView. startTest resets the timing state, posts loadUrl
 * to the main looper, then polls on the calling thread until a callback or a 20 s timeout marks
 * the load done. The client callbacks write the title time, per-resource times, a console-marked
 * time and the end time into fields that the polling thread reads. calculateDelays then derives
 * the open delay, the first-screen delay and the received bytes, which the getters expose once
 * startTest returns. stopTest can end a running test early with its own drop reason.
 */
package app.task.browser;

import app.util.Logger;
import app.util.StringUtils;
import app.util.ThreadUtil2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caict.speed.api.Jni;

import java.util.ArrayList;

@SuppressLint("SetJavaScriptEnabled")
public class PageLoadWebView extends WebView {
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private long pageStartTime = 0;
    private boolean pageStarted = false;//是否已开始加载
    private long consoleMessageTime=0;

    private long pageEndTime = 0;
    private long whiteScreenDelay = 0;
    private long domContentLoadedDelay = 0;
    private long firstScreenDelay = 0;
    private long pageOpenDelay = 0;
    /**
     * -1 means no drop, -1001 marks an early stop through stopTest, and -9008 marks the 20 s
     * timeout in startTest.
     */
    private int dropReason = -1;
    private boolean pageLoadDone = false;
    /**
     * Static, so a single listener is shared by every instance of this view.
     */
    private static ProgressListener listener;
    private String url;

    private boolean running = false;
    private int resourceCount = 0;
    /**
     * Taken from the device-wide received byte counter at reset, so the difference computed at the
     * end counts all traffic on the device during the test, not only this view's.
     */
    private long baselineRxBytes = 0;
    private long totalRecvBytes = 0;
    /**
     * Grows together with resourceCount in onLoadResource, so index i holds the arrival time,
     * relative to pageStartTime, of resource i+1.
     */
    private ArrayList<Long> resourceTimes = new ArrayList<>();

    public PageLoadWebView(Context context) {
        super(context);
        initWebView();
    }

    public void stopTest() {
        Logger.log("DataTestWebView", "stopTest");
        // Acts only while a test is running. The 1200 ms sleep gives the polling loop in
        // startTest, which checks every 100 ms, time to see pageLoadDone and finish its own
        // cleanup.
        if (running) {
            if (!pageLoadDone) {
                dropReason = -1001;
            }
            pageLoadDone = true;
            ThreadUtil2.sleep(1200);
        }
    }

    /**
     * Blocks its caller for the whole load, up to about 21 s, so it cannot run on the main thread:
     * the posted loadUrl would not run until the loop returned, and every test would end by
     * timeout. Being synchronized keeps overlapping startTest calls from sharing the state.
     */
    synchronized public void startTest(final String url) {
        resetState();
        running = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // pageStartTime is set again here, just before loadUrl, so the measured delays
                // exclude the wait for the main looper to run this task.
                pageStartTime = System.currentTimeMillis();
                PageLoadWebView.this.url = url;
                Logger.log("DataTestWebView", "loadUrl pageStartTime=" + pageStartTime);
                PageLoadWebView.this.loadUrl(url);
            }
        });

        long startTime = ThreadUtil2.currentTimeMillis();
        while (true) {
            if (pageLoadDone) {
                break;
            } else {
                long now = ThreadUtil2.currentTimeMillis();
                // After 20000 ms with no done signal, the load is counted as dropped with reason
                // -9008.
                if (now - startTime > 20000L) {
                    dropReason = -9008;
                    pageLoadDone = true;
                    Logger.log("DataTestWebView", "timeout");
                    break;
                }
                ThreadUtil2.sleep(100);
            }
        }
        // onLoadResource stops timing resources once pageLoadDone is set, so the counts read here
        // no longer grow.
        calculateDelays();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.log("DataTestWebView", "Handler stopLoading");
                PageLoadWebView.this.stopLoading();
            }
        });

        // Gives the posted stopLoading time to run before running is cleared, which also ends
        // stopTest's ability to act.
        ThreadUtil2.sleep(1000);
        running = false;
    }

    private void resetState() {
        pageStartTime = System.currentTimeMillis();
        pageStarted = false;
        consoleMessageTime=0;
        pageEndTime = 0;
        whiteScreenDelay = 0;
        firstScreenDelay = 0;
        domContentLoadedDelay = 0;
        pageOpenDelay = 0;
        dropReason = -1;
        pageLoadDone = false;
        running = false;
        resourceCount = 0;
        baselineRxBytes = TrafficStats.getTotalRxBytes();
        totalRecvBytes = 0;
        resourceTimes.clear();
    }

    private void calculateDelays() {
        // When no callback recorded an end time, as after a timeout or stopTest, the time of this
        // calculation is used instead, so pageOpenDelay then spans the whole wait.
        if (pageEndTime == 0) {
            pageEndTime = System.currentTimeMillis();
        }
        pageOpenDelay = pageEndTime - pageStartTime;
        long rx = TrafficStats.getTotalRxBytes();
        totalRecvBytes = rx - baselineRxBytes;
        int n = resourceCount;
        // Picks the arrival time at the 90% position. With 12 resources, ceil(10.8) is 11 and
        // resourceTimes.get(10) is used; with no resources, ninetyLoadres stays 0.
        int ninetyCount = (int) Math.ceil(n * 0.9);
        long ninetyLoadres = 0;
        if (ninetyCount > 0 && resourceTimes.size() >= ninetyCount) {
            ninetyLoadres = resourceTimes.get(ninetyCount - 1);
        }
        // The console-marked delay is preferred for the first-screen delay, and the 90% resource
        // time is only the fallback. Both are measured from pageStartTime.
        if (domContentLoadedDelay > 0) {
            firstScreenDelay = domContentLoadedDelay;
        } else {
            firstScreenDelay = ninetyLoadres;
        }

        String s = "url:" + url +
                " mPageOpenDelay:" + pageOpenDelay +
                " domContentLoadedDelay:" + domContentLoadedDelay +
                " ninetyLoadresDelay:" + ninetyLoadres +
                " mFirstScreenDelay:" + firstScreenDelay +
                " res_count:" + resourceCount +
                " res_count(90%):" + ninetyCount +
                " dropReason:" + dropReason;
        Logger.log("DataTestWebView", "calc_delays:" + s);
    }

    private void initWebView() {
        setWebViewClient(new PageViewClient());
        setWebChromeClient(new PageChromeClient());

        //清除网页访问留下的缓存
        //由于内核缓存是全局的因此这个方法不仅仅针对webview而是针对整个应用程序.
        clearCache(true);
        //清除当前webview访问的历史记录
        //这个api仅仅清除自己的历史记录
        clearHistory();
        //WebSettings类
        //调用getSetting()方法可以配置WebView
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        /**
         *
         *  WebSettings.LOAD_DEFAULT  //根据cache-control决定是否从网络上取数据。
         *  WebSettings.LOAD_NO_CACHE  //不使用缓存，只从网络获取数据
         *  WebSettings.LOAD_CACHE_ONLY //不使用网络，只读取本地缓存数据。
         *  WebSettings.LOAD_CACHE_ELSE_NETWORK //先读取本地缓存，当本地缓存不可用时才从网络获取数据。
         */
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(false);//禁用DOM存储
        //获取文件路径:
        getContext().getFilesDir().getAbsolutePath();
    }

    //不处理触摸事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch unconsumed, so the view does not react to taps during
        // a measurement.
        return false;
    }

    public long getPageOpenDelay() {
        return pageOpenDelay;
    }

    public String getUserAgent() {
        Logger.log("DataTestWebView", "USER-AGENT:" + this.getSettings().getUserAgentString());
        return this.getSettings().getUserAgentString();
    }

    public long getTotalRecvBytes() {
        return totalRecvBytes;
    }

    public int getDropReason() {
        return dropReason;
    }

    public long getFirstScreenDelay() {
        return firstScreenDelay;
    }

    public long getWhiteScreenDelay() {
        return whiteScreenDelay;
    }

    private class PageViewClient extends WebViewClient {

        private void addJsHandler(WebView view) {
            Logger.log("DataTestWebView", "addJsHandler");
            // Runs on every page start, including repeated starts, loading the string returned by
            // Jni.ff(123) into the view.
            view.loadUrl(Jni.ff(123));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.log("DataTestWebView", "onReceivedSslError " + error.toString());
            // Any certificate error cancels the load instead of proceeding with it.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.log("DataTestWebView", "onReceivedError "+errorCode+" "+description+" "+failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!pageStarted) {
                Logger.log("DataTestWebView", "onPageStarted:" + url);
                pageStarted = true;

            } else {
                Logger.log("DataTestWebView", "onPageStarted again:" + url);
            }
            addJsHandler(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log("DataTestWebView", "shouldOverrideUrlLoading " + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Only the first 50 resources that arrive before the load is done are timed; any later
            // ones are only logged.
            if (!pageLoadDone && resourceCount < 50) {
                resourceCount++;
                long x = System.currentTimeMillis() - pageStartTime;
                resourceTimes.add(x);
                Logger.log("DataTestWebView", "onLoadResource(" + resourceCount + ")(" + x + ")" + url);
            } else {
                Logger.log("DataTestWebView", "onLoadResource " + url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.log("DataTestWebView", "onPageFinished url="+url);
            // A finish counts only after a title has arrived and at least five resources have been
            // timed, so a finish reported for an almost empty page is ignored.
            if (whiteScreenDelay == 0 || resourceCount < 5) {
                Logger.log("DataTestWebView", "ignore it as whiteScreenDelay=" + whiteScreenDelay + " res_count=" + resourceCount);
                return;
            }
            // Keeps any end time already set by onProgressChanged.
            if (pageEndTime == 0) {
                pageEndTime = System.currentTimeMillis();
            }

            pageLoadDone = true;
        }
    }

    private class PageChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            super.onConsoleMessage(consoleMessage);
            String s = consoleMessage.message();
            if (StringUtils.isEmpty(s)) {
                return true;
            }
            Logger.log("onConsole", "" + s);
            // Only the first console message containing the Jni.ff(321) text counts, with a
            // consoleMessageTime of 0 meaning that text has not been seen yet.
            if (s.contains(Jni.ff(321)) && consoleMessageTime==0) {
                consoleMessageTime = System.currentTimeMillis();
                domContentLoadedDelay = consoleMessageTime - pageStartTime;
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            Logger.log("TAG", "onProgressChanged: " + newProgress);
            if (listener != null) {
                listener.onProgress(newProgress);
            }

            // Progress of 95 or more is treated as loaded. This can set pageLoadDone before
            // onPageFinished, whose stricter checks then never apply.
            if (newProgress >= 95 && !pageLoadDone) {
                Logger.log("TAG", "stopTest newProgress: " + newProgress + " consider it web_finished");
                if (pageEndTime == 0) {
                    pageEndTime = System.currentTimeMillis();
                }
                pageLoadDone = true;
            }

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Logger.log("DataTestWebView", "onReceivedTitle:" + title);
            // Only the first title counts, and the nonzero value it leaves also unlocks
            // onPageFinished.
            if (whiteScreenDelay == 0) {
                whiteScreenDelay = System.currentTimeMillis() - pageStartTime;
                Logger.log("DataTestWebView", "whiteScreenDelay:" + whiteScreenDelay);
            }
        }
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Writes the static field, so the listener is replaced for every other instance as well.
     */
    public void setWebViewListener(ProgressListener webViewListener) {
        PageLoadWebView.listener = webViewListener;
    }
}
