// Stand-in for Flutter's MessageCodec, the type that PlatformViewFactory's constructor takes:
// Flutter's embedding is not served here, and its stand-in decodes nothing.
package io.flutter.plugin.common;

/**
 * Declares no encode or decode methods, unlike Flutter's.
 */
public interface MessageCodec<T> {
}
