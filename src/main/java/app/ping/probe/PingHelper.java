/*
 * Runs one ping measurement synchronously on the calling thread: it fills a PingConfig from the
 * arguments, runs a PingTask with no listener and returns that task's result.
 */
package app.ping.probe;

import app.ping.probe.PingResult.PingLine;
import app.task.BaseTask;

import android.content.Context;

public class PingHelper {

    public static PingResult ping(Context context, String address, int count, int size, boolean ipv6, boolean useIcmp, boolean fallbackTcp, int tcpPort) {
        PingConfig config = new PingConfig();
        config.setHost(address);
        config.setName(ipv6 ? "ping6" : "ping");
        config.setCount(count);
        config.setSize(size);
        // The timeout keeps its 2-second default and the IP stays empty.
        config.setPort(tcpPort);

        final BaseTask<PingConfig, PingLine, PingResult> task = new PingTask(context, config, useIcmp, fallbackTcp);
        task.setListener(null);
        task.call();
        return task.getResult();
    }
}
