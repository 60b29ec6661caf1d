/*
 * Sets up and runs one URL probe. probe builds a fresh ProbeConfig, creates a parser, has it parse
 * and then fill that config, and returns whether both steps succeeded. The last config stays
 * readable through getConfig even after a failed run.
 */
package app.player.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class ProbeRunner {
    public Context context;
    public UrlParserBase probe = null;
    public ProbeConfig config = null;

    public ProbeRunner(Context context) {
        this.context = context;
    }

    public boolean probe(String cdnChoice, int testMode)
    {
        ProbeConfig c = new ProbeConfig();
        this.config = c;

        c.mode = testMode;
        // Example: testMode 2 gives maxCount 2 and testMode 3 gives 3. timeoutMs 1200 replaces the
        // constructor default of 800.
        c.maxCount = testMode < 3 ? 2 : 3;
        c.timeoutMs = 1200;

        this.probe = this.createProbe(cdnChoice);
        if (probe == null) {
            return false;
        }

        //if there is any problem, then return failure
        if (!probe.parse(cdnChoice, testMode)) {
            return false;
        }

        return probe.fillResult(c);
    }

    /**
     * Constructs a UrlParserDw with the stored context whatever cdnChoice holds.
     */
    public final UrlParserBase createProbe(String cdnChoice) {
        return new UrlParserDw(this.context);
    }

    public ProbeConfig getConfig()
    {
        return this.config;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing ProbeRunner. mode defaults to
     * 2, and retryCount and maxCount to 0, until probe sets them.
     */
    public class ProbeConfig {
        public int mode;
        public int maxCount;
        public int timeoutMs;
        public int retryCount;
        public ArrayList<String> hosts;
        public HashMap<String, String> headers;
        public HashMap<String, String> params;

        public ProbeConfig() {
            this.hosts = new ArrayList<String>();
            this.headers = new HashMap<String, String>();
            this.params = new HashMap<String, String>();
            this.mode = 2;
            this.timeoutMs = 800;
        }

    }
}
