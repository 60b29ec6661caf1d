/*
 * Checks capture from the playing camera stream as JS calls the camera modules: snapshots into the
 * album, recordings with their cover, cancel, shutdown and RN-stop handling, and the saved live
 * cover. setUp installs MediaStoreHost, with its Scanner shadow from @Config, so the tests can
 * read MediaStore rows for album files, and builds new CameraModules and a clip; tearDown closes
 * the modules. Captures finish on other threads, so tests wait on callbacks, promises or private
 * fields rather than reading results at once.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import cn.com.talletia.rn.bridge.rnmodel.RnTestHost;
import com.facebook.react.bridge.CallbackImpl;
import com.facebook.react.bridge.PromiseImpl;
import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Snapshot, recording and live cover, called as JS calls the camera modules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaStoreHost.Scanner.class)
public class CameraCaptureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraModules cam;
    private File clip;

    @Before
    public void setUp() throws Exception {
        MediaStoreHost.install();
        cam = new CameraModules();
        clip = PlaybackDevice.clip(tmp.getRoot());
    }

    @After
    public void tearDown() {
        cam.close();
    }


    /**
     * Waits up to 30 s, then fails unless the promise resolved; a value resolved as null comes
     * back as null.
     */
    private static Object await(PromiseImpl promise) throws InterruptedException {
        promise.await(30_000);
        assertTrue(promise.isResolved());
        return promise.getValue();
    }

    /** Waits for the recording's cover, which is taken on the picture pool after the recording starts. */
    private static void awaitCover(VideoRecordUtil recorder) {
        // Polls the recorder's private bitmap field, which is set once the cover is taken.
        CameraModules.waitFor(() -> ReflectionHelpers.getField(recorder, "bitmap") != null);
    }

    /**
     * Reads one column of the external Files row whose _data equals the path, or null when no row
     * matches; try-with-resources closes the cursor.
     */
    private static String mediaStoreRow(String path, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[]{column}, "_data = ?", new String[]{path}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void snapshotOfThePlayingFrameIsSavedToTheAlbum() throws Exception {
        cam.play(clip);
        CallbackImpl done = new CallbackImpl();
        cam.module2.catchIJKVideoPicture("cam1", done);

        String path = (String) CameraModules.await(done);
        // Snapshots go straight into the device's album folder.
        assertEquals(FileUtil.getAlbumPath("cam1"), new File(path).getParent());
        Bitmap picture = BitmapFactory.decodeFile(path);
        assertEquals(32, picture.getWidth());
        assertEquals(24, picture.getHeight());
        // IS_PENDING must read 0, so the row is no longer pending and the picture is visible in
        // the album.
        assertEquals("published", "0", mediaStoreRow(path, MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void recordingMovesTheVideoIntoTheAlbumWithItsCover() throws Exception {
        cam.play(clip);
        CallbackImpl started = new CallbackImpl();
        cam.module2.startIJKRecordVideo("cam1", started);
        assertEquals(1, CameraModules.await(started));
        CallbackImpl again = new CallbackImpl();
        cam.module2.startIJKRecordVideo("cam1", again);
        // A second start while one runs is refused with 0.
        assertEquals("one recording at a time", 0, CameraModules.await(again));
        awaitCover(cam.module2.getVideoRecordUtil());

        CallbackImpl stopped = new CallbackImpl();
        cam.module2.stopIJKRecordVideo("cam1", stopped);
        // The stop callback gives the cover path; cover and video share one timestamp name, which
        // locates the video in the album.
        String cover = (String) CameraModules.await(stopped);
        String stamp = new File(cover).getName().replace(".jpg", "");
        File video = new File(FileUtil.getAlbumPath("cam1"), stamp + ".mp4");
        // The album video must equal the played clip byte for byte.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(video.toPath()));
        assertEquals(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                mediaStoreRow(video.getPath(), MediaStore.Files.FileColumns.MEDIA_TYPE));
        assertFalse("the cached recording is gone", new File(FileUtil.getRecordCachePath(cam.context, "cam1"),
                stamp + ".mp4").exists());

        cam.module2.deleteTmpPic(cover);
        assertFalse(new File(cover).exists());
    }

    @Test
    public void aCancelledRecordingLeavesNothingAndShutdownSavesARunningOne() throws Exception {
        cam.module1.setVideoType(9);
        cam.play1(clip);
        CallbackImpl started = new CallbackImpl();
        cam.module1.startIJKRecordVideo("cam2", started);
        assertEquals(1, CameraModules.await(started));
        awaitCover(cam.module1.getVideoRecordUtil());   // taken before the cancel, so it can't land on the next recording
        CallbackImpl cancelled = new CallbackImpl();
        cam.module1.cancelIJKRecordVideo(cancelled);
        assertEquals(1, CameraModules.await(cancelled));
        // A cancel leaves the device's record cache empty.
        assertEquals(0, new File(FileUtil.getRecordCachePath(cam.context, "cam2")).list().length);

        cam.module1.startIJKRecordVideo("cam2", new CallbackImpl());
        awaitCover(cam.module1.getVideoRecordUtil());
        // Shutting the camera down with a recording running saves it to the album as one file.
        cam.module1.cameraShutdown("cam2", false);
        assertEquals(1, new File(FileUtil.getAlbumPath("cam2")).list().length);
    }

    /** An RN screen opened over the camera's (its module registers on resume) stops the camera's RN screen. */
    @Test
    public void rnStopSavesARecordingOfTwoSecondsAndCancelsAShorterOne() throws Exception {
        cam.play(clip);
        cam.module2.startIJKRecordVideo("cam5", new CallbackImpl());
        awaitCover(cam.module2.getVideoRecordUtil());
        // Just over two seconds, so the first recording is long enough to be kept.
        Thread.sleep(2100);
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        new RnTestHost(next.get());
        // One album file shows the two-second recording was saved when the second screen stopped
        // the camera's one.
        assertEquals(1, new File(FileUtil.getAlbumPath("cam5")).list().length);

        cam.play(clip);
        // Whole seconds at the start, compared the same way below.
        long started = System.currentTimeMillis() / 1000;
        cam.module2.startIJKRecordVideo("cam5", new CallbackImpl());
        Thread.sleep(300);
        ActivityController<Activity> third = Robolectric.buildActivity(Activity.class).setup();
        new RnTestHost(third.get());
        if (System.currentTimeMillis() / 1000 - started < 2) {   // in whole seconds, as the app counts; a stall may reach 2
            assertEquals(1, new File(FileUtil.getAlbumPath("cam5")).list().length);
            // The shorter recording is cancelled: the album still holds one file and the cache is
            // empty.
            assertEquals(0, new File(FileUtil.getRecordCachePath(cam.context, "cam5")).list().length);
        }
        // Activities are torn down newest first.
        third.pause().stop().destroy();
        next.pause().stop().destroy();
    }

    @Test
    public void withoutAPlayingVideoNothingIsCapturedOrRecorded() throws Exception {
        CallbackImpl picture = new CallbackImpl();
        cam.module2.catchIJKVideoPicture("cam3", picture);
        // With nothing playing, the snapshot answers an empty path and recording answers 0.
        assertEquals("", CameraModules.await(picture));
        CallbackImpl record = new CallbackImpl();
        cam.module2.startIJKRecordVideo("cam3", record);
        assertEquals(0, CameraModules.await(record));
        PromiseImpl cover = new PromiseImpl();
        cam.module2.saveLiveCover("cam3", cover);
        assertNull("no cover saved yet", await(cover));
    }

    @Test
    public void liveCoverIsSavedAndReadBackForTheDevice() throws Exception {
        cam.play(clip);
        PromiseImpl saved = new PromiseImpl();
        cam.module2.saveLiveCover("cam4", saved);
        String path = (String) await(saved);
        // The cover is stored as the oid plus .jpg in that device's live cover cache.
        assertEquals(new File(FileUtil.getLiveCoverCachePath(cam.context, "cam4"), "cam4.jpg").getPath(), path);
        assertEquals(32, BitmapFactory.decodeFile(path).getWidth());

        // A separate LiveCoverLoadUtil reads the cover path stored for the device.
        LiveCoverLoadUtil covers = new LiveCoverLoadUtil(cam.context);
        CameraModules.waitFor(() -> path.equals(covers.getCoverPath("cam4")));   // stored after the promise settles
        PromiseImpl last = new PromiseImpl();
        cam.module2.getLastLiveCover("cam4", last);
        // getLastLiveCover then answers with that same path.
        assertEquals(path, await(last));
    }
}
