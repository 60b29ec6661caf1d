/*
 * Drives the SMB module through an RN host against one real Samba server. The server is started
 * once for the class over a temporary folder, so every effect can be checked directly on disk
 * under samba.share. Each test gets a new NasRn host in a folder of its own and destroys it
 * afterwards, while the server lives across tests. settle waits up to 20 s and insists on
 * resolution, whereas connect returns null on rejection so a failed login can be asserted. The
 * long test walks the module's operations in order, each step relying on the files and connection
 * the earlier ones left behind.
 */
package cn.com.talletia.rn.bridge.rnmodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.talletia.smarthome.nas.NasMediaStore;
import com.talletia.smarthome.nas.NasRn;
import com.talletia.smarthome.nas.NasSamba;

import org.json.JSONArray;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** SMB browsing from JS: SmbUtilsModule, from the app's package list, against the NAS's Samba. */
@RunWith(RobolectricTestRunner.class)
public class SmbUtilsModuleTest {
    /**
     * As a class rule the folder lives exactly as long as the server that shares it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static NasSamba samba;
    private NasRn rn;
    private SmbUtilsModule smb;

    @BeforeClass
    public static void startSamba() throws Exception {
        samba = NasSamba.start(tmp.getRoot());
    }

    @AfterClass
    public static void stopSamba() {
        samba.close();
    }

    @Before
    public void setUp() throws Exception {
        // A new host per test, so each test connects before using the share.
        rn = new NasRn(tmp.newFolder());
        smb = rn.module("SmbUtilsModule");
    }

    @After
    public void tearDown() {
        rn.destroy();
    }

    private static Object settle(PromiseImpl promise) throws InterruptedException {
        assertTrue("the promise settles", promise.await(20000));
        // The rejection message goes into the failure text, so a failed SMB call shows its reason.
        assertTrue("resolved, not rejected: " + promise.getMessage(), promise.isResolved());
        return promise.getValue();
    }

    private Object connect(String password) throws InterruptedException {
        PromiseImpl promise = new PromiseImpl();
        smb.connectSmb(samba.address, NasSamba.USER, password, NasSamba.USER, promise);
        assertTrue(promise.await(20000));
        // null marks a rejected connection, letting callers assert on either outcome.
        return promise.isResolved() ? promise.getValue() : null;
    }

    @Test
    public void aMissingFolderOrFileAnswersFalse() throws Exception {
        // A successful connection resolves the listing of the share's root as an array.
        assertTrue(connect(NasSamba.PASSWORD) instanceof ReadableArray);
        PromiseImpl info = new PromiseImpl();
        smb.infoListSmb("Nothing", info);
        // A missing folder and the rename of a missing file both resolve false instead of
        // rejecting, and the rename creates nothing on disk.
        assertEquals(false, settle(info));
        PromiseImpl renamed = new PromiseImpl();
        smb.renameSmb("gone.txt", "moved.txt", false, renamed);
        assertEquals(false, settle(renamed));
        assertFalse(new File(samba.share, "moved.txt").exists());
    }

    @Test
    public void browsesCreatesRenamesTransfersAndDeletesOnTheShare() throws Exception {
        PromiseImpl promise = new PromiseImpl();
        smb.connectSmb(samba.address, NasSamba.USER, "wrong-password", NasSamba.USER, promise);
        assertTrue(promise.await(20000));
        assertTrue(promise.isRejected());
        // A wrong password rejects, and the message carries the SMB status STATUS_LOGON_FAILURE.
        assertTrue(promise.getMessage(), promise.getMessage().contains("STATUS_LOGON_FAILURE"));

        List<Object> root = ((ReadableArray) connect(NasSamba.PASSWORD)).toArrayList();
        // The root holds notes.txt and the Media folder, the files the server was started with.
        assertTrue(root.toString(), root.contains("notes.txt") && root.contains("Media"));
        PromiseImpl connected = new PromiseImpl();
        smb.isFolderConnectedSmb(NasSamba.USER, connected);
        assertEquals(true, settle(connected));

        PromiseImpl info = new PromiseImpl();
        smb.infoListSmb("Media", info);
        // Each entry is a JSON string: sunset.png is typed picture, and its size equals the file's
        // byte length on disk.
        List<Object> media = ((ReadableArray) settle(info)).toArrayList();
        assertEquals(1, media.size());
        JSONObject png = new JSONObject((String) media.get(0));
        assertEquals("sunset.png", png.getString("name"));
        assertEquals("picture", png.getString("type"));
        assertEquals(new File(samba.share, "Media/sunset.png").length(), png.getLong("size"));

        PromiseImpl tree = new PromiseImpl();
        smb.listAllDescendants("", tree);
        // The whole tree arrives as one JSON string of two root entries. The folder carries its
        // children, and the other entry, notes.txt, is typed document.
        JSONArray all = new JSONArray((String) settle(tree));
        assertEquals(2, all.length());
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (entry.getString("name").equals("Media")) {
                assertEquals("folder", entry.getString("type"));
                assertEquals("sunset.png", entry.getJSONArray("children").getJSONObject(0).getString("name"));
            } else {
                assertEquals("document", entry.getString("type"));
            }
        }

        PromiseImpl folder = new PromiseImpl();
        smb.createFolderSmb("Docs", folder);
        assertEquals(true, settle(folder));
        PromiseImpl created = new PromiseImpl();
        // Paths are relative to the share root, and the second argument becomes the file's text.
        smb.createFileSmb("Docs/todo.txt", "buy milk", created);
        assertEquals(true, settle(created));
        PromiseImpl renamed = new PromiseImpl();
        // Both names are full relative paths, and the disk checks confirm the content moved and
        // the old name is gone.
        smb.renameSmb("Docs/todo.txt", "Docs/done.txt", false, renamed);
        assertEquals(true, settle(renamed));
        assertEquals("buy milk", new String(Files.readAllBytes(new File(samba.share, "Docs/done.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(samba.share, "Docs/todo.txt").exists());

        // The download lands in the public Downloads directory, which the test creates first.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        PromiseImpl download = new PromiseImpl();
        smb.downloadFileSmb("notes.txt", "notes.txt", download);
        assertEquals(true, settle(download));
        assertArrayEquals(Files.readAllBytes(new File(samba.share, "notes.txt").toPath()),
                Files.readAllBytes(new File(downloads, "notes.txt").toPath()));
        // The first recorded download event already reports progress 100 for this file, along with
        // its remote path.
        ReadableMap done = (ReadableMap) rn.events("download").get(0);
        assertEquals(100, done.getInt("progress"));
        assertEquals("notes.txt", done.getString("remoteFilePath"));

        // The upload source is given relative to external storage, so Documents/plan.txt names the
        // file written here.
        File local = new File(Environment.getExternalStorageDirectory(), "Documents/plan.txt");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "the plan".getBytes(StandardCharsets.UTF_8));
        PromiseImpl upload = new PromiseImpl();
        smb.uploadFileSmb("Documents/plan.txt", "Docs/plan.txt", upload);
        assertEquals(true, settle(upload));
        PromiseImpl uriUpload = new PromiseImpl();
        // The second upload reads through a content URI from a media provider registered under the
        // authority "media", with the byte count passed explicitly.
        Robolectric.setupContentProvider(NasMediaStore.class, "media");
        Uri picked = NasMediaStore.add(RuntimeEnvironment.getApplication().getContentResolver(), local, "text/plain", "Documents");
        smb.uploadFileSmbWithUri(picked.toString(), "Docs/plan2.txt", (int) local.length(), uriUpload);
        assertEquals(true, settle(uriUpload));
        for (String name : new String[]{"plan.txt", "plan2.txt"}) {
            assertEquals("the plan", new String(Files.readAllBytes(new File(samba.share, "Docs/" + name).toPath()), StandardCharsets.UTF_8));
        }
        // The two uploads leave two upload events.
        assertEquals(2, rn.events("upload").size());

        PromiseImpl deleted = new PromiseImpl();
        smb.deleteFileSmb("Docs/done.txt", deleted);
        assertEquals(true, settle(deleted));
        PromiseImpl folderDeleted = new PromiseImpl();
        // Docs still holds plan.txt and plan2.txt at this point, so deleting the folder also
        // removes its contents.
        smb.deleteFolderSmb("Docs", folderDeleted);
        assertEquals(true, settle(folderDeleted));
        assertFalse(new File(samba.share, "Docs").exists());

        PromiseImpl closed = new PromiseImpl();
        smb.closeSmb(closed);
        assertEquals(true, settle(closed));
        PromiseImpl list = new PromiseImpl();
        // After closing, a listing resolves false rather than rejecting, which shows the
        // connection is gone.
        smb.listSmb("", list);
        assertEquals(false, settle(list));
    }
}
