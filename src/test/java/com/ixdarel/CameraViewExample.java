/*
 * Runs as a single JUnit test, so what it prints is the whole trace: first the preview and view
 * sizes, then each call that reaches Dart.
 */
package com.ixdarel;

import android.hardware.Camera;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: plays the Flutter engine (Flutter is not served here) under Robolectric. It
 * attaches the plug-in, shows its view on a 320x470 screen, puts a face before the front camera
 * through one whole liveness session, prints what reaches Dart, and disposes the view.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewExample {
    @Test
    public void run() throws InterruptedException {
        EngineHost host = new EngineHost(true);
        host.showSurface(320, 426);
        Camera.Size preview = host.camera.getParameters().getPreviewSize();
        ViewGroup.LayoutParams view = host.cameraView.getLayoutParams();
        System.out.println("preview " + preview.width + "x" + preview.height + ", view " + view.width + "x" + view.height);

        // The same 16-pixel checkerboard of lumas 100 and 160 that the plug-in tests call SHARP;
        // with it, a whole session there ends in sent_image_data.
        byte[] frame = EngineHost.nv21(preview.width, preview.height, 100, 160);
        host.firstPass(frame);
        host.secondPass(frame);
        // waitFor polls the main looper for about ten seconds at most (500 rounds of 20 ms) and
        // gives false if the call never comes.
        if (!host.waitFor("sent_image_data")) {
            throw new AssertionError("no sent_image_data");
        }
        // Disposing ends the example as the engine would, releasing the camera.
        host.platformView.dispose();
    }
}
