/*
 * Tests the camera modules' local album for device cam7: paged and full listings, the calendar of
 * days, deletion, sharing and the LocalImageView covers. MediaStore rows come from MediaStoreHost,
 * whose Scanner shadow is set for the whole class. setUp writes one JPEG and two copies of the
 * playback clip into the album, each with its own modification time and a duration given to the
 * store. CameraModules supplies both module versions, the activity and the context, and its await
 * returns the value a callback was given.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.CallbackImpl;
import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.stream.Collectors;

/** The local album over MediaStore rows, and the covers of its videos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaStoreHost.Scanner.class)
public class CameraAlbumTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraModules cam;
    private File picture;
    private File video;
    private File shortVideo;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it read for the life of the process, and each test has new folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // The store is installed before the modules are made.
        MediaStoreHost store = MediaStoreHost.install();
        cam = new CameraModules();
        File album = new File(FileUtil.getAlbumPath("cam7"));
        album.mkdirs();
        picture = new File(album, "1.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8 by 6 bitmap saved as JPEG at quality 90 gives a real, decodable picture.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        video = new File(album, "2.mp4");
        shortVideo = new File(album, "3.mp4");
        // Both videos are byte copies of the same playback clip; only their store durations
        // differ.
        byte[] clip = Files.readAllBytes(PlaybackDevice.clip(tmp.getRoot()).toPath());
        Files.write(video.toPath(), clip);
        Files.write(shortVideo.toPath(), clip);
        // newest first: the picture, the short video, the video
        long now = System.currentTimeMillis();
        picture.setLastModified(now - 1000);
        shortVideo.setLastModified(now - 2000);
        video.setLastModified(now - 3000);
        store.add(picture, 0);
        store.add(video, 3000);
        // Durations in milliseconds: the picture 0, the video 3000 and the short video 1000, which
        // is under the 2 s limit.
        store.add(shortVideo, 1000);
    }

    @After
    public void tearDown() {
        cam.close();
    }


    @Test
    public void albumListsPicturesAndVideosByPageAndDropsVideosShorterThanTwoSeconds() throws Exception {
        // pages of 2, as JS asks for them: each listed file on exactly one page
        JSONArray files = new JSONArray();
        // Index windows are 0-2, 2-4 and 4-6. The end time is in seconds, a minute past now, so
        // every file falls in range.
        for (int start = 0; start < 6; start += 2) {
            CallbackImpl page = new CallbackImpl();
            cam.module2.queryLocalPictureAndVideo("cam7", "{\"startTime\":0,\"endTime\":" + (System.currentTimeMillis() / 1000 + 60)
                    + ",\"startQueryIndex\":" + start + ",\"endQueryIndex\":" + (start + 2) + "}", page);
            files.addAll(JSON.parseArray((String) CameraModules.await(page)));
        }
        // Across all pages only the picture and the video are listed, each once.
        assertEquals(Arrays.asList(picture.getPath(), video.getPath()),
                files.stream().map(file -> ((JSONObject) file).getString("path")).collect(Collectors.toList()));
        assertFalse("a video under 2 s is deleted", shortVideo.exists());
        // The second entry, the video, has type 1.
        assertEquals(1, files.getJSONObject(1).getIntValue("type"));

        CallbackImpl older = new CallbackImpl();
        // This module takes only the device id and lists what is left, with durations.
        cam.module1.queryLocalPictureAndVideo("cam7", older);
        JSONArray all = JSON.parseArray((String) CameraModules.await(older));
        assertEquals(picture.getPath(), all.getJSONObject(0).getString("path"));
        assertEquals(video.getPath(), all.getJSONObject(1).getString("path"));
        assertEquals(3000, all.getJSONObject(1).getLongValue("duration"));

        CallbackImpl days = new CallbackImpl();
        cam.module2.queryLocalCalender("cam7", days);
        // Every file was modified within 3 s of now, so the calendar holds only today's date in
        // yyyyMMdd form.
        assertEquals("[\"" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\"]", CameraModules.await(days));
    }

    @Test
    public void deletingRemovesTheFilesAndTheirRowsButNothingOutsideTheAlbum() throws Exception {
        File outside = tmp.newFile("outside.jpg");
        CallbackImpl deleted = new CallbackImpl();
        // The paths are joined by a comma, and the second lies outside the album.
        cam.module2.deleteLocalPictureAndVideo("cam7", picture + "," + outside, deleted);
        assertEquals("all selected files deleted", 3, CameraModules.await(deleted));
        assertFalse(picture.exists());
        // The file outside the album is left on disk.
        assertTrue(outside.exists());

        CallbackImpl older = new CallbackImpl();
        // This delete takes a single path and reports 1.
        cam.module1.deleteLocalPictureAndVideo(video.getPath(), older);
        assertEquals(1, CameraModules.await(older));
        assertFalse(video.exists());
        CallbackImpl left = new CallbackImpl();
        cam.module1.queryLocalPictureAndVideo("cam7", left);
        JSONArray rows = JSON.parseArray((String) CameraModules.await(left));
        // Only the short video remains; this module lists it even though it is under 2 s.
        assertEquals(1, rows.size());
        assertEquals(shortVideo.getPath(), rows.getJSONObject(0).getString("path"));
    }

    @Test
    public void sharingHandsTheFilesToAChooserThroughTheFileProvider() throws Exception {
        cam.module2.shareMediaContent("[{\"url\":\"" + picture + "\",\"type\":0}]");
        Intent chooser = awaitStarted();
        // The chooser wraps the actual send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's FileProvider, not a file path.
        assertEquals("com.welvitor.zlife.fttr.fileprovider", uri.getAuthority());

        cam.module1.shareMediaContent("[{\"url\":\"" + picture + "\",\"type\":0},{\"url\":\"" + video + "\",\"type\":1}]");
        Intent several = awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        // Two files go out as one SEND_MULTIPLE with two streams.
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    private Intent awaitStarted() throws InterruptedException {
        // Polls the activity every 20 ms, up to 1500 times or about 30 s in all, and fails if
        // nothing was started.
        for (int i = 0; i < 1500; i++) {
            Intent started = shadowOf(cam.activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing was shared");
    }

    @Test
    public void localViewsShowAPictureAndAVideosCoverTakenFromItsFrame() throws Exception {
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff3366cc);
        // A 320 by 180 frame, mostly blue, is registered as the video's scaled frame at time -1,
        // so that a cover taken from it can be recognised by colour.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(video.getPath()), -1, 320, 180, frame);

        ImageView cover = cam.view("LocalImageView", "imageData", "{\"oid\":\"cam7\",\"url\":\"" + video + "\"}");
        ImageView shot = cam.view("LocalImageView", "imageData", "{\"oid\":\"cam7\",\"url\":\"" + picture + "\"}");
        // Waits until both views have a drawable.
        lib.zte.homecare.CloudTests.waitFor(() -> cover.getDrawable() != null && shot.getDrawable() != null);
        // The video's cover is cached as a file in the local folder under the device's cover path.
        File saved = new File(FileUtil.getCoverCachePath(cam.context, "cam7") + "/local").listFiles()[0];
        int pixel = android.graphics.BitmapFactory.decodeFile(saved.getPath()).getPixel(5, 5);
        // 0xff3366cc has blue 204 and red 51, so a pixel whose blue exceeds its red by more than
        // 60 came from that frame.
        assertTrue("the frame's colour", android.graphics.Color.blue(pixel) > android.graphics.Color.red(pixel) + 60);
        assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() > 0);
    }
}
