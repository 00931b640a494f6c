// Stand-in for Flutter's MethodChannel: Flutter's embedding is not served here. Calls reach the
// BinaryMessenger with their name and arguments, undecoded.
package io.flutter.plugin.common;

/**
 * Offers no method-call handler, so Dart cannot call in.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, method, arguments);
    }
}
