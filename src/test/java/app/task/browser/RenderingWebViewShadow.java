package app.task.browser;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web engine for tests (Robolectric's WebView renders nothing): an http(s) page is fetched for
 * real, then the clients hear page start, the title, progress and page finish on the main looper,
 * as a WebView reports them. A page that cannot be fetched reports an error and no progress.
 * A javascript: URL loaded while the page starts keeps its DOMContentLoaded handlers; once the page
 * has arrived, the text each handler logs reaches the chrome client as a console message.
 */
@Implements(WebView.class)
public class RenderingWebViewShadow extends ShadowWebView {
    @RealObject
    WebView view;
    private final List<String> domContentLoadedLogs = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            Matcher js = Pattern.compile("addEventListener\\('DOMContentLoaded',\\s*function\\(\\)\\{console\\.log\\('([^']*)'\\)").matcher(url);
            while (js.find()) domContentLoadedLogs.add(js.group(1));
            return;
        }
        if (!url.startsWith("http")) return;
        domContentLoadedLogs.clear();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String page = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    in.transferTo(b);
                    page = b.toString("UTF-8");
                }
            } catch (Exception e) {
                page = null;
            }
            String html = page;
            main.post(() -> {
                getWebViewClient().onPageStarted(view, url, null);
                if (html == null) {
                    getWebViewClient().onReceivedError(view, -2, "host lookup failed", url);
                    return;
                }
                for (String log : domContentLoadedLogs) {
                    getWebChromeClient().onConsoleMessage(new ConsoleMessage(log, url, 1, ConsoleMessage.MessageLevel.LOG));
                }
                Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(html);
                getWebChromeClient().onReceivedTitle(view, m.find() ? m.group(1) : url);
                getWebChromeClient().onProgressChanged(view, 100);
                getWebViewClient().onPageFinished(view, url);
            });
        }).start();
    }
}
