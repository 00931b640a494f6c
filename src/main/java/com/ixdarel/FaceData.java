/*
 * A plain holder of per-frame fields, with no methods; uprightThreshold is fixed at 3, and every
 * other field starts at zero or false.
 */
package com.ixdarel;

/**
 * One frame's readings of the detected face, as CameraView weighs them.
 */
class FaceData {
    /**
     * Upright threshold for the accelerometer: the sideways reading must stay under it and the
     * vertical reading above it.
     */
    final double uprightThreshold = 3;

    float leftEye;
    float rightEye;
    float smilingProb;
    boolean noSmile;
    boolean smiling;
    boolean isFullyVisible;
    boolean isFaceInFrame;
    boolean closeEyes;
    double distance;
    double closer;
    double far;
}
