// Stand-in for the Flutter embedding, the host that runs this app; not Flutter's own code.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public MethodChannel(BinaryMessenger messenger, String name, StandardMethodCodec codec,
            BinaryMessenger.TaskQueue taskQueue) {
        this(messenger, name);
    }

    /** A null handler removes the one set under this channel's name. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) messenger.handlers.remove(name);
        else messenger.handlers.put(name, handler);
    }

    /** The Dart side's call: the handler under this channel's name answers through callback. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler handler = messenger.handlers.get(name);
        if (handler == null) callback.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), callback);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
