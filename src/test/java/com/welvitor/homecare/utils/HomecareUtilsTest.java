/*
 * Checks three utilities under Robolectric. SoundReceiver must turn headset-plug broadcasts into
 * listener calls. FileUtils.isFileExists must treat a file of 32 bytes as absent. QueueByCustom
 * must keep byte order when a write crosses the end of its buffer. Each test builds its own
 * inputs, in the application's cache dir or in memory, so no test depends on another.
 */
package com.welvitor.homecare.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The welvitor utilities. */
@RunWith(RobolectricTestRunner.class)
public class HomecareUtilsTest {

    @Test
    public void headsetBroadcastsReachTheListeners() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> states = new ArrayList<>();
        SoundReceiver receiver = SoundReceiver.getInstance();
        // The receiver is registered on the application before the broadcasts are sent, and the
        // listener records each state in the order it arrives.
        receiver.register(app);
        receiver.addListener(states::add);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Broadcasts are delivered on the main looper, so idling it runs onReceive for both
        // intents before the assertions read the list.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // A state extra of 1 maps to the wired status and 0 maps to none, in the order they were
        // sent.
        assertEquals(SoundReceiver.HEADSET_STATUS_WIRED, (int) states.get(0));
        assertEquals(SoundReceiver.HEADSET_STATUS_NO, (int) states.get(1));
        receiver.unRegister();
        assertTrue(WindowUtil.getInstance().getScreenWidth(app) > 0);
    }

    @Test
    public void downloadsUnder33BytesCountAsMissing() throws Exception {
        // 32 and 33 bytes sit on either side of the limit in the test's name, so the pair pins the
        // boundary exactly.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File small = new File(dir, "small.bin");
        File full = new File(dir, "full.bin");
        try (FileOutputStream out = new FileOutputStream(small)) {
            out.write(new byte[32]);
        }
        try (FileOutputStream out = new FileOutputStream(full)) {
            out.write(new byte[33]);
        }
        assertFalse(FileUtils.isFileExists(small.getPath()));
        assertTrue(FileUtils.isFileExists(full.getPath()));
    }

    @Test
    public void theRingBufferWrapsAroundItsEnd() {
        QueueByCustom queue = new QueueByCustom();
        byte[] chunk = new byte[40000];
        // Filling and then popping 40000 bytes moves the read and write positions 40000 bytes in,
        // so the next 30000-byte write starts there.
        assertTrue(queue.enQueue(chunk, chunk.length));
        queue.popQueue(chunk.length);
        byte[] data = new byte[30000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertTrue(queue.enQueue(data, data.length));
        assertEquals(data.length, queue.getQueueLength());
        // The popped bytes must equal i mod 256 in their original order, which shows the two
        // halves are read back as one run.
        assertArrayEquals(data, queue.popQueue(data.length));
        // A write one byte larger than the whole buffer is refused and returns false.
        assertFalse(queue.enQueue(new byte[queue.QUEUE_SIZE + 1], queue.QUEUE_SIZE + 1));
    }
}
