/*
 * Shows the front camera preview and runs ML Kit face detection on every NV21 frame to carry out a
 * two-pass face check, reporting progress to Flutter over the MethodChannel. Each frame goes from
 * onPreviewFrame to the detector, then through handleFaceSuccess and analyzeFaceData into
 * adjustAnimationStage (UI hints) and handlePhaseLogic (phase machine). The first pass uses the
 * small oval; finishing phase 2 restarts the machine against the big oval and captures the first
 * still on a one-thread executor (phaseSecond). Finishing phase 3 captures the second still on a
 * Timer thread (phaseThird), and the gif thread encodes both into a GIF. The fields are shared by
 * the frame callbacks, executor, timer and gif threads, and resetState returns everything to phase
 * 0 except in phase 4 or while stopAnalyzing is set.
 */
package com.ixdarel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The view must sit directly in a FrameLayout, because surfaceChanged casts its layout params to
 * FrameLayout.LayoutParams.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, SensorEventListener {


    /**
     * Stays null if building the detector client throws in the constructor.
     */
    private FaceDetector detector;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private MethodChannel channel;
    private SensorManager sensorManager;
    /**
     * 0 during the first pass (small oval) and 1 during the second (big oval). It selects the
     * oval, the distance limits, the position margins and the eye-average lists.
     */
    private int verificationCount = 0;
    /**
     * 0 idle, 1 aligned, 2 first-pass hold, 3 second-pass hold, 4 finished. At 4, both frame
     * handling and resetState do nothing.
     */
    private int phaseNumber = 0;
    /**
     * Last stage code sent with change_animation_stage; adjustAnimationStage sends a code only
     * when it differs from this one.
     */
    private int animationStage = 0;
    /**
     * Absolute accelerometer x and y. The start values feed the upright test until the first
     * sensor event arrives.
     */
    private double accelerationX = 0, accelerationY = 6;
    private Handler gifHandler;
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private HandlerThread gifHandlerThread = new HandlerThread("GifHandlerThread");
    /**
     * Runs phaseSecond. resetState shuts it down, so phase 2 creates a new one before each submit.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * The phase 3 timer waits on this so that firstImage is settled before phaseThird reads it.
     */
    private Future<?> phaseSecondWaiter;
    /**
     * 55-second timer that restarts the session during the second pass. resetState and phase 3
     * cancel it.
     */
    private TimerTask resetTask;
    /**
     * Previous eye-to-nose distances in image pixels; NaN means compareOscillation has no earlier
     * sample.
     */
    private double moveDistanceLeft;
    private double moveDistanceRight;
    /**
     * Previous head Euler angles; NaN after a reset, so the first frame afterwards is never
     * compared.
     */
    private double headEulerAngleX;
    private double headEulerAngleY;
    private double headEulerAngleZ;
    /**
     * Face distance from the last frame that had all three landmarks; compareOscillation updates
     * it after adjustAnimationStage and the isStable test have read it.
     */
    private double historicalDistance = 0;
    /**
     * Counts frames where an eye-to-nose distance moved more than 3 px while the face distance
     * held within 0.2.
     */
    private int eyesMovingCounter = 0;
    /**
     * Counts closed-eye frames seen while the stage is 1; it is one of the phase 1 actions.
     */
    private int closeEyesCounter = 0;
    /**
     * Set when the second pass begins, so phase 1 of that pass needs no new action.
     */
    private boolean livenessAlreadyShown = false;
    /**
     * View-coordinate rectangle of the small oval: half the view size, centred. bigImageRect is
     * 80% of the view size.
     */
    private Rect smallImageRect;
    /**
     * Full rotated preview frame stored by phaseSecond; secondImage is stored by phaseThird.
     */
    private Bitmap firstImage;
    private Bitmap secondImage;
    private Rect bigImageRect;
    /**
     * Incremented on each frame without a face and never lowered, so once it reaches 3 every later
     * faceless frame resets the session.
     */
    private int noFaceCounter = 0;
    /**
     * Preview size with width and height swapped, because frames are treated as rotated upright by
     * 270 degrees.
     */
    private double imageWidth;
    private double imageHeight;
    /**
     * View size passed to surfaceChanged; calculateFaceDistance uses it with
     * imageWidth/imageHeight for its scale.
     */
    private double imageViewHeight;
    private double imageViewWidth;
    /**
     * Preview-to-view scale chosen in surfaceChanged; isGoodFacePosition multiplies face boxes by
     * it.
     */
    private double finalScale = 1;
    /**
     * Set while the face is aligned (stage 1). It loosens the angle, distance and oval-position
     * limits, so small wobbles do not drop the face out.
     */
    private boolean distanceMargin = false;
    /**
     * Running averages of the eye-open probability per eye and pass; they stay 0 until ten samples
     * exist, and the eye threshold getters then fall back to fixed values.
     */
    private float smallLeftEyeOpenValue;
    private float bigLeftEyeOpenValue;
    private float smallRightEyeOpenValue;
    private float bigRightEyeOpenValue;
    /**
     * Set once the second capture is scheduled. It stops frame handling and makes resetState a
     * no-op until cleared.
     */
    private boolean stopAnalyzing = false;
    /**
     * True when the last two accelerometer readings differed by less than 0.4 on both x and y.
     */
    private boolean isAccelerometerStable = true;

    /**
     * Per-eye, per-pass histories of eye-open probabilities, capped at 100 entries. resetState
     * does not clear them, so they carry over between sessions.
     */
    private ArrayList<Float> smallLeftEyesValuesAggregator = new ArrayList<>();
    private ArrayList<Float> bigLeftEyesValuesAggregator = new ArrayList<>();
    private ArrayList<Float> smallRightEyesValuesAggregator = new ArrayList<>();
    private ArrayList<Float> bigRightEyesValuesAggregator = new ArrayList<>();


    /**
     * Display size in pixels; surfaceChanged uses it to fit the rotated preview on screen.
     */
    private int screenWidth;
    private int screenHeight;


    /**
     * The channel must be the Flutter channel that receives stage, oval, quality and image-data
     * calls.
     */
    public CameraView(Context context, MethodChannel channel) {
        super(context);
        // verificationCount is still 0 here, so resetState posts nothing and never touches the
        // channel, which is not yet assigned.
        resetState();

        this.channel = channel;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The thread must be started before getLooper, or the handler would have no looper to
        // attach to.
        gifHandlerThread.start();
        gifHandler = new Handler(gifHandlerThread.getLooper());
        // If there is no accelerometer, or registration fails, the acceleration fields keep their
        // start values and stability stays true.
        try {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {
        }
        try {
            // ACCURATE mode with all landmarks and classifications supplies the eye/nose landmarks
            // and the eye and smile probabilities used below. A min face size of 0.5 drops faces
            // narrower than half the image.
            FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setMinFaceSize(0.5f)
                    .build();
            detector = FaceDetection.getClient(options);
        } catch (Exception ignored) {
        }

        // Whole-display size, compared with the preview aspect in surfaceChanged.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;


        init();

    }


    private void init() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    /**
     * Only opens the camera and attaches the surface; parameters and preview start in
     * surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = getFrontCamera();
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        // No preview without a front camera; surfaceCreated tries again when the surface returns.
        if (camera == null) {
            return;
        }
        // The ovals are recomputed on every size change, so they always match the current view.
        imageViewWidth = w;
        imageViewHeight = h;

        // Example for a 1080x1920 view: small oval 270,480 to 810,1440; big oval 108,192 to
        // 972,1728.
        double smallOvalScale = 0.5;
        double bigOvalScale = 0.8;

        int x = w / 2;
        double smallOvalHalfWidth = imageViewWidth * smallOvalScale / 2;
        int y = h / 2;
        double smallOvalHalfHeight = imageViewHeight * smallOvalScale / 2;
        double bigOvalHalfWidth = imageViewWidth * bigOvalScale / 2;
        double bigOvalHalfHeight = imageViewHeight * bigOvalScale / 2;

        smallImageRect = new Rect(
                (int) (x - smallOvalHalfWidth),
                (int) (y - smallOvalHalfHeight),
                (int) (x + smallOvalHalfWidth),
                (int) (y + smallOvalHalfHeight)
        );

        bigImageRect = new Rect(
                (int) (x - bigOvalHalfWidth),
                (int) (y - bigOvalHalfHeight),
                (int) (x + bigOvalHalfWidth),
                (int) (y + bigOvalHalfHeight)
        );


        // getBestPreviewSize picks the resolution; the same size is then set on the parameters
        // below.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = getBestPreviewSize(parameters);


        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        // The preview is shown rotated, so previewSize.height is the on-screen width. The chosen
        // scale fits the whole preview inside the screen. Example: screen 1080x2340 (0.46) against
        // preview 1920x1080 (0.5625) takes the else branch, giving a scale of 1 and a 1080x1920
        // view.
        if ((double) screenWidth / screenHeight > (double) previewSize.height / previewSize.width) {
            finalScale = (double) screenHeight / previewSize.width;
        } else {
            finalScale = (double) screenWidth / previewSize.height;
        }
        layoutParams.width = (int) (previewSize.height * finalScale);

        layoutParams.height = (int) (previewSize.width * finalScale);
        setLayoutParams(layoutParams);

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // NV21 is the format both YuvImage and InputImage.fromByteBuffer are told to expect.
        parameters.setPreviewFormat(ImageFormat.NV21);


        // The same params object already passed to setLayoutParams; the gravity takes effect at
        // the next layout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.gravity = Gravity.CENTER;


        camera.setParameters(parameters);
        // With a buffered callback, frames arrive only into queued buffers; onPreviewFrame queues
        // a new one after each frame.
        camera.setPreviewCallbackWithBuffer(this);
        // NV21 uses 12 bits per pixel, so 1920x1080 needs 3,110,400 bytes.
        int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        byte[] buffer = new byte[bufferSize];
        camera.addCallbackBuffer(buffer);
        camera.startPreview();
    }

    /**
     * Sharpness score: the strongest horizontal grey step between neighbouring pixels, divided by
     * the local contrast around it. A sharp edge scores high even in low contrast.
     */
    private double calculateSharpness(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int maxGradient = 0;
        int maxX = 0;
        int maxY = 0;

        // Skips the border pixels. A bitmap under 3 pixels in either direction leaves maxGradient
        // at 0, so the score is 0.
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int pixel = bitmap.getPixel(x, y);
                int leftPixel = bitmap.getPixel(x - 1, y);
                int gray = (int) ((pixel >> 16 & 0xff) * 0.3 + (pixel >> 8 & 0xff) * 0.59 + (pixel & 0xff) * 0.11);
                int leftGray = (int) ((leftPixel >> 16 & 0xff) * 0.3 + (leftPixel >> 8 & 0xff) * 0.59 + (leftPixel & 0xff) * 0.11);
                int gradient = gray - leftGray;
                int absGradient = Math.abs(gradient);

                if (absGradient > maxGradient) {
                    maxGradient = absGradient;
                    maxX = x;
                    maxY = y;
                }
            }
        }

        // Grey range in the window from max-3 to max+2 on each axis around the strongest step.
        int darkestValue = 255;
        int brightestValue = 0;

        for (int y = Math.max(0, maxY - 3); y < Math.min(height, maxY + 3); y++) {
            for (int x = Math.max(0, maxX - 3); x < Math.min(width, maxX + 3); x++) {
                int pixel = bitmap.getPixel(x, y);
                int gray = (int) ((pixel >> 16 & 0xff) * 0.3 + (pixel >> 8 & 0xff) * 0.59 + (pixel & 0xff) * 0.11);
                darkestValue = Math.min(darkestValue, gray);
                brightestValue = Math.max(brightestValue, gray);
            }
        }

        int dynamicRange = brightestValue - darkestValue;
        // Example: a step of 60 with a local range of 80 gives 60/95 x 1.0588 x 100 ≈ 66.9, which
        // passes the threshold of 40 in imageVerificationQuality.
        return (double) maxGradient / (dynamicRange + 15) * (15 / 255d + 1) * 100;
    }

    /**
     * Median grey level of all pixels, using the same 0.3/0.59/0.11 weights. It needs two int
     * arrays the size of the bitmap.
     */
    private int calculateMedianIntensity(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];
        int[] intensities = new int[pixels.length];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            intensities[i] = (int) ((pixel >> 16 & 0xff) * 0.3 + (pixel >> 8 & 0xff) * 0.59 + (pixel & 0xff) * 0.11);
        }

        Arrays.sort(intensities);

        // For an even count, the two middle values are averaged with integer division: 20 and 30
        // give 25.
        int medianIndex = intensities.length / 2;
        int medianIntensity;
        if (intensities.length % 2 == 0) {
            medianIntensity = (intensities[medianIndex - 1] + intensities[medianIndex]) / 2;
        } else {
            medianIntensity = intensities[medianIndex];
        }

        return medianIntensity;
    }

    /**
     * Second capture: it checks the quality of the face crop of this frame and, on success, stores
     * the whole frame, freezes the session in phase 4 and hands off GIF creation.
     */
    public void phaseThird(byte[] data, Rect rect) {

        try {
            // Uses the live preview size; the data array must be a frame of this size.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = parameters.getPreviewSize();
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 90, out);
            byte[] imageBytes = out.toByteArray();



            // The NV21 frame is compressed to JPEG at quality 90 and decoded to get an ARGB
            // bitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            // Turns the sensor-oriented frame upright so the ML Kit face box, computed with
            // rotation 270, lines up with it.
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, previewSize.width, previewSize.height, matrix, true);


            // clamp the face rectangle to the bitmap bounds

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int rectWidth = rect.width();
            int rectHeight = rect.height();
            // Example on a 1080x1920 bitmap: box left -20, top 300, 600x700 gives a crop at 0,300
            // of 600x700. Left 700 with width 600 is trimmed to 380 wide.
            int startX = (rect.left > 0 && rect.left <= width) ? rect.left : 0;
            int startY = (rect.top > 0 && rect.top <= height) ? rect.top : 0;
            rectWidth = (rectWidth > 0 && rectWidth <= width) ? rectWidth : width;
            rectHeight = (rectHeight > 0 && rectHeight <= height) ? rectHeight : height;
            int endX = startX + rectWidth;
            int endY = startY + rectHeight;
            if (endX > width) {
                rectWidth -= (endX - width);
            }

            if (endY > height) {
                rectHeight -= (endY - height);
            }

            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, startX, startY, rectWidth, rectHeight);

            // stopAnalyzing is cleared first because resetState returns early while it is set.
            if (!imageVerificationQuality(croppedBitmap) || firstImage == null || bitmap == null) {
                stopAnalyzing = false;
                resetState();
                return;
            }

            // The uncropped frame is kept; the crop serves only the quality test.
            secondImage = bitmap;


            // Phase 4 makes handleFaceSuccess and resetState ignore everything until the view is
            // rebuilt.
            phaseNumber = 4;
            executor.shutdown();
            // When called from the phase 3 timer this runs off the main thread, so the channel
            // call is posted to the main looper, where Flutter expects it.
            mainThreadHandler.post(() -> {
                channel.invokeMethod("change_animation_stage", 2);
            });
            // GIF encoding runs on its own thread so it does not hold up the timer or the main
            // thread.
            gifHandler.post(() -> {
                sendImages(previewSize);
            });
        } catch (Exception e) {
            e.printStackTrace();
            stopAnalyzing = false;
            resetState();
        }
    }

    /**
     * ML Kit gives null probabilities when a value could not be computed; null counts as 0.
     */
    private float getProbability(Float value) {
        return value != null ? value : 0f;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (this.camera == null || data == null || data.length == 0) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = parameters.getPreviewSize();
        // Swapped because the frame is passed to ML Kit with rotation 270, which gives upright
        // coordinates.
        imageWidth = previewSize.height;
        imageHeight = previewSize.width;


        // The array is wrapped, not copied, so it must stay unchanged until detection and any
        // capture of this frame finish.
        InputImage image = InputImage.fromByteBuffer(
                ByteBuffer.wrap(data),
                previewSize.width,
                previewSize.height,
                270,
                ImageFormat.NV21
        );
        // Detection is asynchronous; results for this frame reach handleFaceSuccess with the same
        // array. A failed detection skips the frame.
        detector.process(image)
                .addOnSuccessListener(
                        new OnSuccessListener<List<Face>>() {
                            @Override
                            public void onSuccess(List<Face> faces) {
                                handleFaceSuccess(faces, data);
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {

                            }
                        });
        // Queues a fresh buffer at once; with setPreviewCallbackWithBuffer the camera delivers no
        // further frame until a buffer is queued. This frame's array stays untouched for the
        // detector and the captures that read it later.
        camera.addCallbackBuffer(new byte[data.length]);
    }

    /**
     * Frames are dropped after the session finishes or while the second capture is pending.
     */
    private void handleFaceSuccess(List<Face> faces, byte[] data) {
        if (phaseNumber == 4 || stopAnalyzing) {
            return;
        }

        // Only the first face ML Kit returns is examined.
        if (!faces.isEmpty()) {
            analyzeFaceData(faces.get(0), data);
        } else {
            handleNoFace();
        }
    }

    private void analyzeFaceData(Face face, byte[] data) {
        FaceData faceData = extractFaceData(face);

        // allSimultaneousAtStart requires the face inside the oval, the distance within
        // closer..far, and the device upright.
        boolean isUpright = accelerationX < faceData.uprightThreshold && accelerationY > faceData.uprightThreshold;
        boolean allSimultaneousAtStart = faceData.isFaceInFrame && (faceData.distance >= faceData.closer && faceData.distance <= faceData.far) && isUpright;

        float leftEyeCloseValue = getClosedLeftEyeValue();
        float rightEyeCloseValue = getClosedRightEyeValue();

        // Closed means either eye is below 40% of its running average. With an average of 0.9, the
        // limit is 0.36; with no average yet it is 0.2.
        if (faceData.leftEye < leftEyeCloseValue || faceData.rightEye < rightEyeCloseValue) {
            faceData.closeEyes = true;
        } else {
            faceData.closeEyes = false;
        }

        // Stage hints are sent before the phase logic, which may reset and change the oval.
        adjustAnimationStage(face, faceData, isUpright, allSimultaneousAtStart);

        handlePhaseLogic(face, faceData, allSimultaneousAtStart, data);
    }

    /**
     * Builds the per-frame measures. The limits depend on the pass (oval) and on distanceMargin.
     */
    private FaceData extractFaceData(Face face) {
        FaceData faceData = new FaceData();
        // Yaw and pitch limit in degrees; 14 once aligned, so the face stays accepted more easily.
        double eulerTolerance = 10;
        if (distanceMargin) {
            eulerTolerance = 14;
        }
        // Example for the 540x960 small oval: accepted ≈ 470.7, closer = 470.7 - 0.25 x 470.7 ≈
        // 353.0, far = 470.7 + 0.22 x 470.7 ≈ 574.2.
        double acceptedDetected = acceptedSize();
        // The far side is tighter in the second pass (0.16/0.18 against 0.22/0.24).
        double closerDiff = distanceMargin ? 0.29 : 0.25;
        double farDiff;
        if (verificationCount == 0) {
            farDiff = distanceMargin ? 0.24 : 0.22;
        } else {
            farDiff = distanceMargin ? 0.18 : 0.16;
        }
        closerDiff = acceptedDetected * closerDiff;
        farDiff = acceptedDetected * farDiff;


        faceData.leftEye = getProbability(face.getLeftEyeOpenProbability());
        faceData.rightEye = getProbability(face.getRightEyeOpenProbability());
        faceData.smilingProb = getProbability(face.getSmilingProbability());
        // Smile probabilities between 0.15 and 0.5 count as neither noSmile nor smiling.
        faceData.noSmile = faceData.smilingProb <= 0.15;
        faceData.smiling = faceData.smilingProb > 0.5;
        faceData.distance = calculateFaceDistance(face);
        // Roll (Z) is not part of the visibility test.
        faceData.isFullyVisible = Math.abs(face.getHeadEulerAngleY()) < eulerTolerance && Math.abs(face.getHeadEulerAngleX()) < eulerTolerance;
        faceData.closer = acceptedDetected - closerDiff;
        faceData.far = acceptedDetected + farDiff;
        faceData.isFaceInFrame = isGoodFacePosition(face);
        // Feeds this frame's eye values into the averages that the eye threshold getters read from
        // the next frame on.
        eyesValuesCalc(faceData.leftEye, faceData.rightEye);
        return faceData;
    }

    /**
     * Maps the frame to a UI hint code: 1 aligned, 3 or 4 distance outside closer/far, 0 outside
     * the oval, 5 head turned, 6 device not upright.
     */
    private void adjustAnimationStage(Face face, FaceData faceData, boolean isUpright, boolean allSimultaneousAtStart) {
        // Frames whose distance jumped by 30 or more from the previous stored distance change no
        // stage and no margin.
        if(Math.abs(historicalDistance-faceData.distance)<30){
            int newAnimationStage = animationStage;

            if (allSimultaneousAtStart && faceData.isFullyVisible) {
                newAnimationStage = 1;
                distanceMargin = true;
                if (faceData.closeEyes) {
                    closeEyesCounter++;
                }
            } else if (!allSimultaneousAtStart && isUpright) {
                // Reached only when upright but not fully aligned. If the face is in frame, the
                // distance must be out of range, so 3 or 4 is always chosen.
                distanceMargin = false;
                if (faceData.isFaceInFrame) {
                    if (faceData.distance < faceData.closer) {
                        newAnimationStage = 3;
                    } else if (faceData.distance > faceData.far) {
                        newAnimationStage = 4;
                    }
                } else {
                    newAnimationStage = 0;
                }
            } else if (!faceData.isFullyVisible) {
                // Reached when aligned except for the head angle, or when not upright with the
                // head turned; 5 takes precedence over 6.
                distanceMargin = false;
                newAnimationStage = 5;
            } else if (!isUpright) {
                // Not upright while the head angle is within limits.
                distanceMargin = false;
                newAnimationStage = 6;
            }
            // Sent only on change, so the channel does not get the same stage every frame.
            if (animationStage != newAnimationStage) {
                animationStage = newAnimationStage;
                channel.invokeMethod("change_animation_stage", newAnimationStage);
            }

        }
    }

    /**
     * Advances the phase machine for one frame; every phase falls back to 0 as soon as alignment
     * is lost.
     */
    private void handlePhaseLogic(Face face, FaceData faceData, boolean allSimultaneousAtStart, byte[] data) {
        // Stable means the distance moved less than 1 since the previous frame and the
        // accelerometer is steady.
        boolean isStable = Math.abs(faceData.distance - historicalDistance) < 1 && isAccelerometerStable;
        // Open means either eye is at least 95% of its running average; with an average of 0.9
        // that is 0.855, and 0.35 before any average exists.
        boolean isEyeOpen = faceData.leftEye >= getOpenedLeftEyeValue() || faceData.rightEye >= getOpenedRightEyeValue();
        // Runs before the switch: a head turn of 12 degrees or more between frames resets to phase
        // 0 here, so the switch sees phase 0.
        compareOscillation(face, faceData.distance);

        switch (phaseNumber) {
            case 0:
                // Entry requires open eyes and no smile while aligned.
                phaseNumber = faceData.isFullyVisible && isEyeOpen && faceData.noSmile && allSimultaneousAtStart ? 1 : 0;
                break;
            case 1: {
                // livenessAlreadyShown is set only when the second pass starts, so on that pass
                // phase 1 advances without a new action.
                boolean hasLivenessAction = faceData.smiling || closeEyesCounter > 0 || eyesMovingCounter > 0 || livenessAlreadyShown;
                if (faceData.isFullyVisible && allSimultaneousAtStart) {
                    // The first pass goes to 2, and the second pass (verificationCount 1) goes to
                    // 3.
                    phaseNumber = hasLivenessAction ? verificationCount + 2 : 1;
                } else {
                    phaseNumber = 0;
                }
                break;
            }
            case 2:
                // Phase 2 waits here until the face is also stable with open eyes and no smile.
                phaseNumber = faceData.isFullyVisible && allSimultaneousAtStart ? 2 : 0;
                if (faceData.isFullyVisible && isEyeOpen && faceData.noSmile && allSimultaneousAtStart && isStable) {
                    // resetState sends the session back to phase 0, shuts the executor and clears
                    // verificationCount and livenessAlreadyShown, so the fields below must be set
                    // after it. The second pass then climbs 0 → 1 → 3 against the big oval.
                    resetState();
                    verificationCount = 1;
                    livenessAlreadyShown = true;
                    // Tells Flutter to show the big oval; acceptedSize and the distance limits
                    // switch with verificationCount.
                    channel.invokeMethod("change_oval_shape", 1);
                    // If the second pass has not finished within 55 seconds, the whole session
                    // resets.
                    resetTask = new TimerTask() {
                        @Override
                        public void run() {
                            resetState();
                        }
                    };
                    new Timer().schedule(resetTask, 55000);
                    // The first capture uses this frame's array and face box, off the callback
                    // thread; phase 3 later waits on the returned Future.
                    executor = Executors.newFixedThreadPool(1);
                    phaseSecondWaiter = executor.submit(
                            () -> {
                                phaseSecond(data, face.getBoundingBox());
                            });
                }
                break;
            case 3:
                // Same hold conditions as phase 2, now against the big oval.
                phaseNumber = faceData.isFullyVisible && allSimultaneousAtStart ? 3 : 0;
                if (faceData.isFullyVisible && isEyeOpen && faceData.noSmile && allSimultaneousAtStart && isStable) {
                    // Set before the delay so that no frame or reset can change the state while
                    // the second capture is pending.
                    stopAnalyzing = true;
                    channel.invokeMethod("change_animation_stage", 7);
                    // Phase 3 is reached only after the phase 2 block set verificationCount to 1
                    // together with resetTask, and resetState clears both, so resetTask is set
                    // here.
                    resetTask.cancel();
                    // After 500 ms, this waits for the first capture to finish and then captures
                    // this frame's data as the second image.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // Blocks the timer thread; any failure is ignored and decided by
                                // the firstImage check below.
                                if (!phaseSecondWaiter.isDone()) {
                                    phaseSecondWaiter.get();
                                }
                            } catch (Exception ex) {
                            }
                            if (firstImage == null) {
                                // Cleared first because resetState does nothing while
                                // stopAnalyzing is set.
                                stopAnalyzing = false;
                                resetState();
                                
                            } else {
                                phaseThird(data, face.getBoundingBox());
                            }
                        }
                    }, 500);
                }
                break;
            case 4:
                break;
            default:
                phaseNumber = 0;
        }
    }

    private void handleNoFace() {
        // The reset sets animationStage to 0, and that 0 is then sent to Flutter.
        if (noFaceCounter >= 3) {
            resetState();
            channel.invokeMethod("change_animation_stage", animationStage);
        }
        noFaceCounter++;
    }

    /**
     * Updates the eye-open running averages for the current pass: the small-oval lists in the
     * first pass, the big-oval lists in the second.
     */
    private void eyesValuesCalc(float leftEye, float rightEye) {
        // Running averages of the eye-open probabilities, per oval size
        if (verificationCount == 0) {
            // The average covers earlier samples only, since this frame is added afterwards; it is
            // computed once at least ten samples exist.
            if (smallLeftEyesValuesAggregator.size() >= 10) {
                smallLeftEyeOpenValue = smallLeftEyesValuesAggregator.stream()
                        .reduce(0f, (total, value) -> total + value) / smallLeftEyesValuesAggregator.size();
                // Removing the oldest entry before adding keeps each list at no more than 100
                // samples.
                if (smallLeftEyesValuesAggregator.size() >= 100) {
                    smallLeftEyesValuesAggregator.remove(0);
                }
            }
            if (smallRightEyesValuesAggregator.size() >= 10) {
                smallRightEyeOpenValue = smallRightEyesValuesAggregator.stream()
                        .reduce(0f, (total, value) -> total + value) / smallRightEyesValuesAggregator.size();
                if (smallRightEyesValuesAggregator.size() >= 100) {
                    smallRightEyesValuesAggregator.remove(0);
                }
            }
            smallLeftEyesValuesAggregator.add(leftEye);
            smallRightEyesValuesAggregator.add(rightEye);
        } else {
            if (bigLeftEyesValuesAggregator.size() >= 10) {
                bigLeftEyeOpenValue = bigLeftEyesValuesAggregator.stream()
                        .reduce(0f, (total, value) -> total + value) / bigLeftEyesValuesAggregator.size();
                if (bigLeftEyesValuesAggregator.size() >= 100) {
                    bigLeftEyesValuesAggregator.remove(0);
                }
            }
            if (bigRightEyesValuesAggregator.size() >= 10) {
                bigRightEyeOpenValue = bigRightEyesValuesAggregator.stream()
                        .reduce(0f, (total, value) -> total + value) / bigRightEyesValuesAggregator.size();
                if (bigRightEyesValuesAggregator.size() >= 100) {
                    bigRightEyesValuesAggregator.remove(0);
                }
            }
            bigLeftEyesValuesAggregator.add(leftEye);
            bigRightEyesValuesAggregator.add(rightEye);
        }
    }

    /**
     * Open threshold: 95% of the current pass's average, or 0.35 while that average is still 0.
     */
    private float getOpenedLeftEyeValue() {
        if (verificationCount == 0 && smallLeftEyeOpenValue != 0) {
            return smallLeftEyeOpenValue * 0.95f;
        }
        if (verificationCount == 1 && bigLeftEyeOpenValue != 0) {
            return bigLeftEyeOpenValue * 0.95f;
        }
        return 0.35f;
    }

    private float getOpenedRightEyeValue() {
        if (verificationCount == 0 && smallRightEyeOpenValue != 0) {
            return smallRightEyeOpenValue * 0.95f;
        }
        if (verificationCount == 1 && bigRightEyeOpenValue != 0) {
            return bigRightEyeOpenValue * 0.95f;
        }
        return 0.35f;
    }


    /**
     * Closed threshold: 40% of the current pass's average, or 0.2 while that average is still 0.
     */
    private float getClosedLeftEyeValue() {
        if (verificationCount == 0 && smallLeftEyeOpenValue != 0) {
            return smallLeftEyeOpenValue * 0.4f;
        }
        if (verificationCount == 1 && bigLeftEyeOpenValue != 0) {
            return bigLeftEyeOpenValue * 0.4f;
        }
        return 0.2f;
    }

    private float getClosedRightEyeValue() {
        if (verificationCount == 0 && smallRightEyeOpenValue != 0) {
            return smallRightEyeOpenValue * 0.4f;
        }
        if (verificationCount == 1 && bigRightEyeOpenValue != 0) {
            return bigRightEyeOpenValue * 0.4f;
        }
        return 0.2f;
    }


    /**
     * Returns the session to phase 0 with small-oval settings. Callers include the frame path, the
     * executor, timers and surfaceDestroyed.
     */
    private void resetState() {
        // Phase 4 and a pending second capture are protected, so the stored stills and the final
        // stage survive.
        if (phaseNumber == 4 || stopAnalyzing) {
            return;
        } else {
            if (verificationCount != 0) {
                // Posted because this may run on a timer or executor thread; it restores the small
                // oval only if the second pass had begun.
                mainThreadHandler.post(() -> {
                    channel.invokeMethod("change_oval_shape", 0);
                });
            }
        }
        // shutdown lets a running phaseSecond finish but takes no new work.
        if (!executor.isShutdown())
            executor.shutdown();
        if (resetTask != null) {
            resetTask.cancel();
        }
        // noFaceCounter, secondImage and the eye averages are left unchanged.
        phaseNumber = 0;
        animationStage = 0;
        eyesMovingCounter = 0;
        verificationCount = 0;
        closeEyesCounter = 0;
        // NaN tells compareOscillation that no previous sample exists.
        moveDistanceLeft = Double.NaN;
        moveDistanceRight = Double.NaN;
        historicalDistance = 0;
        headEulerAngleX = Double.NaN;
        headEulerAngleY = Double.NaN;
        headEulerAngleZ = Double.NaN;
        distanceMargin = false;
        livenessAlreadyShown = false;
        firstImage = null;
        resetTask = null;
    }

    /**
     * Resets on sudden head turns and counts eye movements relative to the nose, using the
     * previous frame's values.
     */
    private void compareOscillation(Face face, double distance) {
        if (!Double.isNaN(headEulerAngleX) && !Double.isNaN(headEulerAngleY) && !Double.isNaN(headEulerAngleZ)) {
            double diffX = Math.abs(headEulerAngleX - face.getHeadEulerAngleX());
            double diffY = Math.abs(headEulerAngleY - face.getHeadEulerAngleY());
            // Example: pitch going from 2 to 15 degrees gives a difference of 13, which resets.
            // Both checks can reset in the same frame.
            if (diffX >= 12) {
                resetState();
            }
            if (diffY >= 12) {

                resetState();
            }
        }
        // Stored even after a reset, so the next frame is compared with this one.
        headEulerAngleX = face.getHeadEulerAngleX();
        headEulerAngleY = face.getHeadEulerAngleY();
        headEulerAngleZ = face.getHeadEulerAngleZ();

        FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
        FaceLandmark noseBase = face.getLandmark(FaceLandmark.NOSE_BASE);

        // If any landmark is missing, the eye distances and historicalDistance keep their older
        // values.
        if (leftEye != null && rightEye != null && noseBase != null) {
            PointF left = leftEye.getPosition();
            PointF right = rightEye.getPosition();
            PointF nose = noseBase.getPosition();

            // Euclidean distance from each eye landmark to the nose base, in image pixels.
            double distanceLeft = calcEyeMovement(nose.x - left.x, nose.y - left.y);
            double distanceRight = calcEyeMovement(nose.x - right.x, nose.y - right.y);

            if (!Double.isNaN(moveDistanceLeft) && !Double.isNaN(moveDistanceRight) && !Double.isNaN(historicalDistance)) {
                // Example: the left eye-nose distance goes from 52.0 to 55.5 while the face
                // distance goes from 300.0 to 300.1, so the counter goes up by one.
                if (Math.abs(moveDistanceLeft - distanceLeft) > 3 || Math.abs(moveDistanceRight - distanceRight) > 3) {
                    if (Math.abs(distance - historicalDistance) <= 0.2) { // face at a constant distance
                        eyesMovingCounter++;
                    }

                }
            }
            moveDistanceLeft = distanceLeft;
            moveDistanceRight = distanceRight;
            historicalDistance = distance;
        }
    }

    /**
     * Length of the vector (x, y).
     */
    private double calcEyeMovement(float x, float y) {
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * Final teardown when the view is disposed: detector, surface callback, sensor and gif thread,
     * then the camera. An exception in any step skips the steps after it.
     */
    public void releaseCamera() {
        try {
            detector.close();
            surfaceHolder.removeCallback(this);
            sensorManager.unregisterListener(this);
            gifHandlerThread.quitSafely();
            if (camera != null) {
                resetState();
                // Callbacks are cleared before stopping, so no frame is delivered to a released
                // camera.
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception ignored) {
        }

    }



    /**
     * First capture: it checks the quality of the face crop of the frame and stores the whole
     * rotated frame as firstImage, or resets on failure.
     */
    public void phaseSecond(byte[] data, Rect rect) {

        try {
            // The preview size is read from the live camera, so the camera must still be open when
            // this runs on the executor.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size previewSize = parameters.getPreviewSize();
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);


            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 90, out);
            byte[] imageBytes = out.toByteArray();



            // Same JPEG round trip and upright rotation as phaseThird, so both stills share size
            // and orientation.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, previewSize.width, previewSize.height, matrix, true);


            // clamp the face rectangle to the bitmap bounds
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int rectWidth = rect.width();
            int rectHeight = rect.height();
            int startX = (rect.left > 0 && rect.left <= width) ? rect.left : 0;
            int startY = (rect.top > 0 && rect.top <= height) ? rect.top : 0;
            rectWidth = (rectWidth > 0 && rectWidth <= width) ? rectWidth : width;
            rectHeight = (rectHeight > 0 && rectHeight <= height) ? rectHeight : height;
            int endX = startX + rectWidth;
            int endY = startY + rectHeight;
            if (endX > width) {
                rectWidth -= (endX - width);
            }
            if (endY > height) {
                rectHeight -= (endY - height);
            }


            // The clamped box always lies within the bitmap, so createBitmap gets valid bounds.
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, startX, startY, rectWidth, rectHeight);

            // The quality test posts a blur, dark or light message to Flutter before this reset.
            if (!imageVerificationQuality(croppedBitmap)) {
                resetState();
                return;
            }


            // Read by the phase 3 timer after it waits on phaseSecondWaiter.
            firstImage = bitmap;
        } catch (Exception e) {
            e.getStackTrace();
            resetState();
        }
    }


    /**
     * Returns a new bitmap rotated by angle degrees; for angles that are not multiples of 90 the
     * result is the enclosing box.
     */
    public Bitmap rotateImage(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * Opens the first camera that reports front facing; returns null if there is none or if
     * opening it throws.
     */
    private Camera getFrontCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                Camera frontCamera = null;
                try {
                    frontCamera = Camera.open(camIdx);
                    // Turns only the on-screen preview to portrait. Frame bytes stay
                    // sensor-oriented, hence the 270 given to ML Kit and the -90 used in the
                    // captures.
                    frontCamera.setDisplayOrientation(90);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return frontCamera;
            }
        }

        return null;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the camera goes with the surface; surfaceCreated opens it again when the surface
        // returns, and releaseCamera frees the rest when the view is disposed.
        if (camera != null) {
            // Runs before release so no phase keeps pointing at the old camera's frames.
            resetState();
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Keeps the latest absolute x and y tilt and marks the device stable when both moved less than
     * 0.4 since the last event.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];

            double stableThreshold = 0.4;
            // Absolute values ignore the tilt direction. Example: |y| moving from 9.6 to 9.8
            // differs by 0.2, which counts as stable.
            double diffX = Math.abs(Math.abs(x) - accelerationX);
            double diffY = Math.abs(Math.abs(y) - accelerationY);
            isAccelerometerStable = diffX < stableThreshold && diffY < stableThreshold;
            accelerationX = Math.abs(x);
            accelerationY = Math.abs(y);

        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Passes when sharpness is at least 40 and the median grey level is within 50..200. On
     * failure, one message is posted, chosen in the order blur, dark, light.
     */
    public boolean imageVerificationQuality(Bitmap bitmap) {
        double sharpness = calculateSharpness(bitmap);
        int medianIntensity = calculateMedianIntensity(bitmap);

        boolean isImageTooBlur = sharpness < 40;
        if (isImageTooBlur || medianIntensity < 50 || medianIntensity > 200) {

            // Posted because callers run on the executor or on a timer thread.
            mainThreadHandler.post(() -> {
                channel.invokeMethod(isImageTooBlur ? "image_too_blur" : medianIntensity < 50 ? "image_too_dark" : "image_too_light", 0);
            });
            return false;
        }
        return true;
    }


    /**
     * Encodes each bitmap as one GIF frame, in array order, using the encoder's default settings.
     */
    public byte[] generateGIF(Bitmap[] bitmaps) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(byteArrayOutputStream);

        for (Bitmap bitmap : bitmaps) {
            encoder.addFrame(bitmap);
        }

        encoder.finish();

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Packs the second still, then the first, into a GIF and posts it to Flutter as
     * sent_image_data.
     */
    private void sendImages(Camera.Size previewSize) {
        Bitmap[] images = new Bitmap[2];
        if (firstImage != null && secondImage != null) {
            // Both stills come from the same preview size, so firstImage's width decides for both.
            // Example: 1440 wide scales by 0.889, and 2560 high becomes 2275.
            if (firstImage.getWidth() >= 1280) {
                float scale = (float) 1280 / firstImage.getWidth();
                int newHeight = (int) (firstImage.getHeight() * scale);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(firstImage, 1280, newHeight, true);

                scale = (float) 1280 / secondImage.getWidth();
                newHeight = (int) (secondImage.getHeight() * scale);

                Bitmap scaledBitmap2 = Bitmap.createScaledBitmap(secondImage, 1280, newHeight, true);


                // The second capture goes first in the GIF.
                images[0] = scaledBitmap2;
                images[1] = scaledBitmap;
            } else {
                images[0] = secondImage;
                images[1] = firstImage;
            }

        } else {
            // stopAnalyzing and the phase are cleared first because resetState does nothing while
            // either is set.
            stopAnalyzing = false;
            phaseNumber = 0;
            resetState();
        }

        // Generate GIF
        byte[] gifBytes = generateGIF(images);

        mainThreadHandler.post(() -> {
            channel.invokeMethod("sent_image_data", gifBytes);
        });
    }


    /**
     * Among sizes of at least 2,000,000 pixels, picks the one whose short-to-long side ratio is
     * closest to 0.61728394. The first listed size is kept if none qualifies.
     */
    private Camera.Size getBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Returns null when the camera lists no sizes.
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }

        Camera.Size bestSize = sizes.get(0);
        float targetRatio = bestSize.width > bestSize.height ? (float) bestSize.height / bestSize.width : (float) bestSize.width / bestSize.height;

        for (Camera.Size size : sizes) {
            float minSize = size.width > size.height ? size.height : size.width;
            float maxSize = size.width > size.height ? size.width : size.height;
            float ratio = minSize / maxSize;

            // Example: first listed size 640x480 (ratio 0.75) against 1920x1080 (0.5625, 2,073,600
            // px): the second is closer and is chosen.
            if (minSize * maxSize >= 2000000 && Math.abs(ratio - 0.61728394f) < Math.abs(targetRatio - 0.61728394f)) {
                bestSize = size;
                targetRatio = ratio;
            }
        }
        return bestSize;
    }

    /**
     * Returns sqrt(face area x oval area) / oval diagonal, with the face box scaled into view
     * units. It equals acceptedSize when the scaled face box has the oval's area.
     */
    private double calculateFaceDistance(Face face) {
        Rect faceRect = face.getBoundingBox();
        Rect oval;
        double currentAreaWidth;
        double currentAreaHeight;
        double scalePoint;
        double ovalDiagonal;

        // Fit-inside scale between the view and the upright frame.
        if (imageViewWidth / imageViewHeight > imageWidth / imageHeight) {
            scalePoint = imageViewHeight / imageHeight;
        } else {
            scalePoint = imageViewWidth / imageWidth;
        }
        if (verificationCount == 0) {
            oval = smallImageRect;
        } else {
            oval = bigImageRect;
        }
        currentAreaWidth = faceRect.width() * scalePoint;
        currentAreaHeight = faceRect.height() * scalePoint;
        ovalDiagonal = Math.sqrt(Math.pow(oval.width(), 2) + Math.pow(oval.height(), 2));
        // Example: a 400x500 face at scale 1 against the 540x960 oval gives sqrt(200000) x 720 /
        // 1101.45 ≈ 292.3, which is below closer ≈ 353, so the stage is 3.
        return Math.sqrt(currentAreaWidth * oval.height() * (currentAreaHeight * oval.width())) / ovalDiagonal;
    }

    /**
     * Oval width x height / diagonal for the current pass's oval: 540x960 gives ≈ 470.7. It is the
     * centre of the accepted distance band.
     */
    private double acceptedSize() {
        Rect oval;
        if (verificationCount == 0) {
            oval = smallImageRect;
        } else {
            oval = bigImageRect;
        }
        return Math.sqrt((double) (oval.width() * oval.width()) * (oval.height() * oval.height())) / Math.sqrt(Math.pow(oval.width(), 2) + Math.pow(oval.height(), 2));
    }

    /**
     * Accepts the face if enough of its box lies inside the oval, or if it covers more than 80% of
     * the oval.
     */
    boolean isGoodFacePosition(Face face) {
        Rect faceRect = face.getBoundingBox();
        // Maps the box into view pixels by scale alone, with no offset.
        faceRect = new Rect((int) (faceRect.left * finalScale), (int) (faceRect.top * finalScale), (int) (faceRect.right * finalScale), (int) (faceRect.bottom * finalScale));

        Rect oval;
        if (verificationCount == 0) {
            oval = smallImageRect;
        } else {
            oval = bigImageRect;
        }
        // Threshold from checkRectanglePosition; 200 can never be met by a percentage, so only the
        // 80% test can still accept.
        double overlap = rectangleOverlapPercentage(faceRect, oval);
        double allowedOverlapMin = checkRectanglePosition(oval, faceRect);
        return overlap >= allowedOverlapMin || getPercentageIntersection(oval, faceRect) > 80;
    }

    /**
     * Area of the intersection of the two rectangles, 0 when they do not touch.
     */
    int getOverlappingArea(Rect oval, Rect faceRect) {
        // width and height of the intersection rectangle
        int overlapWidth = Math.max(0, Math.min(oval.right, faceRect.right) - Math.max(oval.left, faceRect.left));
        int overlapHeight = Math.max(0, Math.min(oval.bottom, faceRect.bottom) - Math.max(oval.top, faceRect.top));
        return overlapWidth * overlapHeight;
    }

    /**
     * Share of the oval's area that the face box covers, in percent.
     */
    double getPercentageIntersection(Rect oval, Rect faceRect) {
        int overlappingArea = getOverlappingArea(oval, faceRect);
        // compute the percentage Intersection
        return 100.0 * overlappingArea / (oval.width() * oval.height());
    }

    // percentage of the face rectangle covered by the oval rectangle
    double rectangleOverlapPercentage(Rect faceRect, Rect oval) {
        // setIntersect leaves the empty Rect unchanged when there is no overlap, so the area stays
        // 0.
        Rect overlap = new Rect();
        overlap.setIntersect(faceRect, oval);

        // Example: a 400x500 face with 360x500 inside the oval gives 72%.
        double area = overlap.width() * overlap.height();
        double areaFace = faceRect.width() * faceRect.height();
        return area / areaFace * 100;
    }


    // returns the threshold percentage of intersection for the face rectangle and oval rectangle;
    // 200 can never be reached, so a face too far past the oval edge is rejected
    double checkRectanglePosition(Rect oval, Rect faceRect) {
        // Works in view pixels with the face box already scaled by finalScale.
        double compareValue;

        // The first pass raises the face bottom by 30 px; the second pass lowers it by 10 and
        // raises the top by 10.
        int bottomMargin = verificationCount == 0 ? -30 : 10;
        int faceDown = faceRect.bottom + bottomMargin;
        int topMargin = verificationCount == 0 ? 0 : 10;
        int faceTop = faceRect.top - topMargin;
        double precisionWithMargin;

        // The required overlap is lower once aligned: 82 or 89 in the first pass, 85 or 90 in the
        // second.
        if (verificationCount == 0) {
            precisionWithMargin = distanceMargin ? 82 : 89;
        } else {
            precisionWithMargin = distanceMargin ? 85 : 90;
        }

        int toleranceDifferenceV = -20;

        // Example, first pass, not aligned: oval bottom 1440 and face bottom 1475 give faceDown
        // 1445; 1440 - 1445 = -5 ≤ -5, so the result is 200. Aligned, the limit becomes -20.
        if (faceDown >= oval.bottom) {
            compareValue = (oval.bottom - faceDown) <= (distanceMargin ? toleranceDifferenceV : -5) ? 200 : precisionWithMargin;
        } else if (faceTop <= oval.top) {
            compareValue = (faceTop - oval.top) <= (distanceMargin ? toleranceDifferenceV : -5) ? 200 : precisionWithMargin;
        } else {
            compareValue = precisionWithMargin;
        }
        return compareValue;
    }
}
