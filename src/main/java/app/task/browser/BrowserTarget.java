/*
 * Describes one page to test: name, URL, host, user agent and the PageLoadWebView that will load
 * it, on top of TaskResult's message and selected flag. BrowserTask reads the URL, name, host,
 * message and web view from it.
 */
package app.task.browser;

import app.task.TaskResult;

public
class BrowserTarget
        extends TaskResult
{
    private String         url;
    private String         userAgent;
    private String         name;
    private String         host;

    private PageLoadWebView webView;

    public
    BrowserTarget()
    {
        // Every string starts as "", so equals and BrowserTask's name and URL calls work before
        // any setter runs.
        url       = "";
        userAgent = "";
        name      = "";
        host      = "";
    }

    public void setWebView(PageLoadWebView webView)
    {
        this.webView = webView;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }

    public
    void setUrl(String value)
    {
        url = value;
    }

    public
    String getUrl()
    {
        return url;
    }

    public
    void setUserAgent(String webUserAgent)
    {
        userAgent = webUserAgent;
    }

    public
    PageLoadWebView getWebView()
    {
        return webView;
    }

    @Override
    public
    boolean equals(Object obj)
    {
        // Two targets are equal when both name and URL match, so the same URL under two names
        // counts as two targets.
        if(obj instanceof BrowserTarget){
            BrowserTarget url1 = (BrowserTarget)obj;
            return name.equals(url1.getName()) && url.equals(url1.getUrl());
        }
        return super.equals(obj);
    }

    public
    String getName()
    {
        return name;
    }

    public
    void setName(String name)
    {
        this.name = name;
    }
    
    @Override 
    public
    String toString()
    {
        return "URL: " + url + '\n' + "USER-AGENT: " + userAgent;
    }

}
