/*
 * Robolectric tests of NAS uploads and downloads through NASModule, each starting from a reset
 * NasWorld that is logged in before and destroyed after the test. Upload and download lists are
 * built as alternating key/value string arrays passed to NasWorld.files. Results are read from
 * "NASupLoad" and "NASDownload" events, the RouterNasAgent's record of placed uploads, the Samba
 * share and the "upload" and "download" tables. Two tests build a DownloadTask directly: one lets
 * it run out of files and counts how often it reports its end; the other sets up a running task,
 * pauses two of its files, drops Wi-Fi and resumes, using an empty job on the manager's executor
 * as a barrier.
 */
package com.talletia.smarthome.nas.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import cn.com.talletia.rn.bridge.rnmodel.NASModule;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.share.DiskShare;
import com.talletia.smarthome.nas.NasMediaStore;
import com.talletia.smarthome.nas.NasSamba;
import com.talletia.smarthome.nas.NasWorld;
import com.talletia.smarthome.nas.db.NasDatabaseManager;
import com.talletia.smarthome.nas.entity.TransferData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lib.zte.router.RouterTests;
import standin.nas.RouterNasAgent;

/** NAS transfers: the router places uploads and gives the Samba login, the files go over SMB. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NasTransfersTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static NasWorld world;
    /**
     * Module returned by the reset, replaced for each test.
     */
    private NASModule nas;

    @BeforeClass
    public static void startNas() throws Exception {
        world = NasWorld.start(tmp.getRoot());
    }

    @AfterClass
    public static void stopNas() {
        world.close();
    }

    @Before
    public void logIn() throws Exception {
        nas = world.reset(tmp.newFolder());
        world.logIn(world.deviceInfo());
    }

    @After
    public void logOut() {
        world.destroy();
    }

    /**
     * Every row of the given table for this user, router and account, with no filter or order.
     */
    private static List<TransferData> rows(String table) {
        return NasDatabaseManager.getInstance().queryDatabase2(table, NasWorld.USER, world.router.oid, NasWorld.ACCOUNT,
                null, null, null, null, null, null, null);
    }

    /** A file to upload as JS lists it. */
    private static String[] upload(File file, String fileType, String uri) {
        // Keys and values alternate; fileSize comes from file.length() and modifyTime from
        // lastModified(), so the file has to exist when this is called.
        return new String[]{"originalFilePath", file.getAbsolutePath(), "originalFileName", file.getName(),
                "fileSize", String.valueOf(file.length()), "fileType", fileType, "taskType", "upLoad", "uri", uri,
                "modifyTime", String.valueOf(file.lastModified())};
    }

    /**
     * Writes the bytes under external storage, creating the parent folders first.
     */
    private static File file(String path, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void photoAndDocumentGoWhereTheRouterSaysAndAreReported() throws Exception {
        Robolectric.setupContentProvider(NasMediaStore.class, "media");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff808080);
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_9.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = NasMediaStore.add(RuntimeEnvironment.getApplication().getContentResolver(), photo, "image/png", "Camera");
        File report = file("Documents/report.pdf", "%PDF-1.4 a report".getBytes());

        PromiseImpl queued = new PromiseImpl();
        nas.uploadFiles(world.router.oid, NasWorld.ACCOUNT, false,
                NasWorld.files(upload(photo, "image/png", uri.toString()), upload(report, "file", "")), queued);
        assertEquals(true, NasWorld.settled(queued));
        // Waits for two status-4 upload events, one for each file.
        RouterTests.await(() -> world.events("NASupLoad").stream().filter(e -> e.optInt("status") == 4).count() == 2, 30000);

        for (TransferData row : rows("upload")) {
            assertEquals(4, row.status);
            // Rows are matched to their source by isImageType, not by order, since either upload
            // may finish first.
            boolean isPhoto = row.isImageType();
            File source = isPhoto ? photo : report;
            String folder = isPhoto ? RouterNasAgent.MEDIA_FOLDER : RouterNasAgent.FILE_FOLDER;
            assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(world.samba.share, folder + "/" + row.nasfileName).toPath()));
            // The agent keeps each placed upload under its nasFileId; the test waits until that
            // entry is marked reported.
            JSONObject placed = world.agent.uploads.get(row.nasFileId);
            RouterTests.await(() -> placed.optBoolean("reported"), 30000);
        }
        // One thumbnail in all: the photo has one, the document none.
        assertTrue(new File(world.samba.share, RouterNasAgent.THUMBNAIL_FOLDER).list().length == 1);
        RouterTests.await(() -> rows("upload").stream().allMatch(r -> r.reportStatus), 30000);
        world.awaitIdle();
    }

    @Test
    public void anUploadWhoseFileIsGoneFailsAndTheQueueEnds() throws Exception {
        // The list is built while the file still exists, since upload() reads its size and time;
        // the file is then deleted so the task meets a missing file.
        File gone = file("Documents/gone.txt", "soon gone".getBytes());
        ReadableArray list = NasWorld.files(upload(gone, "file", ""));
        gone.delete();
        nas.uploadFiles(world.router.oid, NasWorld.ACCOUNT, false, list, new PromiseImpl());
        RouterTests.await(() -> world.events("NASupLoad").stream().anyMatch(e -> e.optInt("status") == 3), 30000);
        // The failed row records 4 in its fail field.
        assertEquals(4, rows("upload").get(0).fail);
        world.awaitIdle();
    }

    @Test
    public void anUploadWhoseSizeIsNotGivenStillEndsItsTask() throws Exception {
        File memo = file("Documents/memo.txt", "no size given".getBytes());
        // The entry has no fileSize key, unlike the lists built by upload().
        nas.uploadFiles(world.router.oid, NasWorld.ACCOUNT, false, NasWorld.files(new String[]{"originalFilePath", memo.getAbsolutePath(),
                "originalFileName", memo.getName(), "fileType", "file", "taskType", "upLoad", "uri", ""}), new PromiseImpl());
        // the request to the router cannot be built; the task must still end and leave the manager's list
        world.awaitIdle();
    }

    @Test
    public void downloadWithAWrongPasswordFailsAndResumesWithTheRightOne() throws Exception {
        // Download entry for Media/sunset.png on the share, with fileSize "0".
        ReadableArray list = NasWorld.files(new String[]{"nasFileId", "M7", "nasFilePath", "Media", "nasfileName", "sunset.png",
                "originalFileName", "sunset.png", "fileType", "image/png", "fileSize", "0", "taskType", "Download",
                "nasIP", world.samba.address});
        String oid = world.router.oid;

        nas.downloadFiles(oid, NasWorld.ACCOUNT, NasSamba.USER, "wrong", false, list, new PromiseImpl());
        RouterTests.await(() -> world.events("NASDownload").stream().anyMatch(e -> e.optInt("status") == 3), 30000);
        // The first status-3 event carries failReason 4.
        assertEquals(4, world.events("NASDownload").stream().filter(e -> e.optInt("status") == 3).findFirst().get().getInt("failReason"));
        world.awaitIdle();

        // Pausing the failed download is awaited through the row's status becoming 2.
        nas.pauseFiles(oid, NasWorld.ACCOUNT, "Download", list, false, new PromiseImpl());
        RouterTests.await(() -> rows("download").get(0).status == 2, 30000);

        // The same entry resumed with the right password.
        nas.resumeFiles(oid, NasWorld.ACCOUNT, NasSamba.USER, NasSamba.PASSWORD, "Download", list, false, new PromiseImpl());
        RouterTests.await(() -> world.events("NASDownload").stream().anyMatch(e -> e.optInt("status") == 4), 30000);
        // An image/png download lands under Downloads/NAS/<account>/image.
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "NAS/" + NasWorld.ACCOUNT + "/image/sunset.png");
        assertArrayEquals(Files.readAllBytes(new File(world.samba.share, "Media/sunset.png").toPath()), Files.readAllBytes(local.toPath()));
        world.awaitIdle();

        // deleteFiles keeps the row and sets its status to 5; deleteDbFiles then removes it.
        nas.deleteFiles(oid, NasWorld.ACCOUNT, "Download", list, false, new PromiseImpl());
        RouterTests.await(() -> rows("download").get(0).status == 5, 30000);
        PromiseImpl dropped = new PromiseImpl();
        nas.deleteDbFiles(NasWorld.USER, oid, NasWorld.ACCOUNT, "Download", list, dropped);
        assertEquals(true, NasWorld.settled(dropped));
        assertTrue(rows("download").isEmpty());
    }

    @Test
    public void aDownloadTaskThatRunsOutOfFilesEndsOnce() throws Exception {
        // The row goes straight into the database, without NASModule.
        TransferData data = new TransferData();
        data.nasFileId = "M9";
        data.nasFilePath = "Media";
        data.nasfileName = "sunset.png";
        data.fileType = "image/png";
        data.taskType = "Download";
        data.nasIp = world.samba.address;
        NasDatabaseManager.getInstance().insertTransferData("Download", NasWorld.USER, world.router.oid, NasWorld.ACCOUNT, Collections.singletonList(data));
        AtomicInteger finished = new AtomicInteger();
        // The listener counts how often the task reports its end.
        DownloadTask task = new DownloadTask("Download", (taskType, user, device, account) -> finished.incrementAndGet());
        task.setTaskTag(NasWorld.USER, world.router.oid, NasWorld.ACCOUNT);
        task.setCommonData(NasSamba.USER, NasSamba.PASSWORD);

        task.startTask();
        // True only if the task's own executor shut down within 30 seconds, i.e. the task stopped
        // by itself after its last file.
        assertTrue(task.executorService.awaitTermination(30, TimeUnit.SECONDS));
        assertEquals(4, rows("download").get(0).status);
        // The end was reported exactly once.
        assertEquals(1, finished.get());
    }

    @Test
    public void aFileMarkedReadOnlyOnTheNasDownloads() throws Exception {
        byte[] content = "kept as it is".getBytes();
        // The file is written straight into the share folder, then marked read-only through SMB.
        Files.write(new File(world.samba.share, "Media/kept.txt").toPath(), content);
        // DONT_SET for the four times leaves them as they are; only the attribute field is set.
        FileBasicInformation readOnly = new FileBasicInformation(FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET,
                FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET, FileAttributes.FILE_ATTRIBUTE_READONLY.getValue());
        // Logs in with the Samba user and opens the share of the same name.
        try (SMBClient client = new SMBClient(); Connection connection = client.connect(world.samba.address);
             DiskShare share = (DiskShare) connection.authenticate(new AuthenticationContext(NasSamba.USER,
                     NasSamba.PASSWORD.toCharArray(), null)).connectShare(NasSamba.USER)) {
            share.setFileInformation("Media/kept.txt", readOnly);
        }
        ReadableArray list = NasWorld.files(new String[]{"nasFileId", "M8", "nasFilePath", "Media", "nasfileName", "kept.txt",
                "originalFileName", "kept.txt", "fileType", "file", "fileSize", "0", "taskType", "Download",
                "nasIP", world.samba.address});
        nas.downloadFiles(world.router.oid, NasWorld.ACCOUNT, NasSamba.USER, NasSamba.PASSWORD, false, list, new PromiseImpl());
        // Either status ends the wait, so a failure shows at once instead of after the timeout;
        // the status asserted below must still be 4.
        RouterTests.await(() -> world.events("NASDownload").stream().anyMatch(e -> e.optInt("status") == 3 || e.optInt("status") == 4), 30000);
        world.awaitIdle();
        assertEquals(4, rows("download").get(0).status);
        // A fileType of "file" lands under Downloads/NAS/<account>/file.
        assertArrayEquals(content, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "NAS/" + NasWorld.ACCOUNT + "/file/kept.txt").toPath()));
    }

    @Test
    public void pausingTheRunningFileWithOthersTakesThemAllOffTheQueueAndAResumeOffTheLanLeavesThemWaiting() throws Exception {
        String oid = world.router.oid;
        NASTaskManager manager = NASTaskManager.getsInstance();
        List<TransferData> files = new ArrayList<>();
        // Three download rows carrying nothing but their id and task type.
        for (String id : new String[]{"M1", "M2", "M3"}) {
            TransferData data = new TransferData();
            data.nasFileId = id;
            data.taskType = "Download";
            files.add(data);
        }
        NasDatabaseManager.getInstance().insertTransferData("Download", NasWorld.USER, oid, NasWorld.ACCOUNT, files);
        // a download task as it stands while M1 is being transferred and M2, M3 wait
        DownloadTask task = new DownloadTask("Download", manager);
        task.setTaskTag(NasWorld.USER, oid, NasWorld.ACCOUNT);
        task.transferList.addAll(files);
        task.currentData = files.get(0);
        task.status = TaskStatus.DOING;
        // Registered with the manager, so pauseFiles and resumeFiles find this task.
        manager.addTask(task);
        // The running file M1 and the waiting M2 are selected; M3 is not.
        ReadableArray selected = NasWorld.files(new String[]{"nasFileId", "M1"}, new String[]{"nasFileId", "M2"});

        nas.pauseFiles(oid, NasWorld.ACCOUNT, "Download", selected, false, new PromiseImpl());
        // An empty job submitted after the pause and awaited serves as a barrier on
        // manager.executor before the checks.
        manager.executor.submit(() -> { }).get();
        // The pause sets status 2 on the same object the task holds as currentData.
        assertEquals(2, files.get(0).status);
        // M2 is gone from the task's list, while M1 and the unselected M3 remain in their order.
        assertEquals(Arrays.asList(files.get(0), files.get(2)), new ArrayList<>(task.transferList));

        // Wi-Fi lost: the LAN task is quit and not started again (its executor is shut down); the files wait for the LAN
        manager.updateWifiState(false);
        nas.resumeFiles(oid, NasWorld.ACCOUNT, NasSamba.USER, NasSamba.PASSWORD, "Download", selected, false, new PromiseImpl());
        manager.executor.submit(() -> { }).get();
        // The quit task is finished.
        assertEquals(TaskStatus.FINISHED, task.status);
        // Every row is left at status 0.
        assertTrue(rows("download").stream().allMatch(r -> r.status == 0));
    }
}
