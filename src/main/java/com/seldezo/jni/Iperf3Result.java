/*
 * Plain holder of one rate, the type that ZIperfClient.getResult takes and returns.
 */
package com.seldezo.jni;

public class Iperf3Result {
    public double rate;

    @Override
    public String toString() {
        return "Iperf3Result{" +
                "rate=" + rate +
                '}';
    }
}
