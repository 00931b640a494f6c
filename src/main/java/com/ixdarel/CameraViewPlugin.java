/*
 * Hooks a camera view into a Flutter engine. On attach it opens one method channel and registers a
 * factory under VIEW_TYPE. Each view the engine asks for is a FrameLayout around a new CameraView
 * that reports through that same channel. Disposing the view calls releaseCamera on its
 * CameraView.
 */
package com.ixdarel;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Registers the camera view with the Flutter engine. Each view shows a CameraView and reports to
 * Dart on one shared channel.
 */
public class CameraViewPlugin implements FlutterPlugin {
    public static final String CHANNEL = "com.ixdarel/camera_view";
    public static final String VIEW_TYPE = "com.ixdarel/camera_view";

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        // The factory gets no codec, and create never reads args, so whatever Dart passes at
        // creation has no effect on the view.
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE, new PlatformViewFactory(null) {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                // CameraView centres itself through FrameLayout.LayoutParams.
                FrameLayout frame = new FrameLayout(context);
                CameraView cameraView = new CameraView(context, channel);
                frame.addView(cameraView);
                return new PlatformView() {
                    @Override
                    public View getView() {
                        return frame;
                    }

                    @Override
                    public void dispose() {
                        // Dispose only releases the camera; the channel made on attach stays open
                        // and is shared by later views.
                        cameraView.releaseCamera();
                    }
                };
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
