// Stand-in for the Flutter embedding, which no Maven registry serves. Messages pass in-process as
// method calls, with no codec; the host implements this and plays the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the handler of calls from Dart on the channel, or clears it with null. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call from the platform side to Dart. */
    void send(String channel, MethodCall call);
}
