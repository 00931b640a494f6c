// Stand-in for Flutter's PlatformView: Flutter's embedding is not served here.
package io.flutter.plugin.platform;

import android.view.View;

/**
 * Lacks Flutter's default attach and input-connection hooks.
 */
public interface PlatformView {
    View getView();

    void dispose();
}
