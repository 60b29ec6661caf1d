/*
 * Robolectric tests of automatic backup to the NAS, run against one NasWorld that the class starts
 * once, resets into a fresh temporary folder at the start of each test and destroys after each
 * test. The first test adds a photo to the NasMediaStore provider and a PDF under external
 * storage, then logs in. It then switches on gallery backup, file backup and all gallery types in
 * turn; after each switch it waits for one more "upload" row with status "4" and compares bytes on
 * the Samba share. The other two tests call MediaScanUtil and FileScanUtil directly for device
 * "dev1", scanning before and after a deletion and checking the row's status.
 */
package com.talletia.smarthome.nas.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import cn.com.talletia.rn.bridge.rnmodel.NASModule;

import com.facebook.react.bridge.PromiseImpl;
import com.talletia.smarthome.nas.NasMediaStore;
import com.talletia.smarthome.nas.NasWorld;
import com.talletia.smarthome.nas.db.NasDatabaseManager;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.task.NASTaskManager;

import org.junit.After;
import org.junit.AfterClass;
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
import java.util.List;

import lib.zte.router.RouterTests;
import standin.nas.RouterNasAgent;

/** Auto backup: new gallery pictures and documents are found and uploaded once the router is found. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NasAutoBackupTest {
    /**
     * Class-level folder: the NasWorld root lives here for the whole class, and each test takes a
     * new subfolder from it for its reset.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by every test in the class; the router, the Samba share and the RN module are all
     * reached through it.
     */
    private static NasWorld world;

    @BeforeClass
    public static void startNas() throws Exception {
        world = NasWorld.start(tmp.getRoot());
    }

    @AfterClass
    public static void stopNas() {
        world.close();
    }

    @After
    public void logOut() {
        // Runs after every test, so the next test's reset starts from a logged-out world.
        world.destroy();
    }

    /**
     * Writes a 64 by 48 PNG filled with one ARGB colour under DCIM/Camera on external storage,
     * creating the folders first; different colours give the photos different bytes, so byte
     * comparisons on the share can tell them apart.
     */
    private static File photo(String name, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Rows of the "upload" table for this user, router and account with status "4", ordered by
     * _id, so index 0, 1 and 2 follow the order in which the rows were added.
     */
    private static List<TransferData> uploads() {
        return NasDatabaseManager.getInstance().queryDatabase2("upload", NasWorld.USER, world.router.oid, NasWorld.ACCOUNT,
                null, "status = ?", new String[]{"4"}, null, null, "_id", null);
    }

    @Test
    public void backsUpNewPicturesAndDocumentsOnceSwitchedOn() throws Exception {
        NASModule nas = world.reset(tmp.newFolder());
        // Registers NasMediaStore under the "media" authority, so the gallery queries made by the
        // backup reach the photos added below.
        Robolectric.setupContentProvider(NasMediaStore.class, "media");
        File sunset = photo("IMG_1.png", 0xfff07828);
        NasMediaStore.add(RuntimeEnvironment.getApplication().getContentResolver(), sunset, "image/png", "Camera");
        File plan = new File(Environment.getExternalStorageDirectory(), "Documents/plan.pdf");
        plan.getParentFile().mkdirs();
        Files.write(plan.toPath(), "%PDF-1.4 the plan".getBytes());
        String oid = world.router.oid;
        // Logs in only after the photo and the PDF exist, so both are on the phone before any
        // switch starts a scan.
        world.logIn(world.deviceInfo());

        nas.setAutoGalleryBackup(NasWorld.USER, oid, NasWorld.ACCOUNT, true);
        // One row, not two: file backup is still off here, so the PDF must not be sent yet.
        RouterTests.await(() -> uploads().size() == 1, 30000);
        // Lets the world's pending work finish before the row and the share are read.
        world.awaitIdle();
        TransferData picture = uploads().get(0);
        assertEquals("4", picture.aiLabel);
        assertArrayEquals(Files.readAllBytes(sunset.toPath()),
                Files.readAllBytes(new File(world.samba.share, RouterNasAgent.MEDIA_FOLDER + "/" + picture.nasfileName).toPath()));
        assertTrue(new File(world.samba.share, RouterNasAgent.THUMBNAIL_FOLDER + "/" + picture.nasfileName).length() > 0);

        nas.setAutoFileBackup(NasWorld.USER, oid, NasWorld.ACCOUNT, true);
        RouterTests.await(() -> uploads().size() == 2, 30000);
        world.awaitIdle();
        // Index 1 is the document, because the rows are ordered by _id and the photo was added
        // first.
        TransferData document = uploads().get(1);
        assertEquals(plan.getAbsolutePath(), document.originalFilePath);
        assertArrayEquals(Files.readAllBytes(plan.toPath()),
                Files.readAllBytes(new File(world.samba.share, RouterNasAgent.FILE_FOLDER + "/" + document.nasfileName).toPath()));
        PromiseImpl fileBackup = new PromiseImpl();
        nas.getAutoFileBackup(NasWorld.USER, oid, NasWorld.ACCOUNT, fileBackup);
        // getAutoFileBackup reads back the switch just turned on, so its promise settles with
        // true.
        assertEquals(true, NasWorld.settled(fileBackup));

        File sky = photo("IMG_2.png", 0xff3070e0);
        // The second photo is added while gallery backup is on; the test then turns on all gallery
        // types and waits for a third row.
        Uri skyUri = NasMediaStore.add(RuntimeEnvironment.getApplication().getContentResolver(), sky, "image/png", "Camera");
        nas.setAllGalleryBackupTypes(NasWorld.USER, oid, NasWorld.ACCOUNT, true);
        RouterTests.await(() -> uploads().size() == 3, 30000);
        world.awaitIdle();
        TransferData second = uploads().get(2);
        assertEquals(skyUri.toString(), second.uri);
        // Same kind of photo as the first, yet this row is expected to carry aiLabel "3" where the
        // first carried "4".
        assertEquals("3", second.aiLabel);
        // the file scan may ask again for a photo the NAS holds; the router says so and it is not sent again
        assertEquals(2, new File(world.samba.share, RouterNasAgent.MEDIA_FOLDER).list((d, n) -> n.endsWith(".png") && !n.equals("sunset.png")).length);
        // A single entry in the file folder means the PDF was uploaded once across all three
        // switches.
        assertEquals(1, new File(world.samba.share, RouterNasAgent.FILE_FOLDER).list().length);
    }

    @Test
    public void galleryScanQueuesVideosWithTheirLengthButNotWhatCameFromTheNasAndDropsDeletedOnes() throws Exception {
        // No login here: the scan is called directly and only writes the database.
        world.reset(tmp.newFolder());
        Robolectric.setupContentProvider(NasMediaStore.class, "media");
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_1.mp4");
        clip.getParentFile().mkdirs();
        // The clip is 2048 zero bytes; it only has to exist for the media entry.
        Files.write(clip.toPath(), new byte[2048]);
        Uri uri = NasMediaStore.add(RuntimeEnvironment.getApplication().getContentResolver(), clip, "video/mp4", "Camera");
        // This clip lies in Downloads/NAS/<account>/video, the folder layout the download tests
        // use for files fetched from the NAS.
        File fromNas = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "NAS/" + NasWorld.ACCOUNT + "/video/VID_0.mp4");
        fromNas.getParentFile().mkdirs();
        Files.write(fromNas.toPath(), new byte[1024]);
        NasMediaStore.add(RuntimeEnvironment.getApplication().getContentResolver(), fromNas, "video/mp4", "video");
        NASTaskManager.getsInstance();

        MediaScanUtil.getInstance(RuntimeEnvironment.getApplication().getContentResolver())
                .scanImagesAndVideos(NasWorld.USER, "dev1", NasWorld.ACCOUNT);
        // Reads the "autoBackup" rows of type "video" queued for "dev1".
        List<TransferData> queued = NasDatabaseManager.getInstance().getTransferData("autoBackup", NasWorld.USER, "dev1",
                NasWorld.ACCOUNT, 10, new String[]{"video"}, null);
        // Only one clip is queued: the gallery clip, not the one in the NAS download folder.
        assertEquals(1, queued.size());
        assertEquals(uri.toString(), queued.get(0).uri);
        assertEquals("2000", queued.get(0).videoTime);

        // the clip deleted from the gallery: the next scan drops it from the backup queue
        RuntimeEnvironment.getApplication().getContentResolver().delete(uri, null, null);
        MediaScanUtil.getInstance(null).scanImagesAndVideos(NasWorld.USER, "dev1", NasWorld.ACCOUNT);
        // The deleted clip's row stays in the "upload" table, with status 5.
        assertEquals(5, NasDatabaseManager.getInstance().queryDatabase2("upload", NasWorld.USER, "dev1", NasWorld.ACCOUNT,
                null, "uri = ?", new String[]{uri.toString()}, null, null, null, null).get(0).status);
    }

    @Test
    public void fileScanDropsTheDocumentDeletedFromItsFolder() throws Exception {
        world.reset(tmp.newFolder());
        NASTaskManager.getsInstance();
        // Folder name with a space and parentheses, so the scan is checked on such a path.
        File plan = new File(Environment.getExternalStorageDirectory(), "Documents (2)/plan.pdf");
        plan.getParentFile().mkdirs();
        Files.write(plan.toPath(), "%PDF-1.4 the plan".getBytes());
        FileScanUtil scan = FileScanUtil.getInstance(RuntimeEnvironment.getApplication());
        scan.scanDirectory(plan.getParentFile(), NasWorld.USER, "dev1", NasWorld.ACCOUNT);
        plan.delete();
        // Second scan of the same folder after the file is gone.
        scan.scanDirectory(plan.getParentFile(), NasWorld.USER, "dev1", NasWorld.ACCOUNT);
        List<TransferData> rows = NasDatabaseManager.getInstance().queryDatabase2("upload", NasWorld.USER, "dev1", NasWorld.ACCOUNT,
                null, "originalFilePath = ?", new String[]{plan.getAbsolutePath()}, null, null, null, null);
        // Still a single row for the path, not a duplicate, and its status is 5.
        assertEquals(1, rows.size());
        assertEquals(5, rows.get(0).status);
    }
}
