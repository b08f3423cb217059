/*
 * Test helper that plays the Dart side. call opens a MethodChannel on the activity's engine
 * messenger, invokes a method and returns a Reply recording whichever of success, error or
 * notImplemented came back; the fields are read as soon as call returns. args builds the map
 * arguments that handlers read by key.
 */
package com.lorsarix.mpc.mpc_app;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/** The Dart side: calls a method on a channel of the started app's engine and keeps the reply. */
final class DartSide {
    static final String IDENTITY = "privalor/device_identity";
    static final String PASSKEYS = "dev.flutter.pigeon.passkeys_doctor.WebCredentialsApi";

    private DartSide() {}

    static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), channel)
                .invokeMethod(method, arguments, reply);
        return reply;
    }

    /** A map argument from alternating keys and values. */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Keys and values must alternate: an odd count throws ArrayIndexOutOfBoundsException, a
        // non-String key throws ClassCastException, and args() gives an empty map.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return arguments;
    }

    /**
     * Fields for an answer that never arrived stay null or false, so value is null both after an
     * error and after a null success.
     */
    static final class Reply implements MethodChannel.Result {
        Object value;
        String errorCode;
        String errorMessage;
        Object errorDetails;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }
}
