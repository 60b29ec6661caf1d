package cn.com.talletia.rn.bridge.rnview.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.Player;

import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Job 3: a video played by the media3 ExoPlayer view. */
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
}
