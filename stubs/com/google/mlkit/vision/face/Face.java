// Stand-in for ML Kit's Face: ML Kit is not served here. A Face is made by whoever puts it before
// the camera (see FaceDetection.putBeforeCamera).
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

public class Face {
    private final Rect boundingBox;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final Float smilingProbability;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    private final float headEulerAngleZ;
    private final List<FaceLandmark> landmarks;

    /** Stand-in only: probabilities may be null, as ML Kit's are when it could not tell. */
    public Face(Rect boundingBox, Float leftEyeOpenProbability, Float rightEyeOpenProbability, Float smilingProbability,
                float headEulerAngleX, float headEulerAngleY, float headEulerAngleZ, FaceLandmark... landmarks) {
        this.boundingBox = boundingBox;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.smilingProbability = smilingProbability;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.landmarks = Arrays.asList(landmarks);
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    public float getHeadEulerAngleZ() {
        return headEulerAngleZ;
    }

    public FaceLandmark getLandmark(int landmarkType) {
        // Unlike ML Kit, which builds each Face itself, this stub takes its landmarks from the
        // caller, so two can share a type, and the first one passed wins.
        for (FaceLandmark landmark : landmarks) {
            if (landmark.type == landmarkType) {
                return landmark;
            }
        }
        return null;
    }
}
