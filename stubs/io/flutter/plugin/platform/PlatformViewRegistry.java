// Stand-in for Flutter's PlatformViewRegistry: Flutter's embedding is not served here. The host
// implements it and makes a view with the factory registered under the type that Dart asks for.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
