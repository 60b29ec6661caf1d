/*
 * Measures latency to one host, first by running the system ping through a shell and parsing its
 * output into a PingResult, then, if no average came out and TCP is enabled, by timing HTTP
 * connects. The shell path runs when ServerConfig.serverChecked is set or icmpEnabled is false.
 * onCancelled, called from outside, sets status and cancelled3, which stops the line loop. At the
 * end a status code is chosen and stored on the result.
 */
package app.ping.probe;

import app.network.phone.NetworkUtils2;
import app.ping.probe.PingResult.PingLine;
import app.speedtest.model.ServerConfig;
import app.task.BaseTask;
import app.util.HostChecker;
import app.util.Logger;
import app.util.ThreadUtil2;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PingTask extends BaseTask<PingConfig, PingLine, PingResult> {

    public boolean icmpEnabled;
    public boolean tcpEnabled;
    public boolean cancelled3 = false;
    public int status = 0;
    public Context context;

    public PingTask(Context context, PingConfig config, boolean icmp, boolean tcp) {
        super(config);
        this.context = context;
        this.icmpEnabled = icmp;
        this.tcpEnabled = tcp;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public PingResult doInBackground(PingConfig task) {
        PingResult result = new PingResult();
        result.setSize(task.getSize());
        result.setAddress(task.getHost());
        // An IP equal to the literal 自定义 is not copied, so the result keeps an empty resolved IP.
        if (!task.getIp().equals("自定义")) {
            result.setResolvedIp(task.getIp());
        }
        if (cancelled) {
            return result;
        }
        if (ServerConfig.serverChecked || !icmpEnabled) {
            String name = "ping";
            result.setTtl(1);
            if (ServerConfig.serverChecked) {
                // serverChecked adds a 0.2-second interval, but a ping6 run replaces the whole
                // name and so drops it.
                name += (" -i 0.2");
            }
            if (task.getName().equals("ping6")) {
                name = "ping6";
                result.setTtl(3);
            }
            int count = task.getCount();
            // quote the host so the shell treats it as a single argument
            String host = "'" + String.valueOf(task.getHost()).replace("'", "'\\''") + "'";
            // With the defaults and host h this writes ping -s 64 -c 5 -W 2 'h' and a newline to
            // the shell.
            String command = String.format("%s -s %d -c %d -W %d %s\n", name, task.getSize(), count, task.getTimeout(), host);
            Process process = null;
            DataOutputStream stdout = null;
            InputStream stdin = null;
            InputStreamReader reader = null;
            BufferedReader br = null;
            try {

                // Error output is merged into standard output, so ping's error messages are read
                // and parsed like any other line.
                process = new ProcessBuilder("sh").redirectErrorStream(true).start();
                stdout = new DataOutputStream(process.getOutputStream());
                stdin = process.getInputStream();
                reader = new InputStreamReader(stdin);
                br = new BufferedReader(reader);
                stdout.writeBytes(command);
                stdout.flush();
                // Without exit the shell would keep waiting for input, and readLine would not
                // return null after ping ends.
                stdout.writeBytes("exit\n");
                stdout.flush();
                //读取返回的日志
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Cancellation is only checked between lines; the finally block then destroys
                    // the process.
                    if (cancelled3) {
                        break;
                    }
                    PingLine log = new PingLine();
                    log.setText(line);
                    // Lines are published only when a listener is set; PingHelper clears it, so
                    // its runs only collect lines.
                    if (listener != null) {
                        publishProgress(log);
                    }
                    result.addLine(log);
                }
                Logger.debug("PingTask", "\n" + result.getOutput());
            } catch (Exception e) {
                Logger.error("PingTask", e);
            } finally {
                try {
                    if (stdout != null) {
                        stdout.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                }
                if (process != null) {
                    process.destroy();
                }
            }
        }

        // fall back to timing HTTP connects when no ping average was measured
        if (result.getAvg() < 0.1 && tcpEnabled) {
            try {
                int req = 0;
                long countedConnects = 0;
                long timeUsed = 0, lastDuration = 0;
                long timeDiffSum = 0;
                // At most five attempts are made; a failed connect still counts as an attempt and
                // waits 50 ms.
                while (req < 5) {
                    String host = task.getHost();
                    if (HostChecker.isIpv6(host)) {
                        host = "[" + host + "]";
                    }
                    String url = "http://" + host + ":" + task.getPort();
                    URL connectUrl = new URL(url);
                    long t1 = System.currentTimeMillis();
                    HttpURLConnection conn = null;
                    long t2;
                    try {
                        conn = (HttpURLConnection) connectUrl.openConnection();
                        conn.setConnectTimeout(task.getTimeout() * 1000);
                        conn.setReadTimeout(task.getTimeout() * 1000);
                        conn.setInstanceFollowRedirects(false);
                        //连接
                        conn.connect();
                        t2 = System.currentTimeMillis();
                    } catch (IOException e) {
                        Logger.error("PingTask", e);
                        ThreadUtil2.sleep(50);
                        req++;
                        continue;
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    long d = t2 - t1;
                    // Connects that took the whole timeout or longer are not counted, which is how
                    // loss is derived.
                    if (d < task.getTimeout() * 1000) {
                        countedConnects++;
                        timeUsed += d;
                        // lastDuration holds the previous counted duration; 0 means there is none
                        // yet.
                        if (lastDuration != 0) {
                            timeDiffSum += Math.abs(d - lastDuration);
                        }
                        lastDuration = d;
                    }
                    ThreadUtil2.sleep(50);
                    req++;
                }
                int avgTime = 0;
                int loss = 0;
                int jitter = 0;
                // Fewer than two counted connects leave all three values at 0. For connects of 40,
                // 50 and 45 ms out of five tries: avg 135 / 3 = 45, loss (5 - 3) * 100 / 5 = 40,
                // jitter (10 + 5) / 3 = 5, all by integer division.
                if (countedConnects > 1) {
                    avgTime = (int) timeUsed / (int) countedConnects;
                    loss = (5 - (int) countedConnects) * 100 / 5;
                    jitter = (int) timeDiffSum / (int) countedConnects;
                }
                result.setLoss(loss);
                result.setAvg(avgTime);
                result.setJitter(jitter);
            } catch (Exception e) {
                Logger.error("PingTask", e);
            }
        }

        Logger.info("PingTask", "rtt:" + result.getAvg() + " jitter:" + result.getJitter());

        // The checks run in order and each overwrites the last, so cancelled (990) wins over no
        // network (108), which wins over no average (999); otherwise the status set by
        // onCancelled, or 0, stays.
        if (result.getAvg() < 0.01) {
            status = 999;
        }
        if (context != null && !NetworkUtils2.isConnected(context)) {
            status = 108;
        }

        if (cancelled) {
            status = 990;
        }
        result.setCode(status);
        return result;
    }

    @Override
    public void onCancelled(int result) {
        status = result;
        cancelled3 = true;
    }

}
