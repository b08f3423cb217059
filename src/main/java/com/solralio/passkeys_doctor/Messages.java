/*
 * Serves one method on a named channel for Dart. setUp installs a handler that answers
 * getFingerprints with the implementation's list. It turns a thrown FlutterError into a channel
 * error carrying the error's code, message and details, and answers any other method name as not
 * implemented.
 */
package com.solralio.passkeys_doctor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/** The plugin's channel glue between Dart and {@link PasskeysDoctorPlugin}. */
public class Messages {

    /** An error that reaches Dart with its code, message and details. */
    public static class FlutterError extends RuntimeException {
        /**
         * The code Dart receives; the message travels as the exception's own message.
         */
        public final String code;
        public final Object details;

        public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    public interface WebCredentialsApi {
        @NonNull
        List<String> getFingerprints();

        /** Sets api as the channel's handler; a null api removes it. */
        static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable WebCredentialsApi api) {
            MethodChannel channel = new MethodChannel(
                    binaryMessenger, "dev.flutter.pigeon.passkeys_doctor.WebCredentialsApi");
            if (api == null) {
                channel.setMethodCallHandler(null);
                return;
            }
            channel.setMethodCallHandler((call, result) -> {
                // Only the method name is checked; any arguments sent with the call are ignored.
                if (!"getFingerprints".equals(call.method)) {
                    result.notImplemented();
                    return;
                }
                try {
                    result.success(api.getFingerprints());
                } catch (FlutterError error) {
                    result.error(error.code, error.getMessage(), error.details);
                }
            });
        }
    }
}
