/*
 * One Robolectric test of NASModule's file calls from JS, made through a NasRn built on a per-test
 * temporary folder. It opens a PDF and a file of unknown type and reads the started ACTION_VIEW
 * intents. It then sets the all-files app-op to default and checks the permission, resumes an
 * Activity as host, requests the permission, and answers the settings screen after switching the
 * op to allowed.
 */
package com.talletia.smarthome.nas.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import cn.com.talletia.rn.bridge.rnmodel.NASModule;

import com.facebook.react.bridge.PromiseImpl;
import com.talletia.smarthome.nas.NasRn;
import com.talletia.smarthome.nas.NasWorld;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Files from JS: a downloaded file opens in a viewer for its type; the all-files access is checked and asked for. */
@RunWith(RobolectricTestRunner.class)
public class NasFilesTest {
    /**
     * Per-test folder, unlike the class-level folders of the other NAS tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensFilesByTypeAndAsksForAllFilesAccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NasRn rn = new NasRn(tmp.newFolder());
        NASModule nas = rn.module("NASModule");
        // The upper-case ".PDF" extension still yields the type "application/pdf".
        File pdf = tmp.newFile("Report.PDF");
        Files.write(pdf.toPath(), "%PDF".getBytes());
        nas.OpenFile(pdf.getAbsolutePath());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(pdf), view.getData());
        assertEquals("application/pdf", view.getType());
        nas.OpenFile(new File(tmp.getRoot(), "archive.xyz").getAbsolutePath());
        assertEquals("*/*", shadowOf(app).getNextStartedActivity().getType());

        // the host's part: the phone's shared storage, and all-files access not given at install
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Default mode, so the check that follows settles with false.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        PromiseImpl has = new PromiseImpl();
        nas.CheckAllFilesPermissionsExist(has);
        assertEquals(false, NasWorld.settled(has));
        Activity screen = Robolectric.buildActivity(Activity.class).create().resume().get();
        // Gives the module a current activity to start the settings screen from.
        rn.context.onHostResume(screen);
        PromiseImpl asked = new PromiseImpl();
        nas.requestManageAllFilesPermissions(asked);
        // The request is started from the screen for a result.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getData().toString());
        // Switched to allowed before the result arrives, so the check made on that result sees it.
        shadowOf(appOps).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Delivers request code 3 with RESULT_OK; the asked promise then settles with true.
        rn.context.onActivityResult(screen, 3, Activity.RESULT_OK, null);
        assertEquals(true, NasWorld.settled(asked));
        rn.destroy();
    }
}
