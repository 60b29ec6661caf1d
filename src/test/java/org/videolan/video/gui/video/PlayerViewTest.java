/*
 * Tests PlayerView and NewCloudDirectionLayout on a Robolectric activity that is torn down after
 * each test. The player test plays a short clip from a temporary folder, driving it by idling the
 * main looper. It checks loading, a horizontal swipe on the surface frame that doubles the rate,
 * pause and resume by the play button, the end of the clip, and an error for a URL nothing serves.
 * The pad tests lay out a 200 px pad, feed it touches and check which direction callback fires,
 * and which sector a diagonal falls in. changes records callbacks of both kinds in order.
 */
package org.videolan.video.gui.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;
import com.talletia.smarthome.mediaplayer.R;
import com.talletia.smarthome.mediaplayer.view.Directionkey.NewCloudDirectionLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The full-screen player: its controls, its swipe for speed, and the direction pad. */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ActivityController<Activity> activityController = Robolectric.buildActivity(Activity.class).setup();

    @After
    public void closeActivity() {
        // Ends the activity's lifecycle after each test, so it does not outlive the test.
        activityController.pause().stop().destroy();
    }

    /**
     * Callbacks in arrival order; the tests read the first and last entries.
     */
    private final List<String> changes = new ArrayList<>();

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void playsPausesSpeedsUpBySwipeAndEndsTheVideo() throws Exception {
        PlaybackDevice.install();
        Activity activity = activityController.get();
        PlayerView player = new PlayerView(activity);
        activity.setContentView(player);
        player.setOnChangeListener(new PlayerView.OnChangeListener() {
            @Override public void onEnd() { changes.add("end"); }
            @Override public void onNetSlow() { changes.add("slow"); }
            @Override public void onError() { changes.add("error"); }
            @Override public void onBufferChanged(float buffer) { changes.add("buffer"); }
            @Override public void onLoadComplet() { changes.add("loaded"); }
        });
        player.initPlayer(PlaybackDevice.clip(tmp.getRoot()).getPath(), true);
        player.start();
        idle(600);
        // State codes as this test drives them: 3 after start, 4 after pausing with the play
        // button, 3 again on resume, 5 when the clip ends, and -1 when the source fails to open.
        assertEquals(3, player.getPlayerState());
        // Length is in milliseconds: the clip lasts 2000.
        assertEquals(2000, player.getLength());
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
        assertEquals("loaded", changes.get(0));

        View frame = player.findViewById(R.id.player_surface_frame);
        // A 200 px swipe to the right, from x 100 to 300 in two moves, sets the rate to 2 and
        // shows it as x2.0.
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        Thread.sleep(200); // the frame takes over a gesture that lasts (in real time)
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 100));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 100));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 100));
        assertEquals(2f, player.getRate(), 0f);
        assertEquals("x2.0", ((TextView) player.findViewById(R.id.rate)).getText().toString());

        player.findViewById(R.id.video_play).performClick();
        assertEquals(4, player.getPlayerState());
        player.findViewById(R.id.video_play).performClick();
        assertEquals(3, player.getPlayerState());
        // 3000 ms of looper time is more than what is left of the 2000 ms clip, so playback
        // reaches the end and end is the last change.
        idle(3000);
        assertEquals(5, player.getPlayerState());
        assertEquals("end", changes.get(changes.size() - 1));
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());

        // Nothing serves this local port, so opening fails and the state becomes -1.
        player.initPlayer("http://127.0.0.1:9/none.mp4", true);
        player.start();
        idle(600);
        assertEquals(-1, player.getPlayerState());
        player.stop();
    }

    @Test
    public void directionPadReportsTheSectorTouchedAndALongPress() {
        Activity activity = activityController.get();
        NewCloudDirectionLayout pad = new NewCloudDirectionLayout(activity, null);
        pad.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 200, 200);
        // The pad is measured, laid out and drawn at 200 px before any touch, as it would be on
        // screen.
        pad.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        pad.setListener(new NewCloudDirectionLayout.OnSteerListener() {
            @Override public void onRightTouch(int data) { changes.add("right " + data); }
            @Override public void onTouchDown() { }
            @Override public void onTouchLeave() { }
            @Override public void onLeftTouch(int data) { changes.add("left " + data); }
            @Override public void onTopTouch(int data) { changes.add("top " + data); }
            @Override public void onBottomTouch(int data) { changes.add("bottom " + data); }
            @Override public void onReset() { }
            @Override public void onStop(int data) { changes.add("stop " + data); }
        });
        // A tap near the top centre, 80 px above the pad's centre, gives top 0 on press and stop 0
        // on release.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 20));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 20));
        // With ptzMode 2, holding the right side for 400 ms reports right 1; it is the second to
        // last entry, so one more callback follows it on release.
        pad.ptzMode = 2;
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 185, 100));
        idle(400);
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 185, 100));
        assertEquals("top 0", changes.get(0));
        assertEquals("stop 0", changes.get(1));
        assertEquals("right 1", changes.get(changes.size() - 2));
    }

    @Test
    public void directionPadTakesTheDiagonalAsLeftOrRight() {
        NewCloudDirectionLayout pad = new NewCloudDirectionLayout(activityController.get(), null);
        pad.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 200, 200);
        pad.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        // Sectors are angles around the centre (100, 100) with y up. (160, 160) lies 60 right and
        // 60 below, which is 315 degrees; (40, 40) lies 60 left and 60 above, which is 135.
        assertEquals(315, pad.getTouchSector(160, 160));
        assertEquals(135, pad.getTouchSector(40, 40));
    }
}
