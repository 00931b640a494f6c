// Stand-in for Flutter's BinaryMessenger: Flutter's embedding is not served here. The host (the
// engine, or a test playing it) implements it and sees each method call on its way to Dart.
package io.flutter.plugin.common;

/**
 * Unlike Flutter's, it cannot register message handlers.
 */
public interface BinaryMessenger {
    /** Stand-in only: a MethodChannel's call to Dart, with its arguments undecoded. */
    void send(String channel, String method, Object arguments);
}
