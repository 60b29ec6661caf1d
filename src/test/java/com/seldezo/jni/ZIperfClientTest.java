/*
 * Both runs share one options array; after each run, getResult fills a fresh result whose rate
 * must exceed 1, and after the refused start the rate reads 0.
 */
package com.seldezo.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caict.speed.standin.IperfServer;

import org.junit.Test;

/** The iperf client: a timed send and a timed receive against the iperf server, and a refused start. */
public class ZIperfClientTest {
    @Test
    public void measuresBothDirectionsAndRefusesBadOptions() throws Exception {
        try (IperfServer server = new IperfServer()) {
            ZIperfClient client = new ZIperfClient();
            int[] options = {127, 0, 0, 1, server.port(), 1};
            assertEquals(0, client.Start(0, options));
            assertTrue(client.getResult(new Iperf3Result()).rate > 1);
            assertEquals(0, client.Start(1, options));
            assertTrue(client.getResult(new Iperf3Result()).rate > 1);

            assertEquals(-1, client.Start(0, new int[]{127, 0, 0, 1, server.port(), 0}));
            assertEquals(0.0, client.getResult(new Iperf3Result()).rate, 0);
        }
    }
}
