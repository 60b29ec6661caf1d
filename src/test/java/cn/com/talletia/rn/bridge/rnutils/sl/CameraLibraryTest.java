/*
 * Tests how the camera modules list, show, download and play recordings kept on a camera's TF card
 * or NAS and in the cloud, and how they check a camera online. setUp starts a local cloud server
 * and signs in, stores its domain and the access token in MMKV, clears the CloudRequest instance,
 * and builds a camera object with one camera, a clip and a 16 by 9 JPEG cover; tearDown stops them
 * in reverse order. Recordings are placed on the camera with record, the modules get the JSON
 * strings JS would send, and answers come back through callbacks or through events read with
 * events and awaitEvent. Download progress is followed through the state field of
 * getDownloadStatus events, with helpers that count or look up those states.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.rn.bridge.rnutils.sl.cloundrequet.CloudRequest;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.service.VideoDownloadService;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.zte.homecare.CloudTests;
import lib.zte.homecare.ZTEHomecareSDK;
import lib.zte.homecare.server.CloudServer;
import standin.camera.CameraStandIn;

/** A camera's TF card and NAS recordings, listed and covered as JS asks the camera modules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaStoreHost.Scanner.class)
public class CameraLibraryTest {
    /**
     * Camera id from CloudTests; the cloud server also keeps a device entry under it, used by the
     * online check.
     */
    static final String CAM = CloudTests.CAMERA;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServer cloud;
    private CameraStandIn camera;
    private CameraModules cam;
    /**
     * Day of the run as yyyyMMdd; recordings are made on it so a query for it finds them.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    /**
     * The clip's bytes, used as recording content and to check what downloads save.
     */
    private byte[] video;
    /**
     * A 16 by 9 JPEG used as each recording's cover.
     */
    private byte[] cover;

    @Before
    public void setUp() throws Exception {
        MediaStoreHost.install();
        cloud = CloudTests.startServer();
        CloudTests.signIn(CloudTests.USER, CloudTests.PASSWORD);
        // Stores the local server's url as scpDomain under choice in stationChoice, next to the
        // access token below.
        MmkvUtils.INSTANCE.put("choice", "{\"scpDomain\":\"" + cloud.url() + "\"}", "stationChoice", null);
        MmkvUtils.INSTANCE.put("access_token", ZTEHomecareSDK.getAccessToken(), "", null);
        // Cleared after the domain and token are stored, so an instance left from an earlier test
        // is not kept.
        ReflectionHelpers.setStaticField(CloudRequest.class, "instance", null);
        camera = new CameraStandIn(tmp.newFolder("camera"), cloud);
        camera.addCamera(CAM, "K549", false);
        video = Files.readAllBytes(PlaybackDevice.clip(tmp.getRoot()).toPath());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encoded once, so the cover pulled to the phone can be compared byte for byte.
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        cover = jpeg.toByteArray();
        cam = new CameraModules();
    }

    @After
    public void tearDown() throws Exception {
        cam.close();
        camera.stop();
        cloud.stop();
    }


    /**
     * Polling is handed to CloudTests.waitFor.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        CloudTests.waitFor(done);
    }

    @Test
    public void tfCardRecordingsAreListedWithTheirCoversFromTheCamera() throws Exception {
        // Two recordings today, of 125 and 30 seconds.
        camera.record("usb", CAM, today, "101500", 125, video, cover);
        camera.record("usb", CAM, today, "113000", 30, video, cover);
        CallbackImpl listed = new CallbackImpl();
        // pullFilesMode is 102 here; the time-axis query below uses 101 and also gets alarms.
        cam.module2.queryTFCardFiles("{\"oid\":\"" + CAM + "\",\"authKey\":\"k\",\"selectedDate\":\"" + today
                + "\",\"encryptMethod\":0,\"storageType\":0,\"deviceModel\":\"K549\",\"deviceAccessType\":1,"
                + "\"needSendQuery\":true,\"videoRecordMode\":1,\"pullFilesMode\":102}", listed);

        JSONObject result = JSON.parseObject((String) CameraModules.await(listed));
        assertEquals(today, result.getJSONArray("calendar").getString(0));
        JSONArray videos = result.getJSONArray("videos");
        // Videos come back newest first, 113000 ahead of 101500.
        assertEquals(2, videos.size());
        JSONObject first = videos.getJSONObject(0);
        assertEquals(CAM + "/" + today + "/" + today + "_113000.mp4", first.getString("videoPath"));
        assertEquals("00:30", first.getString("videoLength"));
        // Lengths are mm:ss: 30 s is 00:30 and 125 s is 2 minutes 5 seconds, 02:05.
        assertEquals("02:05", videos.getJSONObject(1).getString("videoLength"));

        // the cover is pulled from the camera, and the cover view shows it once it is there
        String coverPath = first.getString("imagePath");
        ImageView view = cam.view("TFImageView", "imageData", coverPath);
        waitFor(() -> new File(coverPath).exists());
        assertArrayEquals(cover, Files.readAllBytes(new File(coverPath).toPath()));
        waitFor(() -> view.getDrawable() != null);

        CallbackImpl deleted = new CallbackImpl();
        // Deleting the video on the card also removes its local cover file.
        cam.module2.deleteTFCardFiles(first.getString("videoPath"), deleted);
        assertEquals(1, CameraModules.await(deleted));
        assertFalse(new File(coverPath).exists());
    }

    /**
     * The same TF query as the first test, returning the raw JSON answer.
     */
    private String listToday() throws InterruptedException {
        CallbackImpl listed = new CallbackImpl();
        cam.module2.queryTFCardFiles("{\"oid\":\"" + CAM + "\",\"authKey\":\"k\",\"selectedDate\":\"" + today
                + "\",\"encryptMethod\":0,\"storageType\":0,\"deviceModel\":\"K549\",\"deviceAccessType\":1,"
                + "\"needSendQuery\":true,\"videoRecordMode\":1,\"pullFilesMode\":102}", listed);
        return (String) CameraModules.await(listed);
    }

    private static long tsOf(String path) {
        try {
            // Takes the name after the last slash, drops the 4-character .mp4 and parses the rest,
            // a day then _113000 for example, in local time; returns epoch milliseconds.
            return new SimpleDateFormat("yyyyMMdd_HHmmss").parse(path.substring(path.lastIndexOf('/') + 1, path.length() - 4)).getTime();
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * One download entry: videoType 1, ts from the file name, the card path, and the cover path as
     * addr.
     */
    private static String download(String path, String cover) {
        return "{\"oid\":\"" + CAM + "\",\"videoType\":1,\"ts\":" + tsOf(path)
                + ",\"path\":\"" + path + "\",\"addr\":\"" + cover + "\"}";
    }

    @Test
    public void tfVideosAreDownloadedIntoTheAlbumAndABrokenTransferIsRetried() throws Exception {
        // Two 2-second recordings; the listing puts the later one first, hence index 1 for first
        // and 0 for second.
        String first = camera.record("usb", CAM, today, "080000", 2, video, cover);
        String second = camera.record("usb", CAM, today, "090000", 2, video, cover);
        JSONArray videos = JSON.parseObject(listToday()).getJSONArray("videos");
        // Download list 0 is used throughout for this camera.
        cam.module2.needDownloadJsonString(0, true);
        cam.module2.initVideoDownloadList(0, CAM);
        cam.awaitEvent("getDownloadList", 1);   // the list is set up by a pool task of its own: starts wait for it

        camera.breakOff = first;   // the camera breaks off the first video's transfer
        cam.module2.startVideoDownload(0, "{\"a\":" + download(first, videos.getJSONObject(1).getString("imagePath"))
                + ",\"b\":" + download(second, videos.getJSONObject(0).getString("imagePath")) + "}");

        // Both reach state 6 despite the break, so the broken transfer was fetched again.
        waitFor(() -> completed() == 2);
        File[] album = new File(FileUtil.getAlbumPath(CAM)).listFiles();
        assertEquals(2, album.length);
        for (File saved : album) {
            assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
        }
        CallbackImpl all = new CallbackImpl();
        cam.module2.getAllDownloadJsonString(0, all);
        assertEquals("nothing is left to download", "{}", CameraModules.await(all));

        // the download service shows the last state in its foreground notification
        Intent last = null;
        Application app = RuntimeEnvironment.getApplication();
        // Drains the started service intents, keeping the last one.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            last = started;
        }
        assertEquals(VideoDownloadService.class.getName(), last.getComponent().getClassName());
        // That intent is replayed into a new service to read the notification it shows.
        VideoDownloadService service = Robolectric.buildService(VideoDownloadService.class, last).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(cam.context.getString(cn.com.talletia.rn.R.string.video_download_completed),
                shown.extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Counts status events whose state is 6, the state each finished download reaches in these
     * tests.
     */
    private int completed() {
        int n = 0;
        for (Object status : cam.events("getDownloadStatus")) {
            if (JSON.parseObject((String) status).getIntValue("state") == 6) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void sdCardQueryThroughRsyncSendsDatesVideosAndCovers() throws Exception {
        camera.record("usb", CAM, today, "070000", 60, video, cover);
        cam.module2.querySDCardPictureAndVideo(CAM, today, "{\"isTimeAxisQuery\":false,\"encryptMethod\":0,"
                + "\"storageType\":0,\"deviceAccessType\":1,\"downloadCoverStep\":15}");
        // Dates arrive first as a JSON array of yyyyMMdd, then the video list.
        assertEquals("[\"" + today + "\"]", cam.awaitEvent("getSdcardDate", 1));
        JSONArray videos = JSON.parseArray((String) cam.awaitEvent("getSdcardVideo", 1));
        assertEquals(CAM + "/" + today + "/" + today + "_070000.mp4", videos.getJSONObject(0).getString("videoPath"));
        String coverPath = videos.getJSONObject(0).getString("imagePath");
        // The cover file arrives after the list, so its size is polled.
        waitFor(() -> new File(coverPath).length() > 0);
        cam.module2.stopSDCardPictureAndVideo();
        cam.module2.deleteSDCardCover(coverPath);
        assertFalse(new File(coverPath).exists());
    }

    @Test
    public void nasRecordingsShowTheirCoversAndACloudPictureShowsDecrypted() throws Exception {
        camera.record("nas", CAM, today, "140000", 10, video, cover);
        CallbackImpl listed = new CallbackImpl();
        // storageType 1 and deviceAccessType 2 here, against 0 and 1 in the card queries.
        cam.module2.queryNASFiles("{\"oid\":\"" + CAM + "\",\"authKey\":\"k\",\"selectedDate\":\"" + today
                + "\",\"storageType\":1,\"deviceAccessType\":2,\"needSendQuery\":true,\"pullFilesMode\":102}", listed);
        JSONObject first = JSON.parseObject((String) CameraModules.await(listed)).getJSONArray("videos").getJSONObject(0);
        ImageView nas = cam.view("NASImageView", "imageData", first.getString("imagePath"));
        waitFor(() -> nas.getDrawable() != null);
        CallbackImpl deleted = new CallbackImpl();
        cam.module2.deleteNASFiles(first.getString("videoPath"), deleted);
        assertEquals(1, CameraModules.await(deleted));
        assertFalse(new File(first.getString("imagePath")).exists());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The cloud serves the PNG tied to the camera, a MAC and a media key; the view gets the
        // same values with the MAC in lower case and must still end with a drawable.
        cloud.addPicture("snap.png", png.toByteArray(), CAM, "AA:BB:CC:DD:EE:FF", "media-key-1");
        ImageView picture = cam.view("GlideImageView", "imageData", "{\"url\":\"" + cloud.url() + "/pic/snap.png\","
                + "\"encryptmethod\":1,\"oid\":\"" + CAM + "\",\"wlanmac\":\"aa:bb:cc:dd:ee:ff\",\"mediakey\":\"media-key-1\"}");
        waitFor(() -> picture.getDrawable() != null);
    }

    @Test
    public void tfRecordingPlaysThroughTheRelayAndTheCameraIsCheckedOnline() throws Exception {
        String path = camera.record("usb", CAM, today, "120000", 2, video, cover);
        cam.module1.setVideoType(2);
        cam.module1.getVideoPlayParam().setVideoPlayType(42);   // as the TF page's player view sets it
        // The player's start comes as a getTFVideoPlayStatus event with 1, then playback is
        // polled.
        cam.module1.getCameraIJKMediaService().tfIJKPlay(CAM, path);
        assertEquals(1, cam.awaitEvent("getTFVideoPlayStatus", 1));
        waitFor(() -> cam.module1.getCameraIJKMediaService().getIjkPlayerController().isPlayerPlaying());

        CallbackImpl online = new CallbackImpl();
        cam.module1.checkCameraOnline(CAM, online);
        assertEquals(1, CameraModules.await(online));
        // With the cloud's device status set to 0, the next check answers 0.
        cloud.devices.get(CAM).status = 0;
        CallbackImpl offline = new CallbackImpl();
        cam.module1.checkCameraOnline(CAM, offline);
        assertEquals(0, CameraModules.await(offline));
        CallbackImpl unknown = new CallbackImpl();
        cam.module1.checkCameraOnline("CM09999999", unknown);
        assertEquals("a camera that isn't listed is offline", 0, CameraModules.await(unknown));
    }

    @Test
    public void cloudShortVideoPlaysWithItsKeyAndAnAlarmClipIsDecryptedAndPlayed() throws Exception {
        File clip = PlaybackDevice.clip(tmp.newFolder("cloud"));
        cam.module1.setVideoType(3);
        // Video type 3 with a local file url; the JSON also carries the MAC and media key used for
        // the encryption keys checked below.
        cam.module1.getCameraIJKMediaService().qiuNiuIJKPlay(CAM, "{\"oid\":\"" + CAM + "\",\"ethMac\":\"AA:BB:CC:DD:EE:FF\","
                + "\"videourl\":\"" + clip + "\",\"cloud_encryptmethod\":1,\"cloud_mediakey\":\"media-key-1\",\"reqtype\":1}");
        assertEquals(62, cam.module1.getVideoPlayParam().getVideoPlayType());
        ijk.media.player.playparams.VideoEncryptParams keys =
                cam.module1.getCameraIJKMediaService().getIjkMediaPlayerHelper().getVideoEncryptParams();
        assertTrue(keys.encryptEnabled);
        assertEquals(1, keys.getEncryptMode());
        assertEquals(32, keys.sessionKey.length());
        waitFor(() -> cam.module1.getCameraIJKMediaService().getIjkPlayerController().isPlayerPlaying());

        cam.module1.getCameraIJKMediaService().stopIJKVideo();
        // the alarm clip is served encrypted with the camera's media key, a short tail left as it is
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(lib.zte.homecare.znative.ZTELib
                .getInstence().getSectetKey(CAM, "AA:BB:CC:DD:EE:FF", "media-key-1", new byte[16], 16), "AES"));
        byte[] sealed = video.clone();
        // ECB without padding takes whole blocks only: the length is rounded down to a multiple of
        // 16, so 1000 bytes would seal 992 and leave the last 8 as cloned plain bytes.
        aes.doFinal(video, 0, video.length / 16 * 16, sealed, 0);
        // The cloud answers this clip path with the sealed bytes.
        cloud.on("GET", "/clips.example/alarm.mp4", req -> sealed);
        cam.module1.setVideoType(1);
        cam.module1.getCameraIJKMediaService().qiuNiuIJKPlay(CAM, "{\"oid\":\"" + CAM + "\",\"ethMac\":\"AA:BB:CC:DD:EE:FF\","
                + "\"videourl\":\"" + cloud.url() + "/clips.example/alarm.mp4\",\"cloud_encryptmethod\":1,"
                + "\"cloud_mediakey\":\"media-key-1\",\"reqtype\":1}");
        assertEquals(61, cam.module1.getVideoPlayParam().getVideoPlayType());
        waitFor(() -> cam.module1.getCameraIJKMediaService().getIjkPlayerController().isPlayerPlaying());
    }

    @Test
    public void downloadsAreStoppedDeletedAndRestartedAsJsAsks() throws Exception {
        String first = camera.record("usb", CAM, today, "060000", 2, video, cover);
        String second = camera.record("usb", CAM, today, "061000", 2, video, cover);
        JSONArray videos = JSON.parseObject(listToday()).getJSONArray("videos");
        cam.module2.needDownloadJsonString(0, true);
        cam.module2.initVideoDownloadList(0, CAM);
        cam.awaitEvent("getDownloadList", 1);   // the list is set up by a pool task of its own: starts wait for it
        // Held until countDown below, which lets the camera finish sending.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        camera.hold = hold;   // the camera is slow to send
        // Entry a alone, used to stop, delete and restart the first video.
        String a = "{\"a\":" + download(first, videos.getJSONObject(1).getString("imagePath")) + "}";
        // one call, whose keys are queued in their order: two calls are two pool tasks that run in either order
        cam.module2.startVideoDownload(0, "{\"a\":" + download(first, videos.getJSONObject(1).getString("imagePath"))
                + ",\"b\":" + download(second, videos.getJSONObject(0).getString("imagePath")) + "}");
        // State 2 is reached while the held camera is sending the first video.
        waitFor(() -> state(first) == 2);

        CallbackImpl stopped = new CallbackImpl();
        cam.module2.stopVideoDownload(0, a, stopped);
        assertEquals(1, CameraModules.await(stopped));
        waitFor(() -> state(first) == 5);   // the callback comes at once; the downloader reports the stop after
        CallbackImpl deleted = new CallbackImpl();
        // The stopped entry is deleted, so only the second video lands in the album.
        cam.module2.deleteVideoDownload(0, a, deleted);
        assertEquals(1, CameraModules.await(deleted));
        hold.countDown();
        waitFor(() -> state(second) == 6);
        assertEquals(1, new File(FileUtil.getAlbumPath(CAM)).list().length);

        CallbackImpl again = new CallbackImpl();
        cam.module2.restartVideoDownload(0, a, again);
        // A restart answers with the entry's JSON, in state 0.
        assertEquals(0, JSON.parseObject((String) CameraModules.await(again)).getIntValue("state"));
        // The restarted first video then arrives as the album's second file.
        waitFor(() -> new File(FileUtil.getAlbumPath(CAM)).list().length == 2);
        CallbackImpl all = new CallbackImpl();
        // Deletes the camera's downloads; the callback answers 1.
        cam.module2.deleteVideosDownload(0, CAM, all);
        assertEquals(1, CameraModules.await(all));
    }

    /** The last download state JS was told for the video at that path. */
    private int state(String path) {
        return stateAt(tsOf(path));
    }

    /**
     * Walks the status events in order and keeps the last state whose ts matches, or -1 when none
     * does; ts is compared as text, so its unit must match what was sent: milliseconds for card
     * videos and alarm clips, seconds for cloud videos.
     */
    private int stateAt(long start) {
        int state = -1;
        String ts = String.valueOf(start);
        for (Object status : cam.events("getDownloadStatus")) {
            JSONObject json = JSON.parseObject((String) status);
            if (ts.equals(json.getString("ts"))) {
                state = json.getIntValue("state");
            }
        }
        return state;
    }

    @Test
    public void cloudAndAlarmVideosAreDownloadedFromTheUrlsThatTheCloudGivesAndAMissingOneFails() throws Exception {
        // the cloud also serves over https, with a certificate that the phone trusts (its platform trust is built again)
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        // The server's key and certificate come from test resources; that certificate alone goes
        // into a trust store for the client side.
        store.load(getClass().getResourceAsStream("/certs/fetch-server.p12"), "testpass".toCharArray());
        javax.net.ssl.KeyManagerFactory manager = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        manager.init(store, "testpass".toCharArray());
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(manager.getKeyManagers(), null, null);
        cloud.startHttps(ssl);
        java.security.KeyStore trusted = java.security.KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("cloud", store.getCertificate("server"));
        File trust = new File(tmp.getRoot(), "trust.p12");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(trust)) {
            trusted.store(out, "trust".toCharArray());
        }
        // The JVM-wide trust store properties point at that file.
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        // Clearing the default trust manager makes it be built again from these properties; the
        // finally clears it again once they are removed.
        ReflectionHelpers.setStaticField(Class.forName("org.conscrypt.SSLParametersImpl"), "defaultX509TrustManager", null);
        try {
            long now = System.currentTimeMillis() / 1000;
            // Each recording is 10 seconds long, starting 600, 300 and 100 seconds ago.
            cloud.addRecording(CAM, "alarm", now - 600, now - 590, video);
            cloud.addRecording(CAM, "cloud", now - 300, now - 290, video);
            cloud.addRecording(CAM, "lost", now - 100, now - 90);   // listed, but its video is gone
            cam.module2.needDownloadJsonString(0, true);
            cam.module2.initVideoDownloadList(0, CAM);
            cam.awaitEvent("getDownloadList", 1);   // the list is set up by a pool task of its own: starts wait for it
            // an alarm clip (ts in ms) over https goes to the HTTP downloader, a cloud video (ts in s) over http to VTCP
            cam.module2.startVideoDownload(0, "{\"lost\":{\"oid\":\"" + CAM + "\",\"videoType\":2,\"ts\":" + (now - 100) * 1000
                    + ",\"urlType\":\"https\"},\"alarm\":{\"oid\":\"" + CAM + "\",\"videoType\":2,\"ts\":" + (now - 600) * 1000
                    + ",\"urlType\":\"https\"},\"cloud\":{\"oid\":\"" + CAM + "\",\"videoType\":0,\"ts\":" + (now - 300)
                    + ",\"urlType\":\"http\"}}");

            waitFor(() -> {
                // the cloud video plays through in the download player as the phone's clock runs on
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                // Done when the two real videos reach state 6 and the lost one reports 9, found by
                // its ts in milliseconds.
                return completed() == 2 && stateAt((now - 100) * 1000) == 9;
            });
            File[] album = new File(FileUtil.getAlbumPath(CAM)).listFiles();
            assertEquals(2, album.length);
            for (File saved : album) {
                assertArrayEquals(video, Files.readAllBytes(saved.toPath()));
            }
            // the download service's notification reports a download done
            Intent done = null;
            Application app = RuntimeEnvironment.getApplication();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Keeps the last started intent whose vtcp_download_sate extra is 6.
                done = started.getIntExtra("vtcp_download_sate", -1) == 6 ? started : done;
            }
            VideoDownloadService service = Robolectric.buildService(VideoDownloadService.class, done).create().startCommand(0, 1).get();
            assertEquals(cam.context.getString(cn.com.talletia.rn.R.string.video_download_completed),
                    shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            ReflectionHelpers.setStaticField(Class.forName("org.conscrypt.SSLParametersImpl"), "defaultX509TrustManager", null);
        }
    }

    @Test
    public void timeAxisQueryForwardsTheAlarmsThatTheCameraRecorded() throws Exception {
        // The extra arguments add two alarms to the recording, each as type, start and stop: type
        // 2, then type 5.
        camera.record("usb", CAM, today, "101500", 125, video, cover, 2, 1797416100L, 1797416130L, 5, 1797416200L, 1797416210L);
        CallbackImpl listed = new CallbackImpl();
        cam.module2.queryTFCardFiles("{\"oid\":\"" + CAM + "\",\"authKey\":\"k\",\"selectedDate\":\"" + today
                + "\",\"storageType\":0,\"deviceAccessType\":1,\"needSendQuery\":true,\"pullFilesMode\":101}", listed);
        JSONObject result = JSON.parseObject((String) CameraModules.await(listed));
        assertEquals(CAM + "/" + today + "/" + today + "_101500.mp4",
                result.getJSONArray("videos").getJSONObject(0).getString("videoPath"));
        JSONArray alarms = JSON.parseArray((String) cam.awaitEvent("getTFCardAlarms", 1));
        assertEquals(2, alarms.size());
        assertEquals("2", alarms.getJSONObject(0).getString("alarmType"));
        // The second alarm's stop time comes back as a string.
        assertEquals("1797416210", alarms.getJSONObject(1).getString("stopTime"));
    }

    @Test
    public void anOlderCamerasSdCardIsListedWithItsThumbnails() throws Exception {
        // The older K540 camera, with shortIndex set on it.
        camera.addCamera("CM00000003", "K540", false).shortIndex = true;
        camera.record("usb", "CM00000003", today, "083000", 70, video, cover);
        // This query takes the day as yyyy-MM-dd, cut from today's yyyyMMdd.
        String day = today.substring(0, 4) + "-" + today.substring(4, 6) + "-" + today.substring(6);
        cam.module1.querySDCardPictureAndVideo("CM00000003", day, "{\"encryptMethod\":0,\"storageType\":0,"
                + "\"deviceAccessProtocol\":1}");
        assertEquals("[\"" + today + "\"]", cam.awaitEvent("getSdcardDate", 1));
        JSONObject first = JSON.parseArray((String) cam.awaitEvent("getSdcardVideo", 1)).getJSONObject(0);
        assertEquals("CM00000003/" + today + "/" + today + "_083000.mp4", first.getString("videoPath"));
        // 70 s is 01:10.
        assertEquals("01:10", first.getString("videoLength"));
        waitFor(() -> new File(first.getString("imagePath")).length() > 0);
        assertFalse("videos stay on the card", new File(first.getString("imagePath") + ".mp4").exists());
    }

    @Test
    public void aDownloadPausedByALostNetworkResumesWhenItComesBack() throws Exception {
        String path = camera.record("usb", CAM, today, "050000", 2, video, cover);
        JSONArray videos = JSON.parseObject(listToday()).getJSONArray("videos");
        cam.module2.needDownloadJsonString(0, true);
        cam.module2.initVideoDownloadList(0, CAM);
        cam.awaitEvent("getDownloadList", 1);   // the list is set up by a pool task of its own: starts wait for it
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        camera.hold = hold;
        cam.module2.startVideoDownload(0, "{\"a\":" + download(path, videos.getJSONObject(0).getString("imagePath")) + "}");
        waitFor(() -> state(path) == 2);

        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        // Holds INTERNET for the return; the capabilities set first have none, so the network
        // reads as lost.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        // A connectivity broadcast announces each change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The loss shows as state 8 inside a getDownloadList event.
        waitFor(() -> cam.events("getDownloadList").stream()
                .anyMatch(list -> ((String) list).contains("\"state\":8")));

        shadowOf(connectivity).setNetworkCapabilities(network, internet);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The camera is released only after the network is back, so the transfer finishes after
        // the resume.
        hold.countDown();
        waitFor(() -> state(path) == 6);
        assertEquals(1, new File(FileUtil.getAlbumPath(CAM)).list().length);
    }
}
