/*
 * Stand-in for the network-test SDK's callback contract (the SDK is not served): results and
 * progress reach the SDK's user as JSON text.
 */
package com.caict.speed.api;

public interface SpeedTaskListener {
    void report_result(String json);

    void report_qos(String json);
}
