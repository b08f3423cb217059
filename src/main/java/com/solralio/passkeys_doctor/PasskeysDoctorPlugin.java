/*
 * Exposes this app's own signing-certificate fingerprints to Flutter code through the
 * Messages.WebCredentialsApi channel. On engine attach the plugin keeps the application context
 * and registers itself as the handler. getFingerprints asks the PackageManager for this package's
 * signers and returns one SHA-256 fingerprint string per signer.
 */
package com.solralio.passkeys_doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class PasskeysDoctorPlugin implements FlutterPlugin, Messages.WebCredentialsApi {
    private Context applicationContext;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Kept so getFingerprints can look up this package; it is set only here.
        applicationContext = binding.getApplicationContext();
        Messages.WebCredentialsApi.setUp(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        Messages.WebCredentialsApi.setUp(binding.getBinaryMessenger(), null);
    }

    @Override
    public List<String> getFingerprints() {
        List<String> fingerprints = new ArrayList<>();

        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = packageInfo.signingInfo;

            Signature[] signatures = signingInfo.getApkContentsSigners();

            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

            for (Signature sig : signatures) {
                // digest() also resets the shared MessageDigest, so one instance serves every
                // signer.
                byte[] digest = sha256.digest(sig.toByteArray());
                StringBuilder fingerprint = new StringBuilder();
                for (int i = 0; i < digest.length; i++) {
                    fingerprint.append(String.format("%02X", digest[i]));
                    // Bytes 0x0A, 0xFF become "0A:FF", so a 32-byte digest gives 32 hex pairs and
                    // 31 colons.
                    if (i < digest.length - 1) fingerprint.append(':');
                }

                fingerprints.add(fingerprint.toString());
            }
        } catch (Exception e) {
            // Any lookup or hashing failure reaches Flutter with the exception's hash code as the
            // error code and its toString as the message.
            throw new Messages.FlutterError(String.valueOf(e.hashCode()), e.toString(), e);
        }

        return fingerprints;
    }
}
