/*
 * Stand-in for the native iperf3 client (libiperf3, native code that does not run on the JVM;
 * the original src/main/java copy stays out of the build for its System.loadLibrary). A plain TCP
 * throughput test in Java against an iperf-like server: mode 0 sends to the server, mode 1
 * receives from it. option holds the server's IPv4 address as four numbers, then the port and
 * the test length in seconds.
 */
package com.seldezo.jni;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ZIperfClient {
    public ZIperfClient instance;
    private volatile boolean stopped;
    private volatile double rate;

    /** Runs the test on the calling thread; 0 when data moved, -1 on bad options or a failed connection. */
    public int Start(int mode, int[] option) {
        rate = 0;
        if (option == null || option.length < 6 || option[5] <= 0) return -1;
        stopped = false;
        byte[] ip = {(byte) option[0], (byte) option[1], (byte) option[2], (byte) option[3]};
        long bytes = 0;
        long begin = System.nanoTime();
        long end = begin + option[5] * 1_000_000_000L;
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getByAddress(ip), option[4]), 3000);
            s.setSoTimeout(1000);
            OutputStream out = s.getOutputStream();
            out.write(mode == 1 ? 'R' : 'S');
            out.flush();
            byte[] buf = new byte[64 * 1024];
            InputStream in = s.getInputStream();
            while (!stopped && System.nanoTime() < end) {
                if (mode == 1) {
                    int n = in.read(buf);
                    if (n < 0) break;
                    bytes += n;
                } else {
                    out.write(buf);
                    bytes += buf.length;
                }
            }
        } catch (Exception e) {
            if (bytes == 0) return -1;
        }
        double seconds = (System.nanoTime() - begin) / 1e9;
        rate = bytes * 8 / 1e6 / seconds;
        return bytes > 0 ? 0 : -1;
    }

    public int Stop() {
        stopped = true;
        return 0;
    }

    /** Fills result with the last test's rate in Mbit/s. */
    public Iperf3Result getResult(Iperf3Result result) {
        result.rate = rate;
        return result;
    }
}
