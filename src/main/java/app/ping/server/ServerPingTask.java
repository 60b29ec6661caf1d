/*
 * Picks the fastest server of a group: it resolves each host and times the lookup, pings each
 * resolved IP with three packets, keeps the one with the lowest positive average, and pings that
 * one again with ten packets. Progress goes up to 30 during resolution, up to 80 while pinging,
 * and 100 at the end. The inherited result field is both the value returned and the one
 * onCancelled marks.
 */
package app.ping.server;

import app.network.phone.DnsResolver;
import app.ping.probe.PingHelper;
import app.ping.probe.PingResult;
import app.speedtest.model.ServerConfig;
import app.task.BaseTask;
import app.task.QosSample;
import app.util.Logger;
import app.util.ThreadUtil2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ServerPingTask extends BaseTask<TypeEntry, QosSample, ServerResult> {

    public Context context;

    public ServerPingTask(Context context, TypeEntry config) {
        super(config);
        this.context = context;
    }

    @Override
    public ServerResult doInBackground(TypeEntry task) {
        result = new ServerResult();
        String hosts[] = task.getHosts();
        List<ServerResult> resolved = new ArrayList<>();

        // resolve every host and keep the ones that resolved
        for (int i = 0; i < hosts.length; ++i) {
            // This local shadows the result field, so the field is named through
            // ServerPingTask.this in this method.
            ServerResult result = new ServerResult();
            result.setName(task.getName());
            result.setLatency(task.getLatency());
            result.setHost(hosts[i]);
            result.setGroup(task.getGroup());
            long t1 = ThreadUtil2.now();
            String ip = DnsResolver.resolve(result.getHost(), ServerConfig.uploadEnabled);
            Logger.debug("GameTask", "servername: " + result.getHost() + " ip: " + ip);
            long t2 = ThreadUtil2.now();
            // The config latency set above is replaced by the lookup time, which is 0 if the clock
            // did not move forward.
            int relativeTime = (int) ((t2 > t1) ? (t2 - t1) : 0);

            result.setIp(ip);
            result.setLatency(relativeTime);

            // Only hosts that resolved go on to be pinged; an address literal needs no lookup time.
            if (!ip.isEmpty()) {
                resolved.add(result);
            }
            // The first host becomes the answer up front, so the failure and cancel paths still
            // report a server even if that host did not resolve.
            if (i == 0) {
                ServerPingTask.this.result = result;
            }
            // With four hosts the steps are 7, 15, 22 and 30, because the cast truncates.
            publishProgress((int) (((double) (i + 1) / (double) hosts.length) * 30));
        }

        if (resolved.isEmpty()) {
            ServerPingTask.this.result.setStatus(-9001);
            ServerPingTask.this.result.setCode(999);
            return ServerPingTask.this.result;
        }

        if (cancelled) {
            return ServerPingTask.this.result;
        }
        // ping every resolved server and pick the one with the lowest average
        float minLatency = 9999;
        int minIndex = -1;
        int index = 0;
        for (ServerResult r : resolved) {
            // With ICMP off, PingTask takes the shell ping path; ping6 is used when
            // ServerConfig.uploadEnabled is set, and the TCP fallback is off.
            PingResult pingResult = PingHelper.ping(context, r.getIp(), 3, 140, ServerConfig.uploadEnabled, false, false, 0);
            r.setResult(pingResult);
            index += 1;
            publishProgress((int) (((double) index / (double) resolved.size()) * 80));
            // minIndex is raised on each new minimum, so it only serves as a flag that some server
            // had a positive average, not as that server's position.
            if ((pingResult != null) && (pingResult.getAvg() > 0) && (pingResult.getAvg() < minLatency)) {
                minLatency = pingResult.getAvg();
                minIndex++;
                result = r;
            }
        }

        if (minIndex != -1) {
            if (cancelled) {
                return ServerPingTask.this.result;
            }
            // measure the chosen server again with more packets
            PingResult pingResult = PingHelper.ping(context, ServerPingTask.this.result.getIp(), 10, 140, ServerConfig.uploadEnabled, false, false, 0);
            publishProgress(100);
            if (pingResult != null) {
                if (cancelled) {
                    return ServerPingTask.this.result;
                }
                ServerPingTask.this.result.setResult(pingResult);
            } else {
                ServerPingTask.this.result.setStatus(-9009);
                ServerPingTask.this.result.setCode(999);
            }
        } else {
            // When no server gave a positive average, the entry chosen so far is returned with
            // status -9009 and code 999.
            ServerPingTask.this.result.setStatus(-9009);
            ServerPingTask.this.result.setCode(999);
        }
        return ServerPingTask.this.result;
    }

    @Override
    public void onCancelled(int result) {
        if (ServerPingTask.this.result != null) {
            // The status takes the inherited cancelCode, and the code passed in becomes the result
            // code.
            ServerPingTask.this.result.setStatus(cancelCode);
            ServerPingTask.this.result.setCode(result);
        }
    }

    public final void publishProgress(int progress) {
        QosSample sample = new QosSample();
        sample.setProgress(progress);
        this.publishProgress(sample);
    }
}
