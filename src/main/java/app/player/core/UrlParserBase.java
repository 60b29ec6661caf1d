/*
 * Holds the common state for URL parsers. parse clears the collected URLs, headers and extras and
 * then hands the work to the subclass's doParse, and fillResult copies whatever was gathered into
 * a ProbeRunner.ProbeConfig.
 */
package app.player.core;

import java.util.ArrayList;
import java.util.HashMap;

class UrlParserBase {
    {
        PlaybackConfig.getInstance();
    }

    protected ArrayList<String> urls = new ArrayList<>();
    protected HashMap<String,String> headers = new HashMap<>();
    protected HashMap<String,String> extras = new HashMap<>();
    private String sourceUrl = "";

    boolean fillResult(ProbeRunner.ProbeConfig outInfo) {
        // retryCount is set to the URL count, so a parse that found no URLs yields 0; the other
        // collections are appended to the target, not replacing what it holds.
        outInfo.retryCount = urls.size();
        outInfo.hosts.addAll(urls);
        outInfo.headers.putAll(headers);
        outInfo.params.putAll(extras);
        return true;
    }
    boolean parse(String url, int source) {
        urls.clear();
        headers.clear();
        extras.clear();
        sourceUrl = url;

        return doParse(url, source);
    }

    /**
     * Subclasses must override this; the base version throws a NullPointerException through throw
     * null.
     */
    protected boolean doParse(String url, int source) { throw null; }
}
