/*
 * Drives the plug-in through EngineHost, then checks what reached Dart and the state of
 * Robolectric's shadows. It covers how CameraView opens and sizes the camera, guides the face with
 * animation stages, resets after empty frames, releases its camera on dispose or when the surface
 * goes, and sends the two captures as a GIF. JUnit builds a new instance for each test, so each
 * test gets a fresh host. Every test calls showSurface before sending any frame, because frame
 * feeds the camera and buffers that showSurface picks up.
 */
package com.ixdarel;

import static com.ixdarel.EngineHost.BIG_OVAL;
import static com.ixdarel.EngineHost.SMALL_OVAL;
import static com.ixdarel.EngineHost.face;
import static com.ixdarel.EngineHost.nv21;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetector;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Through the plug-in as the engine joins it: a 320x470 screen, and a 320x240 front camera preview. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewPluginTest {
    /**
     * A 320x240 checkerboard of lumas 100 and 160: its edges and middle brightness get a first
     * capture through without any image_ complaint.
     */
    private static final byte[] SHARP = nv21(320, 240, 100, 160);
    private final EngineHost host = new EngineHost(false);

    /**
     * Keeps, in order, only the calls that start with one of the prefixes. The byte count on
     * sent_image_data is dropped so that lists compare without the GIF's size. For example, the
     * prefix "image" keeps "image_too_dark 0".
     */
    private List<String> callsOf(String... methods) {
        List<String> kept = new ArrayList<>(host.calls);
        kept.removeIf(call -> Arrays.stream(methods).noneMatch(call::startsWith));
        kept.replaceAll(call -> call.startsWith("sent_image_data") ? "sent_image_data" : call);
        return kept;
    }

    @Test
    public void startOpensTheFrontCameraAndFitsTheViewToTheScreen() {
        host.showSurface(320, 426);

        ShadowCamera camera = shadowOf(host.camera);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, camera.getDisplayOrientation());
        assertTrue(camera.isPreviewing());
        Camera.Parameters parameters = host.camera.getParameters();
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(1, camera.getAddedCallbackBuffers().size());
        // NV21 holds 12 bits a pixel: 320 * 240 * 12 / 8 = 115200 bytes.
        assertEquals(320 * 240 * 12 / 8, camera.getAddedCallbackBuffers().get(0).length);
        // 320 / 470 < 240 / 320, so the scale is 320 / 240: the view is 320x426.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) host.cameraView.getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(426, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
    }

    @Test
    public void guidanceTellsWhereTheFaceStands() {
        host.showSurface(320, 426);
        // Each case pairs a face box in the 240x320 upright image with the last stage it must
        // bring. The box (0,0,108,140) is SMALL_OVAL's 108x140 size moved to the corner, which
        // gives stage 0. SMALL_OVAL's box with yaw 20 gives stage 5.
        Object[][] cases = {
                {SMALL_OVAL, "change_animation_stage 1"},
                {face(90, 120, 150, 200, 0, 0), "change_animation_stage 3"},
                {face(30, 40, 210, 300, 0, 0), "change_animation_stage 4"},
                {face(0, 0, 108, 140, 0, 0), "change_animation_stage 0"},
                {face(66, 90, 174, 230, 20, 0), "change_animation_stage 5"},
        };
        for (Object[] guidance : cases) {
            // A face that jumps in size or turns is weighed from its next frames on.
            for (int i = 0; i < 3; i++) {
                host.frame(SHARP, (Face) guidance[0]);
            }
            // Only the last stage of each case is checked, since earlier frames of the same case
            // may report other stages.
            List<String> stages = callsOf("change_animation_stage");
            assertEquals(guidance[1], stages.get(stages.size() - 1));
        }
    }

    @Test
    public void threeEmptyResultsThenAFourthResetTheSession() {
        host.showSurface(320, 426);
        for (int i = 0; i < 3; i++) {
            host.frame(SHARP);
        }
        // Three frames without a face bring nothing to Dart.
        assertEquals(List.of(), host.calls);

        // The count of empty results carries across frames: the fourth empty frame, not the third,
        // is the one that reports stage 0.
        host.frame(SHARP);
        assertEquals(List.of("change_animation_stage 0"), host.calls);
    }

    @Test
    public void disposeReleasesTheCameraAndDetectorAndDropsLateFrames() {
        host.showSurface(320, 426);
        // The accelerometer that EngineHost added must have a listener once the surface shows, so
        // its removal at dispose can be seen.
        SensorManager sensors = host.cameraView.getContext().getSystemService(SensorManager.class);
        assertTrue(shadowOf(sensors).hasListener(host.cameraView));

        host.platformView.dispose();

        assertFalse(shadowOf(host.camera).isPreviewing());
        assertTrue(shadowOf(host.camera).isReleased());
        assertFalse(shadowOf(sensors).hasListener(host.cameraView));
        boolean[] failed = {false};
        // The detector is private, so it is read by reflection. Once it is closed, any image it
        // processes must fail.
        FaceDetector detector = ReflectionHelpers.getField(host.cameraView, "detector");
        detector.process(InputImage.fromByteBuffer(null, 320, 240, 270, ImageFormat.NV21)).addOnFailureListener(e -> failed[0] = true);
        // The task's listeners run on the main looper, so failed is set only after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed[0]);
        // A frame that arrives after dispose must reach no one and must not queue its buffer
        // again. It is passed straight to onPreviewFrame because the shadow camera is released.
        int buffers = shadowOf(host.camera).getAddedCallbackBuffers().size();
        host.cameraView.onPreviewFrame(SHARP, host.camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), host.calls);
        assertEquals(buffers, shadowOf(host.camera).getAddedCallbackBuffers().size());
    }

    @Test
    public void withoutAFreeFrontCameraTheViewShowsNoPreview() {
        // With the infos that EngineHost added cleared, no camera can open, so camera stays null.
        ShadowCamera.clearCameraInfo();
        host.showSurface(320, 426);

        assertNull(host.camera);
        assertEquals(List.of(), host.calls);
    }

    @Test
    public void theCameraOpensAgainWhenTheAppReturnsAndGoesAtDispose() {
        host.showSurface(320, 426);
        Camera first = host.camera;
        // Losing the surface must release the camera even without dispose.
        host.hideSurface();
        assertTrue(shadowOf(first).isReleased());

        // The surface comes back and a new Camera opens. showSurface resets framesShown, so frames
        // use this camera's buffers from the first one.
        host.showSurface(320, 426);
        assertTrue(shadowOf(host.camera).isPreviewing());
        host.frame(SHARP, SMALL_OVAL);
        host.frame(SHARP, SMALL_OVAL);
        assertEquals(List.of("change_animation_stage 1"), host.calls);

        // Dispose after the surface has gone must still remove the sensor listener.
        host.hideSurface();
        host.platformView.dispose();
        SensorManager sensors = host.cameraView.getContext().getSystemService(SensorManager.class);
        assertFalse(shadowOf(sensors).hasListener(host.cameraView));
    }

    @Test
    public void wholeSessionSendsBothCapturesAsAGifSecondFirst() throws Exception {
        host.showSurface(320, 426);
        host.firstPass(SHARP);
        // The second pass is darker (lumas 60 and 120), so the GIF's two frames can be told apart
        // by their brightness.
        host.secondPass(nv21(320, 240, 60, 120));
        // The camera goes on streaming while the second capture waits.
        host.frame(nv21(320, 240, 10, 40), BIG_OVAL);
        assertTrue(host.waitFor("sent_image_data"));

        // The "image" prefix would catch any image_too_ complaint, so this list also shows that
        // none came.
        assertEquals(List.of("change_oval_shape 1", "change_animation_stage 7", "change_animation_stage 2", "sent_image_data"),
                callsOf("change_oval_shape", "change_animation_stage 7", "change_animation_stage 2", "sent_image_data", "image"));
        // gifs holds the byte array argument that send recorded; the first one is the session's
        // GIF.
        ImageReader reader = EngineHost.gifReader(host.gifs.get(0));
        assertEquals(2, reader.getNumImages(true));
        BufferedImage second = reader.read(0);
        BufferedImage first = reader.read(1);
        // 240x320: the 320x240 preview turned upright.
        assertEquals(240, second.getWidth());
        assertEquals(320, second.getHeight());
        // Grey frames give red equal to luma. The second capture's mean is (60 + 120) / 2 = 90 and
        // the first's is 130, so 90 + 20 < 130 holds with room for JPEG loss. This shows that the
        // second capture comes first in the GIF.
        assertTrue(meanRed(second) + 20 < meanRed(first));
    }

    private static double meanRed(BufferedImage image) {
        long sum = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Shift binds tighter than &, so this picks bits 16 to 23, the red byte.
                sum += image.getRGB(x, y) >> 16 & 0xff;
            }
        }
        return (double) sum / (image.getWidth() * image.getHeight());
    }

    @Test
    public void tooDarkFirstCaptureSendsNoImages() throws Exception {
        host.showSurface(320, 426);
        host.firstPass(nv21(320, 240, 10, 40));
        assertTrue(host.waitFor("change_oval_shape 0"));

        assertEquals(List.of("change_oval_shape 1", "image_too_dark 0", "change_oval_shape 0"),
                callsOf("change_oval_shape", "image", "sent_image_data"));
    }

    @Test
    public void yawJumpInTheSecondPassStartsAgainOnTheSmallOval() throws Exception {
        host.showSurface(320, 426);
        host.firstPass(SHARP);
        host.frame(SHARP, BIG_OVAL);
        // BIG_OVAL's box turned by yaw 12 after a steady BIG_OVAL frame; the session must fall
        // back to oval shape 0.
        host.frame(SHARP, face(34, 45, 206, 275, 12, 0));
        assertTrue(host.waitFor("change_oval_shape 0"));

        // Back on the small oval, the guidance starts again at stage 1.
        host.frame(SHARP, SMALL_OVAL);
        host.frame(SHARP, SMALL_OVAL);
        List<String> stages = callsOf("change_animation_stage");
        assertEquals("change_animation_stage 1", stages.get(stages.size() - 1));
    }
}
