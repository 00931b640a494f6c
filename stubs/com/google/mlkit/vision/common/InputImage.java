// Stand-in for ML Kit's InputImage: ML Kit is not served here. The face detector's stand-in does
// not read the frame.
package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

public class InputImage {
    private InputImage() {
    }

    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        // Every argument is ignored; ML Kit's InputImage keeps the buffer and its size for the
        // detector.
        return new InputImage();
    }
}
