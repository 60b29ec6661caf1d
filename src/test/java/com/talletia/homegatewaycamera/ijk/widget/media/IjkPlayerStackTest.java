/*
 * Each test installs PlaybackDevice, loads the player libraries and makes a controller over a
 * status helper whose listener writes each status as a string into events. This lets a test
 * compare the whole sequence. Playback follows one order: take a player from the pool, init it
 * with a video type through the helper, set the path on the controller, then idle the main looper
 * so queued status callbacks run. The pool, built with 1, is then checked for reuse and clearing.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerHelper;
import ijk.media.player.IjkMediaPlayerStatusHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player stack that every player view runs on: helper, pool, controller and status helper. */
@RunWith(RobolectricTestRunner.class)
public class IjkPlayerStackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final IjkMediaPlayerStatusHelper status = new IjkMediaPlayerStatusHelper();
    private IjkPlayerController controller;
    private final IjkMediaPlayerHelper helper = new IjkMediaPlayerHelper();
    /**
     * JUnit makes a new instance per test, so each test starts with its own pool, helper, status
     * helper and empty events.
     */
    private final IjkPlayerManagerPool pool = new IjkPlayerManagerPool(1);

    @Before
    public void setUp() {
        PlaybackDevice.install();
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.loadIjkPlayer();
        controller = new IjkPlayerController(context, status);
        status.registerListener(StatusRecorder.into(events));
    }

    /**
     * The idle runs what setVideoPath posted to the main looper, so state and events can be
     * asserted as soon as this returns.
     */
    private IjkMediaPlayer open(String url, int videoType) {
        IjkMediaPlayer player = pool.obtain();
        helper.init(player, videoType);
        helper.setVideoPath(controller, url, true);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void controllerPlaysSeeksPausesAndStopsTheVideoThenThePoolReusesThePlayer() throws Exception {
        IjkMediaPlayer player = open(PlaybackDevice.clip(tmp.getRoot()).getPath(), 9);
        assertEquals(IjkPlayerController.STATE_PLAYING, controller.getPlayerState());
        // The clip is 2000 ms long with 32 by 24 frames, read back through the controller once it
        // is playing.
        assertEquals(2000, controller.getDuration());
        assertEquals(32, controller.videoWidth);
        assertEquals(24, controller.videoHeight);
        assertEquals(Arrays.asList("preparing", "prepared", "playing", "renderComplete"), events);

        controller.seekTo(1500L);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the seek finish, which adds the seekComplete and seekRenderComplete events
        // checked below.
        assertEquals(1500, controller.getCurrentPosition());
        controller.setSpeed(2f);
        assertEquals(2f, controller.getSpeed(), 0f);
        controller.pause();
        assertFalse(controller.isPlaying());
        controller.seekTo(0L);
        assertEquals("a seek while paused is dropped", 1500, controller.getCurrentPosition());
        controller.stop();
        // After stop the duration reads -1 and the events end with pause and stop; setSpeed adds
        // no event.
        assertEquals(-1, controller.getDuration());
        assertEquals(Arrays.asList("preparing", "prepared", "playing", "renderComplete", "seekComplete",
                "seekRenderComplete", "pause", "stop"), events);

        pool.recycle(player, false);
        // After a recycle without clearing, the test waits on an empty task submitted to
        // resetExecutor before obtaining, and obtain hands back the same player.
        pool.resetExecutor.submit(() -> { }).get();
        assertSame(player, pool.obtain());
        pool.recycle(player, true);
        assertNull("a cleared pool hands out no player", pool.obtain());
    }

    @Test
    public void aSourceThatCannotBeOpenedEndsInError() {
        open("http://127.0.0.1:9/none.mp4", 9);
        assertEquals(IjkPlayerController.STATE_ERROR, controller.getPlayerState());
        // The unreachable url leaves a single event, error 0, with no preparing event before it.
        assertEquals(Arrays.asList("error 0"), events);
        assertFalse(controller.isInPlayableState());
    }

    @Test
    public void aPlayerThatRefusesToPrepareEndsInError() throws Exception {
        // This player's prepareAsync throws; the controller reports that as the same error 0
        // status, and the exception does not reach the test.
        IjkMediaPlayer player = new IjkMediaPlayer(false) {
            @Override
            public void prepareAsync() {
                throw new IllegalStateException("not preparable");
            }
        };
        helper.init(player, 9);
        helper.setVideoPath(controller, PlaybackDevice.clip(tmp.getRoot()).getPath(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IjkPlayerController.STATE_ERROR, controller.getPlayerState());
        assertEquals(Arrays.asList("error 0"), events);
    }

    @Test
    public void helperSetsUpEachVideoTypeWithItsDecoderAndCertificates() throws Exception {
        IjkMediaPlayer live = pool.obtain();
        // Empty transport, command and options are set on the live parameters before init with
        // type 2.
        helper.getQiNiuLivePlayParams().setTransport("");
        helper.getQiNiuLivePlayParams().setPlayCmd("");
        helper.getQiNiuLivePlayParams().setOptions("");
        helper.init(live, 2);
        assertEquals("QiNiu live decodes in software", 1, live.getVideoDecoder());
        IjkMediaPlayer vtcp = new IjkMediaPlayer(false);
        helper.init(vtcp, 1);
        assertEquals("VTCP live decodes in hardware", 2, vtcp.getVideoDecoder());
        // Init with type 1 writes ca_vtcp.crt into the files dir. Type 41 writes a PEM
        // certificate, ca_tf.crt, and smartlife.key there.
        assertTrue(new File(context.getFilesDir(), "ca_vtcp.crt").exists());
        helper.init(new IjkMediaPlayer(false), 41);
        File ca = new File(context.getFilesDir(), "ca_tf.crt");
        assertTrue(new String(Files.readAllBytes(ca.toPath())).startsWith("-----BEGIN CERTIFICATE-----"));
        assertTrue(new File(context.getFilesDir(), "smartlife.key").exists());
    }
}
