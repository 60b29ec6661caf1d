/*
 * Checks, through the NASModule of a fresh React instance, how transfer records are stored, read
 * and removed. Rows are written with NasDatabaseManager and read back two ways: queryDatabase1
 * takes raw SQL, and queryDatabase2 takes table, user, device, account, selection, order and
 * paging. Finally the records are cleared together with their account. setUp nulls the task
 * manager, database and settings instances before building the React instance, in a new temporary
 * folder for each test, and tearDown destroys that instance. Promises are read through
 * NasWorld.settled, which fails the test when a promise is rejected or times out.
 */
package com.talletia.smarthome.nas.db;

import static org.junit.Assert.assertEquals;

import cn.com.talletia.rn.bridge.rnmodel.NASModule;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.talletia.smarthome.nas.NasRn;
import com.talletia.smarthome.nas.NasWorld;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.settings.NASSettings;
import com.talletia.smarthome.nas.task.NASTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Transfer records: one upload and one download table per user, device and NAS account, read by JS. */
@RunWith(RobolectricTestRunner.class)
public class NasRecordsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NasRn rn;
    private NASModule nas;

    @Before
    public void setUp() throws Exception {
        // Nulling these static instances before the React instance is built means any that are
        // needed are made anew during this test.
        NASTaskManager.instance = null;
        NasDatabaseManager.instance = null;
        NASSettings.instance = null;
        rn = new NasRn(tmp.newFolder());
        nas = rn.module("NASModule");
    }

    @After
    public void tearDown() {
        rn.destroy();
    }

    /**
     * Builds a download record with only the id, name, folder, mime type and task type that these
     * checks read or need.
     */
    private static TransferData download(String id, String name) {
        TransferData data = new TransferData();
        data.nasFileId = id;
        data.nasfileName = name;
        data.nasFilePath = "Media";
        data.fileType = "image/png";
        data.taskType = "Download";
        return data;
    }

    /**
     * Runs queryDatabase2 for NasWorld.USER on device dev1 with the given table, account,
     * selection and arguments, ordered by _id, and waits for the rows.
     */
    private ReadableArray query(String table, String account, String selection, String... args) throws Exception {
        PromiseImpl promise = new PromiseImpl();
        WritableNativeArray selectionArgs = new WritableNativeArray();
        for (String arg : args) {
            selectionArgs.pushString(arg);
        }
        nas.queryDatabase2(table, NasWorld.USER, "dev1", account, null, selection, selectionArgs, "_id", null, null, null, promise);
        return (ReadableArray) NasWorld.settled(promise);
    }

    @Test
    public void recordsAreKeptPerAccountQueriedAndDroppedWithTheAccount() throws Exception {
        NasDatabaseManager db = NasDatabaseManager.getInstance();
        String user = NasWorld.USER;
        // acc1 gets two rows and acc2 one, all for the same user and device, so the reads below
        // show that the accounts' records are kept apart.
        db.insertTransferData("Download", user, "dev1", "acc1", Arrays.asList(download("M1", "a.png"), download("M2", "b.png")));
        db.insertTransferData("Download", user, "dev1", "acc2", Collections.singletonList(download("M3", "c.png")));

        PromiseImpl all = new PromiseImpl();
        // The raw SQL names acc1's download table directly; it must hold both rows, with b.png
        // second in _id order.
        nas.queryDatabase1("select * from user_dev1_acc1_download order by _id", all);
        ReadableArray rows = (ReadableArray) NasWorld.settled(all);
        assertEquals(2, rows.size());
        assertEquals("b.png", rows.getMap(1).getString("nasfileName"));
        assertEquals("c.png", query("download", "acc2", "nasFileId = ?", "M3").getMap(0).getString("nasfileName"));
        PromiseImpl page = new PromiseImpl();
        // Sorting by _id descending gives b.png then a.png; with the two "1" paging arguments only
        // a.png, the second of those, comes back.
        nas.queryDatabase2("download", user, "dev1", "acc1", null, null, null, "_id DESC", "1", "1", null, page);
        ReadableArray second = (ReadableArray) NasWorld.settled(page);
        assertEquals(1, second.size());
        assertEquals("a.png", second.getMap(0).getString("nasfileName"));

        // a download asked for again goes back to waiting instead of being recorded twice
        db.updateTransferListStatus("Download", user, "dev1", "acc1", Collections.singletonList(download("M1", "a.png")), 4);
        db.insertTransferData("Download", user, "dev1", "acc1", Collections.singletonList(download("M1", "a.png")));
        ReadableArray again = query("download", "acc1", null);
        assertEquals(2, again.size());
        assertEquals(0, again.getMap(0).getInt("status"));

        PromiseImpl closed = new PromiseImpl();
        // closeDatabase must resolve with true, and the reads after it still reach the stored
        // records.
        nas.closeDatabase(closed);
        assertEquals(true, NasWorld.settled(closed));
        nas.setUserInfo(user);
        // Background backup is switched on for acc1, so the next steps can show that clearing the
        // account switches it off.
        nas.setBackgroundBackup(user, "dev1", "acc1", true);
        // Clearing dev1's acc1 must empty acc1's download table and turn off its backup, while
        // acc2's single record stays.
        nas.onClearNasAccount("dev1", "acc1");
        PromiseImpl backup = new PromiseImpl();
        nas.getBackgroundBackup(user, "dev1", "acc1", backup);
        assertEquals(false, NasWorld.settled(backup));
        assertEquals(0, query("download", "acc1", null).size());
        assertEquals(1, query("download", "acc2", null).size());
    }
}
