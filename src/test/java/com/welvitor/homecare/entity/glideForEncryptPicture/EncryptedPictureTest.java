package com.welvitor.homecare.entity.glideForEncryptPicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welvitor.homecare.utils.CameraUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import lib.zte.homecare.CloudTests;
import lib.zte.homecare.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An encrypted camera picture loads through MyGlideModule's Picture loader, decrypted. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedPictureTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudTests.startServer();
        BufferedImage image = new BufferedImage(8, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server.addPicture("snap.png", png.toByteArray(), CloudTests.CAMERA, "AA:BB:CC:DD:EE:FF", "media-key-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Drawable load(ImageView view, byte[] key) {
        Glide.with(view.getContext()).load(new Picture(server.url() + "/pic/snap.png", 1, key)).into(view);
        // a view on the screen waits for its picture; one that isn't gets no size, and Glide doesn't load it
        long end = System.currentTimeMillis() + 2000;
        CloudTests.waitFor(() -> view.getDrawable() != null || !view.isAttachedToWindow() && System.currentTimeMillis() > end);
        return view.getDrawable();
    }

    @Test
    public void theRightKeyShowsThePictureAndAWrongOneShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        // the key the app derives from the camera id, its MAC (any case, blanks) and the media key
        Drawable shown = load(view, CameraUtils.getBytesSessionKey(CloudTests.CAMERA.toLowerCase(), " aa:bb:cc:dd:ee:ff ", "media-key-1"));
        // Glide scales it to the view; the 8x2 picture keeps its shape
        int w = ((BitmapDrawable) shown).getBitmap().getWidth();
        int h = ((BitmapDrawable) shown).getBitmap().getHeight();
        assertEquals(4.0, w / (double) h, 0.1);

        ImageView other = new ImageView(activity);
        assertNull(load(other, CameraUtils.getBytesSessionKey(CloudTests.CAMERA, "AA:BB:CC:DD:EE:FF", "other-key")));
    }
}
