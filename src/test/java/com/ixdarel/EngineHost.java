/*
 * Builds the whole plug-in under Robolectric and stands between it and the tests. It acts as the
 * engine's messenger and view registry, so the plug-in's factory lands in registerViewFactory and
 * its messages land in send. The constructor registers cameras and an accelerometer, attaches the
 * plug-in, creates view 1 and shows it in an Activity. After that, showSurface must come before
 * frame or the pass helpers, because it sets camera and resets the buffer count that frame reads.
 * Tests read what reached Dart from calls and gifs.
 */
package com.ixdarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceLandmark;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Flutter engine, the Dart side, the screen and the front camera for the plug-in, under
 * Robolectric: it records each call that reaches Dart as "method arguments".
 */
class EngineHost implements BinaryMessenger, PlatformViewRegistry {
    /**
     * Both boxes are centred on (120,160), the middle of the 240x320 upright image. SMALL_OVAL is
     * 108x140 and BIG_OVAL is 172x230.
     */
    static final Face SMALL_OVAL = face(66, 90, 174, 230, 0, 0);
    static final Face BIG_OVAL = face(34, 45, 206, 275, 0, 0);
    private final boolean printing;
    /**
     * waitFor locks this list while streaming it, as Collections.synchronizedList requires for
     * iteration.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each byte array sent, in order, kept whole; calls records only its length.
     */
    final List<byte[]> gifs = Collections.synchronizedList(new ArrayList<>());
    private PlatformViewFactory factory;
    final PlatformView platformView;
    final CameraView cameraView;
    /**
     * Read again on each showSurface, since a returning surface opens a new Camera; it stays null
     * when none opened.
     */
    Camera camera;
    /**
     * Index of the next buffer the view queued on the current camera.
     */
    private int framesShown;

    /** With printing, each call that reaches Dart is printed too. */
    EngineHost(boolean printing) {
        this.printing = printing;
        // Each camera's id is its facing constant, so the front camera is found and opened with
        // the id CAMERA_FACING_FRONT.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Gives the view an accelerometer to register on.
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        new CameraViewPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity, this, this));
        // If the plug-in registered a view type other than VIEW_TYPE, factory is null and this
        // throws, so the constructor fails at once.
        platformView = factory.create(activity, 1, null);
        activity.setContentView(platformView.getView());
        // The CameraView is the frame's first and only child, as the plug-in adds it.
        cameraView = (CameraView) ((ViewGroup) platformView.getView()).getChildAt(0);
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        // Keeps the factory only for the plug-in's type; any other registration clears it.
        this.factory = CameraViewPlugin.VIEW_TYPE.equals(viewTypeId) ? factory : null;
        return true;
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        // A byte array (the GIF) is kept whole in gifs and shown in calls by its size, as in
        // "sent_image_data N bytes".
        if (arguments instanceof byte[]) {
            gifs.add((byte[]) arguments);
            arguments = ((byte[]) arguments).length + " bytes";
        }
        calls.add(method + " " + arguments);
        if (printing) {
            System.out.println("to Dart: " + method + " " + arguments);
        }
    }

    /** What a screen does when the view's surface appears with the given size. */
    void showSurface(int width, int height) {
        // The cast holds only under Robolectric's SurfaceView shadow.
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) cameraView.getHolder();
        // The callbacks are copied first, so a callback that adds or removes one cannot break the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, width, height);
        // camera is private, so it is read by reflection; it is null if no camera opened.
        camera = ReflectionHelpers.getField(cameraView, "camera");
        framesShown = 0;
    }

    /** What a screen does when the app goes to the background and the view's surface goes. */
    void hideSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) cameraView.getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** One preview frame, showing the given faces to the detector; like a camera, it fills the next buffer queued. */
    void frame(byte[] nv21, Face... faces) {
        // Every frame queues exactly one list of faces; with none given, the list is empty and the
        // detector finds no face.
        FaceDetection.putBeforeCamera(faces);
        // This is the Nth buffer the view queued. It throws IndexOutOfBoundsException if the view
        // has not queued one for this frame.
        byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(framesShown++);
        // Only nv21.length bytes are copied; the rest of the buffer is left as it was.
        System.arraycopy(nv21, 0, buffer, 0, nv21.length);
        shadowOf(camera).invokePreviewCallback(buffer);
        // Running the main looper delivers the detector's results before frame returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Small oval, a smile as the liveness action, then steady open eyes: the first capture. */
    void firstPass(byte[] nv21) {
        frame(nv21, SMALL_OVAL);
        frame(nv21, SMALL_OVAL);
        // SMALL_OVAL's box with smiling probability 0.9, then a plain SMALL_OVAL again.
        frame(nv21, face(66, 90, 174, 230, 0, 0.9f));
        frame(nv21, SMALL_OVAL);
    }

    /** Big oval, steady open eyes: the second capture. */
    void secondPass(byte[] nv21) {
        for (int i = 0; i < 3; i++) {
            frame(nv21, BIG_OVAL);
        }
    }

    /** Waits, running the main looper, until a call whose text starts with prefix has reached Dart. */
    boolean waitFor(String prefix) throws InterruptedException {
        // Waits about ten seconds at most (500 rounds of 20 ms).
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                if (calls.stream().anyMatch(call -> call.startsWith(prefix))) {
                    return true;
                }
            }
            // Sleeps outside the lock, so other threads can add calls.
            Thread.sleep(20);
        }
        return false;
    }

    /** A reader of the GIF's frames. */
    static ImageReader gifReader(byte[] gif) throws IOException {
        // The first GIF reader that ImageIO lists. getNumImages(true) then scans the whole stream.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        return reader;
    }

    /** An NV21 frame of grey squares, 16 pixels a side, with the lumas a and b. */
    static byte[] nv21(int width, int height, int a, int b) {
        // Luma plane plus half as much chroma: 320x240 gives 115200 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            int x = i % width;
            int y = i / width;
            // Chroma bytes are 128, which means no colour, so every pixel is grey. The parity of
            // x/16 + y/16 makes the checkerboard: pixel (17,0) gives 1 + 0, which is odd, so it
            // takes b.
            data[i] = (byte) (i >= width * height ? 128 : ((x / 16 + y / 16) % 2 == 0 ? a : b));
        }
        return data;
    }

    /** A face with open eyes, looking straight but for the yaw, at a box of the rotated image. */
    static Face face(int left, int top, int right, int bottom, float yaw, float smiling) {
        int width = right - left;
        int height = bottom - top;
        // Both eyes are 0.9 open, and the only angle used is the Y angle, from yaw. The eyes sit
        // at 30% and 70% across and 40% down, and the nose base at the centre, 60% down. For
        // SMALL_OVAL that puts the eyes at (98.4,146) and (141.6,146) and the nose at (120,174).
        return new Face(new Rect(left, top, right, bottom), 0.9f, 0.9f, smiling, 0, yaw, 0,
                new FaceLandmark(FaceLandmark.LEFT_EYE, new PointF(left + width * 0.3f, top + height * 0.4f)),
                new FaceLandmark(FaceLandmark.RIGHT_EYE, new PointF(left + width * 0.7f, top + height * 0.4f)),
                new FaceLandmark(FaceLandmark.NOSE_BASE, new PointF(left + width * 0.5f, top + height * 0.6f)));
    }
}
