/*
 * Declares native start, stop and result calls from the iperf3 library, which is loaded with the
 * class.
 */
package com.seldezo.jni;

public class ZIperfClient {
    static {
        System.loadLibrary("iperf3");
    }
    public ZIperfClient instance;

    public native int Start(int mode, int[] option);

    public native int Stop();

    public native Iperf3Result getResult(Iperf3Result result);
}
