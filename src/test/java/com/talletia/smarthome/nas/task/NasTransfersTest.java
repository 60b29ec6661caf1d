package com.talletia.smarthome.nas.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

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
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import lib.zte.router.RouterTests;

/** NAS transfers: the router places uploads and gives the Samba login, the files go over SMB. */
@RunWith(RobolectricTestRunner.class)
public class NasTransfersTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static NasWorld world;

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
        world.reset();
        world.logIn(world.deviceInfo());
    }

    @After
    public void logOut() {
        world.unregister();
    }

    private static List<TransferData> rows(String table) {
        return NasDatabaseManager.getInstance().queryDatabase2(table, NasWorld.USER, world.router.oid, NasWorld.ACCOUNT,
                null, null, null, null, null, null, null);
    }

    @Test
    public void uploadGoesWhereTheRouterSaysAndIsReported() throws Exception {
        File report = new File(Environment.getExternalStorageDirectory(), "Documents/report.pdf");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "%PDF-1.4 a report".getBytes());
        TransferData data = new TransferData();
        data.originalFilePath = report.getAbsolutePath();
        data.originalFileName = report.getName();
        data.fileSize = String.valueOf(report.length());
        data.fileType = "file";
        data.taskType = "upLoad";
        data.uri = "";

        NASTaskManager.getsInstance().uploadFiles(world.router.oid, NasWorld.ACCOUNT, false, Collections.singletonList(data));
        RouterTests.await(() -> world.events("NASupLoad").stream().anyMatch(e -> e.optInt("status") == 4), 20000);

        TransferData row = rows("upload").get(0);
        assertEquals(4, row.status);
        assertTrue(row.nasfileName, row.nasfileName.endsWith(".pdf"));
        File onNas = new File(world.samba.share, "Files/" + row.nasfileName);
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(onNas.toPath()));
        JSONObject upload = world.agent.uploads.get(row.nasFileId);
        RouterTests.await(() -> upload.optBoolean("reported"), 10000);
        RouterTests.await(() -> rows("upload").get(0).reportStatus, 10000);
        world.awaitIdle();
    }

    @Test
    public void downloadWithAWrongPasswordFailsAndResumesWithTheRightOne() throws Exception {
        TransferData data = new TransferData();
        data.nasFileId = "M7";
        data.nasFilePath = "Media";
        data.nasfileName = "sunset.png";
        data.originalFileName = "sunset.png";
        data.fileType = "image/png";
        data.fileSize = "0";
        data.taskType = "Download";
        data.nasIp = world.samba.address;
        List<TransferData> list = Collections.singletonList(data);

        NASTaskManager.getsInstance().downloadFiles(world.router.oid, NasWorld.ACCOUNT, NasSamba.USER, "wrong", false, list);
        RouterTests.await(() -> world.events("NASDownload").stream().anyMatch(e -> e.optInt("status") == 3), 20000);
        assertEquals(4, world.events("NASDownload").stream().filter(e -> e.optInt("status") == 3).findFirst().get().getInt("failReason"));
        world.awaitIdle();

        NASTaskManager.getsInstance().pauseFiles(world.router.oid, NasWorld.ACCOUNT, "Download", list, false);
        RouterTests.await(() -> rows("download").get(0).status == 2, 10000);

        NASTaskManager.getsInstance().resumeFiles(world.router.oid, NasWorld.ACCOUNT, NasSamba.USER, NasSamba.PASSWORD, "Download", list, false);
        RouterTests.await(() -> world.events("NASDownload").stream().anyMatch(e -> e.optInt("status") == 4), 20000);
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "NAS/" + NasWorld.ACCOUNT + "/image/sunset.png");
        assertArrayEquals(Files.readAllBytes(new File(world.samba.share, "Media/sunset.png").toPath()), Files.readAllBytes(local.toPath()));
        world.awaitIdle();

        NASTaskManager.getsInstance().deleteFiles(world.router.oid, NasWorld.ACCOUNT, "Download", list, false);
        RouterTests.await(() -> rows("download").get(0).status == 5, 10000);
        NasDatabaseManager.getInstance().deleteTransferData("Download", NasWorld.USER, world.router.oid, NasWorld.ACCOUNT, list, true);
        assertTrue(rows("download").isEmpty());
    }
}
