/*
 * Checks under Robolectric that NASModule's AIProcess gives a picture a label only between
 * AIInitModel and AIRelease, and an empty string outside that span. picture writes a one-colour
 * JPEG into the temporary folder and registers it with NasMediaStore. label hands that picture's
 * URI to AIProcess and reads the settled promise value as a string. The test first reads the
 * capability list, then labels the same picture before, during and after the model's lifetime.
 */
package com.talletia.smarthome.router.AIProcessor;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;

import cn.com.talletia.rn.bridge.rnmodel.NASModule;

import com.facebook.react.bridge.PromiseImpl;
import com.talletia.smarthome.nas.NasMediaStore;
import com.talletia.smarthome.nas.NasRn;
import com.talletia.smarthome.nas.NasWorld;
import com.talletia.smarthome.nas.util.NasUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** AI labels from JS: NASModule reaches the AI processor by its route and labels gallery pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AIProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a new temporary file holding a 32x32 bitmap filled with one colour and
     * compressed at quality 90, then adds it to the media store with type image/jpeg and "Camera",
     * returning the content URI to label.
     */
    private Uri picture(int color) throws Exception {
        File file = tmp.newFile();
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return NasMediaStore.add(RuntimeEnvironment.getApplication().getContentResolver(), file, "image/jpeg", "Camera");
    }

    private static String label(NASModule nas, Uri uri) throws Exception {
        PromiseImpl promise = new PromiseImpl();
        nas.AIProcess(uri.toString(), promise);
        return (String) NasWorld.settled(promise);
    }

    @Test
    public void jsLabelsPicturesWithTheCapabilityNamesUntilReleased() throws Exception {
        // The provider has to be registered for the "media" authority before picture is called, or
        // the content resolver has nothing to add the files to.
        Robolectric.setupContentProvider(NasMediaStore.class, "media");
        NasRn rn = new NasRn(tmp.newFolder());
        NASModule nas = rn.module("NASModule");
        PromiseImpl capability = new PromiseImpl();
        nas.getAICapability(capability);
        JSONObject capabilities = new JSONObject((String) NasWorld.settled(capability));
        // The capability JSON is expected to carry exactly 13 entries in SubclassList.
        assertEquals(13, capabilities.getJSONArray("SubclassList").length());
        Uri plants = picture(0xff2a9a30);
        Uri night = picture(0xff101018);

        // Labelling before AIInitModel must not fail; it settles with an empty string.
        assertEquals("", label(nas, plants));
        nas.AIInitModel();
        assertEquals("greenPlants", label(nas, plants));
        // The two labels are joined with a comma and mapped to their indices: the green picture
        // must give 0 and the dark one 8.
        assertEquals("0,8", NasUtils.findSubIndexBySubClassName(label(nas, plants) + "," + label(nas, night)));
        nas.AIRelease();
        assertEquals("", label(nas, plants));
        // destroy is called last so that nothing runs against a torn-down module.
        rn.destroy();
    }
}
