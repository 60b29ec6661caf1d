package com.talletia.homegatewaycamera.ijk.widget.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ijk.media.player.IjkMediaPlayer;
import ijk.media.player.IjkMediaPlayerHelper;
import ijk.media.player.IjkMediaPlayerStatusHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * An smb:// video played through the loopback HTTP stream server. The test starts the repo's
 * Samba (samba/start.sh) on a loopback address of its own, with the test video in its share, and
 * stops it at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbStreamTest {
    /**
     * As a class rule the folder exists before startSamba runs and is deleted only after
     * stopSamba, so the share and the server log outlive every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static final String ADDRESS = "127.0.9.1";
    private static final String SHARE = "smb://nas:nas-secret@" + ADDRESS + "/nas/";
    /**
     * Kept so stopSamba can end the server.
     */
    private static Process smbd;
    /**
     * Read back from the share copy, so the assertions compare against exactly what the server
     * holds.
     */
    private static byte[] clip;

    @BeforeClass
    public static void startSamba() throws Exception {
        File root = tmp.getRoot();
        // the repo's Samba (area: nas) on an address of its own, with the test video in its share
        smbd = new ProcessBuilder("sh", "samba/start.sh", root.getAbsolutePath() + "/smb", ADDRESS, "--foreground")
                .redirectErrorStream(true).redirectOutput(new File(root, "smbd.out")).start();
        // Polls up to 300 times at 100 ms, about 30 s, until port 445 accepts a TCP connection;
        // the clip is copied only once the server answers, and the return skips the failure below.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket(ADDRESS, 445)) {
                clip = Files.readAllBytes(PlaybackDevice.clip(new File(root, "smb/share")).toPath());
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // Reached only when no connection succeeded; the server's merged output, redirected to
        // smbd.out, becomes the failure message.
        fail("smbd did not start: " + new String(Files.readAllBytes(new File(root, "smbd.out").toPath())));
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        // waitFor makes sure the process has exited before the class rule deletes the share it
        // serves.
        smbd.destroy();
        smbd.waitFor();
    }

    /**
     * No request is sent here; it goes out on the first getResponseCode or getInputStream. A null
     * range sends no Range header.
     */
    private static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    @Test
    public void smbVideoIsServedOverLoopbackHttpWithRangesAndPlays() throws Exception {
        PlaybackDevice.install();
        IjkMediaPlayerHelper helper = new IjkMediaPlayerHelper();
        String url = helper.playBySmb(SHARE + "clip.mp4");
        // The share name and file path carry over as the HTTP path on the loopback host and the
        // stream server's fixed port.
        assertEquals("http://127.0.0.1:" + Streamer.PORT + "/nas/clip.mp4", url);
        try {
            HttpURLConnection whole = get(url, null);
            assertEquals(200, whole.getResponseCode());
            assertArrayEquals(clip, whole.getInputStream().readAllBytes());
            // A Range of 100-199 is inclusive at both ends, so 100 bytes are expected, the same as
            // copyOfRange(clip, 100, 200) whose end is exclusive; the Content-Range total is the
            // whole file length.
            HttpURLConnection part = get(url, "bytes=100-199");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 100-199/" + clip.length, part.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(clip, 100, 200), part.getInputStream().readAllBytes());
            // A range that starts at clip.length begins one past the last byte, so nothing can be
            // served and 416 is expected.
            assertEquals(416, get(url, "bytes=" + clip.length + "-").getResponseCode());
            assertEquals(404, get("http://127.0.0.1:" + Streamer.PORT + "/other.mp4", null).getResponseCode());
            // "%zz" is not a valid percent escape, so the path can't be decoded and 400 is
            // expected rather than 404.
            assertEquals(400, get("http://127.0.0.1:" + Streamer.PORT + "/clip%zz.mp4", null).getResponseCode());

            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.loadIjkPlayer();
            IjkPlayerController controller = new IjkPlayerController(RuntimeEnvironment.getApplication(),
                    new IjkMediaPlayerStatusHelper());
            helper.init(new IjkMediaPlayer(false), 7);
            helper.setVideoPath(controller, url, true);
            // Running the main looper delivers the queued player callbacks before state and
            // duration are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(IjkPlayerController.STATE_PLAYING, controller.getPlayerState());
            assertEquals(2000, controller.getDuration());
        } finally {
            // In finally so the server is stopped even when an assertion above fails, leaving its
            // fixed port free for other tests.
            helper.stopSmb();
        }
        assertNull(Streamer.sInstance);
        // Connecting must be refused; a successful connection means the server socket is still
        // open and fails the test.
        try (Socket s = new Socket("127.0.0.1", Streamer.PORT)) {
            fail("the stream server still listens");
        } catch (IOException expected) {
            assertTrue(expected.getMessage() != null);
        }
    }

    @Test
    public void anSmbFileThatIsNotThereGivesNoUrl() {
        assertNull(new IjkMediaPlayerHelper().playBySmb(SHARE + "none.mp4"));
        // An address with no share path yields null as well.
        assertNull(new IjkMediaPlayerHelper().playBySmb("smb://" + ADDRESS));
    }
}
