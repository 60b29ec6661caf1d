/*
 * Measures one destination on a background thread: it resolves the host, runs the system ping
 * through a shell, and parses each output line into shared stats and RTT samples. It then times
 * three HTTP connects and trims the RTT average. startPing resets the results and launches the
 * thread, and can wait for it to finish. stopPing raises the volatile stopped flag and waits
 * briefly for the thread to mark itself STOPED.
 */
package app.ping;

import app.util.HostChecker;
import app.util.Logger;
import app.util.ThreadUtil2;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pinger {
    /**
     * Read across threads: startPing needs stopped true and state STOPED before it starts a run,
     * and PingThread sets both back when it ends.
     */
    public volatile PingState state = PingState.STOPED;
    public volatile boolean stopped = true;
    /**
     * Set once the ping statistics header is seen; from then on lines are read as summary lines
     * rather than replies.
     */
    public boolean statsReceived = false;
    public PingParams params = new PingParams();
    public PingStats stats = new PingStats();
    /**
     * Reply times in ms taken from each time= field before the summary; computeAverageRtt trims
     * and averages them.
     */
    public List<Float> rttSamples = new ArrayList();

    public static class PingStats {
        public int transmitted = 0;
        public int received = 0;
        public int packetLoss = 0;
        public long totalTime = 0;
        public int packetSize = 0;
        public int tcpHandshakeDelay = 0;
        public float rttMin = 0.0f;
        public float rttAvg = 0.0f;
        public float rttMax = 0.0f;
        public float rttMdev = 0.0f;
    }

    public enum PingState {
        RUNNING,
        STOPED
    }

    /**
     * These defaults last only until startPing overwrites them. Neither startPing nor reset
     * touches headers, so headers given once stay for later runs.
     */
    public class PingParams {
        public HashMap<String, String> headers;
        public String dest;
        public int port;
        public int count;
        public int packetSize;
        public int timeout;

        public PingParams() {
            this.packetSize = 512;
            this.count = 1;
            this.timeout = 3;
            this.dest = "";
            this.port = -1;
            this.headers = new HashMap<>();
        }
    }

    /**
     * The steps run in a fixed order. The destination is resolved before the ping command is
     * built. The trimmed average runs last, so it replaces the summary's average when enough
     * samples exist.
     */
    public class PingThread extends Thread {
        public PingThread() {
        }

        @Override
        public void run() {
            Logger.info("PingUtil", "Ping(" + Pinger.this.params.dest + ") thread start...");
            Pinger.this.resolveHost();
            Pinger.this.runPing(Pinger.this.params);
            Pinger.this.computeAverageRtt();
            Logger.info("PingUtil", "Ping(" + Pinger.this.params.dest + ") thread stop");
            Logger.info("PingUtil", "dest:" + Pinger.this.params.dest + " transmitted:" + Pinger.this.stats.transmitted + " received:" + Pinger.this.stats.received + " total_time:" + Pinger.this.stats.totalTime + " pkg_size:" + Pinger.this.stats.packetSize + " rtt_min:" + Pinger.this.stats.rttMin + " rtt_max:" + Pinger.this.stats.rttMax + " rtt_avg:" + Pinger.this.stats.rttAvg + " rtt_mdev:" + Pinger.this.stats.rttMdev);
            Pinger.this.stopped = true;
            Pinger.this.state = PingState.STOPED;
        }
    }

    public PingStats getStats() {
        return this.stats;
    }

    /**
     * Refuses a new run while one is active or when dest is null or empty. Otherwise it clears old
     * results, records the parameters and starts PingThread. With sync true the caller blocks
     * until the thread ends.
     */
    public void startPing(int packetSize, int count, int timeout, String dest, int port, boolean sync) {
        if (!this.stopped || this.state != PingState.STOPED) {
            Logger.info("PingUtil", "Ping already start");
        } else if (dest == null || dest.isEmpty()) {
            Logger.info("PingUtil", "destination is null or empty.");
        } else {
            Logger.info("PingUtil", "Ping start.");
            Logger.info("PingUtil", "package_sizse:" + packetSize + " count:" + count + " timeout:" + timeout + " dest:" + dest + " sync:" + sync);
            reset();
            this.stopped = false;
            this.state = PingState.RUNNING;
            this.params.packetSize = packetSize;
            this.params.count = count;
            this.params.timeout = timeout;
            this.params.dest = dest;
            this.params.port = port;
            PingThread th = new PingThread();
            th.start();
            if (sync) {
                try {
                    th.join();
                } catch (Exception e) {
                    Logger.error("PingUtil", e.getMessage());
                }
            }
        }
    }

    /**
     * Headers are stored even if startPing then refuses the run, and they are sent on each timed
     * HTTP connection.
     */
    public void startPingWithHeaders(int packetSize, int count, int timeout, String dest, int port, boolean sync, HashMap<String, String> headers) {
        this.params.headers = headers;
        startPing(packetSize, count, timeout, dest, port, sync);
    }

    public PingState getState() {
        return this.state;
    }

    public final String findMatch(String input, String reg) {
        Matcher m = Pattern.compile(reg).matcher(input);
        if (m.find()) {
            return m.group();
        }
        return "";
    }

    /**
     * Splits input on the regex split and returns part index only if there are at least splitsNum
     * parts; otherwise it gives an empty string. For example, splitField("time=12.3", "=", 2, 1)
     * gives "12.3".
     */
    public final String splitField(String input, String split, int splitsNum, int index) {
        if (!TextUtils.isEmpty(input)) {
            String[] ret = input.split(split);
            if (ret.length >= splitsNum) {
                return ret[index];
            }
        }
        return "";
    }

    /**
     * A reply line such as "64 bytes from host: icmp_seq=1 ttl=57 time=12.3 ms" gives packetSize
     * 64 and a sample of 12.3, because "time=12.3 ms" is cut at the space and then at the equals
     * sign. The header line sets statsReceived first, so it is handled only as a summary line.
     */
    public final void parseLine(String line) {
        if (line.indexOf("ping statistics") != -1) {
            this.statsReceived = true;
        }
        if (!this.statsReceived) {
            String bytesFromText = findMatch(line, "\\d+ bytes from");
            String rttText = splitField(splitField(findMatch(line, "time=\\d+([.]\\d+)? ms"), " ", 1, 0), "=", 2, 1);
            String sizeText = splitField(bytesFromText, " ", 1, 0);
            if (!TextUtils.isEmpty(sizeText)) {
                this.stats.packetSize = Integer.valueOf(sizeText).intValue();
            }
            if (!TextUtils.isEmpty(rttText)) {
                this.rttSamples.add(Float.valueOf(rttText));
            }
        }
        // summary lines follow the "ping statistics" header
        if (this.statsReceived) {
            // A line such as "5 packets transmitted, 4 received, 20% packet loss, time 4005ms"
            // gives transmitted 5, received 4, packetLoss 20 and totalTime 4005. Each field is
            // matched on its own, so a field missing from a line keeps its earlier value.
            String transmittedText = splitField(findMatch(line, "\\d+ packets transmitted"), " ", 1, 0);
            if (!TextUtils.isEmpty(transmittedText)) {
                this.stats.transmitted = Integer.valueOf(transmittedText).intValue();
            }
            String receivedText = splitField(findMatch(line, "\\d+ received"), " ", 1, 0);
            if (!TextUtils.isEmpty(receivedText)) {
                this.stats.received = Integer.valueOf(receivedText).intValue();
            }
            String lossText = splitField(findMatch(line, "\\d+% packet loss"), " ", 1, 0);
            if (!TextUtils.isEmpty(lossText)) {
                int idx = lossText.indexOf("%");
                if (idx != -1) {
                    lossText = lossText.substring(0, idx);
                }
                this.stats.packetLoss = Integer.valueOf(lossText).intValue();
            }
            String totalTimeText = splitField(findMatch(line, "time \\d+ms"), " ", 2, 1);
            if (!TextUtils.isEmpty(totalTimeText)) {
                int idx2 = totalTimeText.indexOf("ms");
                if (idx2 != -1) {
                    this.stats.totalTime = Integer.valueOf(totalTimeText.substring(0, idx2)).intValue();
                }
            }
            // "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" splits on spaces into five parts.
            // Part 1 holds the names and part 3 the values, which are paired by position after
            // splitting on slashes. On other lines both are empty, which gives one empty key that
            // matches no name.
            String rttSummary = findMatch(line, "rtt (\\w+[/]?)+ [=] (.+[/]?)+ ms");
            String keysStr = splitField(rttSummary, " ", 5, 1);
            String valsStr = splitField(rttSummary, " ", 5, 3);
            String[] keys = keysStr.split("[/]");
            String[] values = valsStr.split("[/]");
            if (keys.length == values.length) {
                int i = 0;
                while (i < keys.length) {
                    String key = keys[i];
                    if (key.equals("min")) {
                        this.stats.rttMin = Float.valueOf(values[i]).floatValue();
                    } else if (key.equals("avg")) {
                        this.stats.rttAvg = Float.valueOf(values[i]).floatValue();
                    } else if (key.equals("max")) {
                        this.stats.rttMax = Float.valueOf(values[i]).floatValue();
                    } else if (key.equals("mdev")) {
                        this.stats.rttMdev = Float.valueOf(values[i]).floatValue();
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Feeds each output line of a child shell's ping to parseLine until the output ends or stopped
     * is set, then times HTTP connections unless stopped. Does nothing when dest fails the
     * character check.
     */
    public final void runPing(PingParams pp) {
        String cmd;
        // the destination is passed to a shell, so only plain host characters are allowed
        if (pp.dest == null || !pp.dest.matches("[A-Za-z0-9.:%_\\[\\]-]+")) {
            Logger.info("PingUtil", "invalid destination:" + pp.dest);
            return;
        }
        boolean isIPv6 = HostChecker.isIpv6(pp.dest);
        String ipv4Cmd = "ping";
        if (PingConfig.fastPingEnabled) {
            ipv4Cmd = ipv4Cmd + " -i 0.2";
        }
        if (isIPv6) {
            cmd = "ping6";
        } else {
            cmd = ipv4Cmd;
        }
        // With packetSize 64, count 5, timeout 2 and dest host1 the command is "ping -s 64 -c 5 -W
        // 2 -w 10 host1": -W is the wait per reply in seconds, and -w 10 caps the whole run at ten
        // seconds.
        String command = cmd + String.format(" -s %d -c %d -W %d -w 10 %s\n", new Object[]{Integer.valueOf(pp.packetSize), Integer.valueOf(pp.count), Integer.valueOf(pp.timeout), pp.dest});
        Logger.info("PingUtil", "command:" + command);
        Process process = null;
        try {
            process = new ProcessBuilder(new String[]{"sh"}).redirectErrorStream(true).start();
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.writeBytes(command);
            os.flush();
            // exit makes the shell end after ping, so readLine returns null and the loop ends on
            // its own.
            os.writeBytes("exit\n");
            os.flush();
            while (!this.stopped) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                parseLine(line);
            }
        } catch (Exception e) {
            Logger.error("PingUtil", e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        // measure the TCP connect time as the average of three connections
        if (!this.stopped) {
            long end = 0;
            try {
                for (int i = 0; i < 3; i++) {
                    String ip = pp.dest;
                    if (HostChecker.isIpv6(ip)) {
                        ip = "[" + ip + "]";
                    }
                    // IPv6 literals need brackets in a URL. A port of -1 is left out, so the HTTP
                    // default port is used.
                    String url_str = "http://" + ip;
                    if (this.params.port > -1) {
                        url_str = url_str + ":" + this.params.port;
                    }
                    URL url = new URL(url_str);
                    // The timed span runs from openConnection through connect and includes header
                    // and timeout setup; the 50 ms pause is outside it.
                    long now = System.currentTimeMillis();
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    for (String header : pp.headers.keySet()) {
                        conn.setRequestProperty(header, pp.headers.get(header));
                    }
                    conn.setConnectTimeout(pp.timeout * 1000);
                    conn.setReadTimeout(pp.timeout * 1000);
                    conn.setInstanceFollowRedirects(false);
                    conn.connect();
                    end += System.currentTimeMillis() - now;
                    conn.disconnect();
                    ThreadUtil2.sleep(50L);
                }
                // For example, connects of 30, 40 and 50 ms give end 120 and a delay of 40. Any
                // failure aborts the loop, which leaves tcpHandshakeDelay at the 0 set by reset.
                int t = (int) end / 3;
                this.stats.tcpHandshakeDelay = t;
                Logger.info("PingUtil", "setTcp_shake_delay:" + t);
            } catch (Exception e2) {
                Logger.error("PingUtil", e2);
            }
        }
    }

    // average rtt without the highest and the lowest sample
    public final void computeAverageRtt() {
        Logger.info("PingUtil", "CalculateOther()");
        int c = this.rttSamples.size();
        Logger.info("PingUtil", "Ping(" + this.params.dest + ") rtt count:" + c);
        // With two or fewer samples, the average from ping's summary line stays. With samples 10,
        // 20, 30 and 40, the sum of 100 minus max 40 and min 10, divided by 2, gives rttAvg 25.
        if (c <= 2) {
            return;
        }
        float max = 0.0f;
        float min = 0.0f;
        float sum = 0.0f;
        for (int i = 0; i < c; i++) {
            float val = this.rttSamples.get(i).floatValue();
            sum += val;
            if (i == 0) {
                max = val;
                min = val;
            } else {
                if (val > max) {
                    max = val;
                }
                if (val < min) {
                    min = val;
                }
            }
        }
        this.stats.rttAvg = (sum - max) - min;
        this.stats.rttAvg /= c - 2;
    }

    /**
     * Sets stopped and polls every 10 ms, for up to 500 ms, for the thread to reach STOPED. It
     * then computes the trimmed average from the samples collected so far, whether or not the
     * thread has finished.
     */
    public void stopPing() {
        String msg;
        if (!this.stopped) {
            Logger.info("PingUtil", "Wait ping thread stop");
            this.stopped = true;
            long now = System.currentTimeMillis();
            while (this.state != PingState.STOPED) {
                if (System.currentTimeMillis() - now >= 500) {
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    Logger.error("PingUtil", e.getMessage());
                    break;
                }
            }
            computeAverageRtt();
            msg = "Ping thread stoped";
        } else {
            msg = "Ping already stop";
        }
        Logger.info("PingUtil", msg);
    }

    /**
     * Clears results between runs. startPing sets stopped back to false right after calling this,
     * and headers are left as they are.
     */
    public final void reset() {
        this.stopped = true;
        this.statsReceived = false;
        this.stats = new PingStats();
        this.rttSamples.clear();
    }

    public final void resolveHost() {
        try {
            URL url = new URL(this.params.dest);
            this.params.dest = url.getHost();
            Logger.info("PingUtil", "Find host from url. dest:" + this.params.dest);
        } catch (Exception e) {
            // not a URL, keep the destination as given
        }
        this.params.dest = HostChecker.resolve(this.params.dest);
    }
}
