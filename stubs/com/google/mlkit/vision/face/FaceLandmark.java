// Stand-in for ML Kit's FaceLandmark: ML Kit is not served here.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {
    public static final int LEFT_EYE = 4;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;

    /**
     * ML Kit gives this through getLandmarkType(), which the stub lacks.
     */
    final int type;
    private final PointF position;

    /** Stand-in only: a landmark of the given type, at a point of the rotated image. */
    public FaceLandmark(int type, PointF position) {
        this.type = type;
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
