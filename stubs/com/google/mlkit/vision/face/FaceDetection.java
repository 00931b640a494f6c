// Stand-in for ML Kit's FaceDetection: ML Kit is not served here, and face detection is a model
// that no served package replaces. Its detector finds, for each image, the faces that were put
// before the camera, in the order they were put there; with none waiting it finds no face. A
// closed detector fails each image, as ML Kit's does.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FaceDetection {
    private static final Queue<List<Face>> BEFORE_CAMERA = new ConcurrentLinkedQueue<>();

    private FaceDetection() {
    }

    /** Stand-in only: the faces that the next image not yet detected shows (none for an empty image). */
    public static void putBeforeCamera(Face... faces) {
        BEFORE_CAMERA.add(Arrays.asList(faces));
    }

    /**
     * The options are ignored, unlike ML Kit's getClient, which sets the detector's modes and
     * minimum face size from them.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector() {
            private boolean closed;

            @Override
            public Task<List<Face>> process(InputImage image) {
                if (closed) {
                    return new Task<>(null, new IllegalStateException("This detector is already closed"));
                }
                List<Face> faces = BEFORE_CAMERA.poll();
                return new Task<>(faces != null ? faces : Collections.emptyList(), null);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
