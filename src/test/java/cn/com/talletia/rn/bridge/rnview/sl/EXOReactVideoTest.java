package cn.com.talletia.rn.bridge.rnview.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** A video played by the media3 ExoPlayer view; its seek, speed and resume commands. */
@RunWith(RobolectricTestRunner.class)
public class EXOReactVideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final PlayerHost host = new PlayerHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** Lets the player's thread and clock run until the condition holds (at most 1500 steps of 100 ms of play). */
    private static void play(BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 1500 && !until.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void exoViewPlaysTheVideoToItsEndAndReportsAFailingOne() throws Exception {
        // the view manager that the instance made from the package list, as JS names it
        host.resume();
        EXOPlayerView view = host.ui.create("EXOReactVideo");

        host.ui.command(view, "start", "offline", "file://" + PlaybackDevice.clip(tmp.getRoot()).getPath());
        play(() -> view.player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(Player.STATE_ENDED, view.player.getPlaybackState());
        assertEquals(2000, view.player.getDuration());
        assertNull(view.player.getPlayerError());
        host.ui.command(view, "stop");
        assertNull(view.player);

        host.ui.command(view, "start", "offline", "file:///none.mp4");
        play(() -> view.player.getPlayerError() != null);
        assertNotNull(view.player.getPlayerError());
        host.ui.command(view, "stop");
    }

    /** Runs the main looper, with the clock held, until the player's own thread has handled every call made to it so far. */
    private static void handled(ExoPlayer player) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        player.createMessage((type, payload) -> done.set(true)).send();
        PlayerHost.settle(done::get);
    }

    @Test
    public void exoViewSeeksChangesSpeedAndResumesAfterAPauseOnJsCommands() throws Exception {
        host.resume();
        EXOPlayerView view = host.ui.create("EXOReactVideo");
        host.ui.command(view, "start", "offline", "file://" + PlaybackDevice.clip(tmp.getRoot()).getPath());
        play(() -> view.player.isPlaying());

        host.ui.command(view, "pause");
        host.ui.command(view, "seekTo", 1000);
        play(() -> view.player.getPlaybackState() == Player.STATE_READY);
        assertEquals(1000, view.player.getCurrentPosition());

        host.ui.command(view, "speedAt", 0.5);
        host.ui.command(view, "resume");
        handled(view.player);
        assertTrue("playing again after the pause", view.player.isPlaying());
        assertEquals(0.5f, view.player.getPlaybackParameters().speed, 0f);

        host.ui.command(view, "speedAt", 2.0);
        assertEquals(2f, view.player.getPlaybackParameters().speed, 0f);
        play(() -> view.player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(Player.STATE_ENDED, view.player.getPlaybackState());
        host.ui.command(view, "stop");
    }

    @Test
    public void exoViewReleasesThePlayerItReplacesAndItsPlayerWhenDropped() throws Exception {
        host.resume();
        EXOPlayerView view = host.ui.create("EXOReactVideo");
        String clip = "file://" + PlaybackDevice.clip(tmp.getRoot()).getPath();
        host.ui.command(view, "start", "offline", clip);
        ExoPlayer first = view.player;
        play(first::isPlaying);

        // a second start with no stop between: the first player must not play on
        host.ui.command(view, "start", "offline", clip);
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        // the screen leaves: JS drops the view, and its player goes with it
        host.ui.drop();
        assertNull(view.player);
    }
}
