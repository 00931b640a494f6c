/*
 * Checks three CameraView helpers directly: generateGIF, rotateImage and imageVerificationQuality.
 * The view is built outside any engine, with a messenger that records only method names. Its
 * bitmaps are 40x30, left half one grey and right half another, so each test sets sharpness and
 * brightness through the two values.
 */
package com.ixdarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * The view never gets a surface, so no camera opens; only the helpers run.
     */
    private final CameraView view = new CameraView(Robolectric.setupActivity(Activity.class),
            new MethodChannel((channel, method, arguments) -> calls.add(method), "helpers"));

    /** Left half one grey, right half another: a sharp edge. */
    private static Bitmap halves(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                int grey = x < 20 ? left : right;
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        return bitmap;
    }

    @Test
    public void generateGifHoldsEachBitmapAsAFrame() throws Exception {
        // The GIF must hold one frame per bitmap at the bitmaps' 40x30 size.
        byte[] gif = view.generateGIF(new Bitmap[]{halves(0, 255), halves(255, 0)});

        ImageReader reader = EngineHost.gifReader(gif);
        assertEquals(2, reader.getNumImages(true));
        assertEquals(40, reader.read(1).getWidth());
        assertEquals(30, reader.read(1).getHeight());
    }

    @Test
    public void rotateImageTurnsTheBitmap() {
        // A 90-degree turn makes 40x30 into 30x40. The original left half (black, x < 20) lands at
        // the top (y < 20), so (15,5) is black and (15,35) is white: the turn is clockwise.
        Bitmap rotated = view.rotateImage(90, halves(0, 255));

        assertEquals(30, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        assertEquals(Color.BLACK, rotated.getPixel(15, 5));
        assertEquals(Color.WHITE, rotated.getPixel(15, 35));
    }

    @Test
    public void imageVerificationQualityNamesWhatIsWrong() {
        // 100/160 has an edge and middling brightness, so it passes. 128/128 has no edge and is
        // blurred. 0/40 is too dark, and 220/255 is too light.
        assertTrue(view.imageVerificationQuality(halves(100, 160)));
        assertFalse(view.imageVerificationQuality(halves(128, 128)));
        assertFalse(view.imageVerificationQuality(halves(0, 40)));
        assertFalse(view.imageVerificationQuality(halves(220, 255)));
        // Runs any sends posted to the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        // One complaint per failing bitmap, in call order; the passing bitmap sends nothing.
        assertEquals(Arrays.asList("image_too_blur", "image_too_dark", "image_too_light"), calls);
    }
}
