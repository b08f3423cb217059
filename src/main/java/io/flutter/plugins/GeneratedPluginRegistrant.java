/*
 * Attaches PasskeysDoctorPlugin to the engine it is given; the private constructor keeps the class
 * static-only.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.solralio.passkeys_doctor.PasskeysDoctorPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's Flutter plugins with the engine. */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {}

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        // A new plugin instance is made on each call.
        flutterEngine.getPlugins().add(new PasskeysDoctorPlugin());
    }
}
