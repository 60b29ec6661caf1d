package com.talletia.smarthome.router.AIProcessor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alibaba.android.arouter.launcher.ARouter;
import com.talletia.smarthome.nas.NasMediaStore;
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

/** AI labels: the service JS reaches by its route labels gallery pictures with the capability list's names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AIProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Uri picture(int color) throws Exception {
        File file = tmp.newFile();
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return NasMediaStore.add(RuntimeEnvironment.getApplication().getContentResolver(), file, "image/jpeg", "Camera");
    }

    @Test
    public void routedServiceLabelsPicturesUntilReleased() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(NasMediaStore.class, "media");
        assertEquals(13, new JSONObject(NasUtils.getAICapabilities()).getJSONArray("SubclassList").length());
        Uri plants = picture(0xff2a9a30);
        Uri night = picture(0xff101018);

        AIProcessorInterface ai = (AIProcessorInterface) ARouter.getInstance().build("/AIProcessor/AIProcessorService").navigation();
        ai.initModel(app);
        assertEquals("greenPlants", ai.process(plants));
        assertEquals("0,8", NasUtils.findSubIndexBySubClassName(ai.process(plants) + "," + ai.process(night)));
        ai.release();
        assertEquals("", ai.process(plants));
    }
}
