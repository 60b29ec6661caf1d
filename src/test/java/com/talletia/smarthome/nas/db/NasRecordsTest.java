package com.talletia.smarthome.nas.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talletia.smarthome.nas.NasWorld;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.settings.NASSettings;
import com.talletia.smarthome.nas.task.NASTaskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Transfer records: one upload and one download table per user, device and NAS account. */
@RunWith(RobolectricTestRunner.class)
public class NasRecordsTest {
    private NasDatabaseManager db;

    @Before
    public void setUp() {
        NASTaskManager.instance = null;
        NasDatabaseManager.instance = null;
        NASSettings.instance = null;
        db = NasDatabaseManager.getInstance();
    }

    private static TransferData download(String id, String name) {
        TransferData data = new TransferData();
        data.nasFileId = id;
        data.nasfileName = name;
        data.nasFilePath = "Media";
        data.fileType = "image/png";
        data.taskType = "Download";
        return data;
    }

    @Test
    public void recordsAreKeptPerAccountQueriedAndDroppedWithTheAccount() {
        String user = NasWorld.USER;
        db.createTable(null, user, "dev1", "acc1", "");
        db.insertTransferData("Download", user, "dev1", "acc1", Arrays.asList(download("M1", "a.png"), download("M2", "b.png")));
        db.insertTransferData("Download", user, "dev1", "acc2", Collections.singletonList(download("M3", "c.png")));

        List<TransferData> all = db.queryDatabase1("select * from user_dev1_acc1_download order by _id");
        assertEquals(Arrays.asList("a.png", "b.png"), Arrays.asList(all.get(0).nasfileName, all.get(1).nasfileName));
        List<TransferData> other = db.queryDatabase2("download", user, "dev1", "acc2", null, "nasFileId = ?",
                new String[]{"M3"}, null, null, null, null);
        assertEquals("c.png", other.get(0).nasfileName);

        // a download asked for again goes back to waiting instead of being recorded twice
        db.updateTransferListStatus("Download", user, "dev1", "acc1", Collections.singletonList(all.get(0)), 4);
        db.insertTransferData("Download", user, "dev1", "acc1", Collections.singletonList(download("M1", "a.png")));
        List<TransferData> again = db.queryDatabase2("download", user, "dev1", "acc1", null, null, null, null, null, "_id", null);
        assertEquals(2, again.size());
        assertEquals(0, again.get(0).status);

        assertTrue(db.closeDatabase());
        NASSettings.getInstance().setUserInfo(user);
        NASSettings.getInstance().setAutoFileBackup(user, "dev1", "acc1", true);
        NASSettings.getInstance().onClearNasAccount("dev1", "acc1");
        db.onClearNasAccount("dev1", "acc1");
        assertFalse(NASSettings.getInstance().getAutoFileBackup(user, "dev1", "acc1"));
        assertTrue(db.queryDatabase2("download", user, "dev1", "acc1", null, null, null, null, null, null, null).isEmpty());
        assertEquals(1, db.queryDatabase2("download", user, "dev1", "acc2", null, null, null, null, null, null, null).size());
    }
}
