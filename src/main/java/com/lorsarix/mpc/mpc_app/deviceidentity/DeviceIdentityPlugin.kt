/*
 * Exposes one Android Keystore P-256 signing key to Flutter over a method channel whose handler
 * runs on a background task queue. onMethodCall dispatches by method name; ensureKey and sign both
 * go through loadOrCreateKey, so signing also creates the key on first use. The public key and
 * device ID both come from the certificate stored under the same alias, so they exist only after a
 * key has been generated. Plugin errors keep their own code, and any other exception is reported
 * as key_unavailable.
 */
package com.lorsarix.mpc.mpc_app.deviceidentity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.StandardMethodCodec

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Android Device Identity 插件
 *
 * 通过 Android Keystore（StrongBox 优先，TEE fallback）管理 P-256 ECDSA 设备密钥。
 * 私钥不可导出，仅暴露生成、元数据、签名和删除能力。
 */
class DeviceIdentityPlugin : FlutterPlugin, MethodCallHandler {

    private var channel: MethodChannel? = null
    /**
     * Loaded lazily on first access with load(null), since Android Keystore takes no stream or
     * password; every method shares this instance.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The background task queue keeps keystore access and key generation off the platform main
        // thread.
        val taskQueue = binding.binaryMessenger.makeBackgroundTaskQueue()
        channel = MethodChannel(
            binding.binaryMessenger,
            CHANNEL,
            StandardMethodCodec.INSTANCE,
            taskQueue
        ).apply { setMethodCallHandler(this@DeviceIdentityPlugin) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler before dropping the reference stops further calls reaching this
        // instance after detach.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "status" -> result.success(statusMap())
                "ensureKey" -> result.success(identityMap(loadOrCreateKey()))
                "getPublicKey" -> result.success(mapOf("publicKey" to publicKey()))
                "deleteKey" -> {
                    // The alias is checked first, so deleting when no key exists still reports
                    // deleted as true.
                    if (keyStore.containsAlias(ALIAS)) keyStore.deleteEntry(ALIAS)
                    result.success(mapOf("deleted" to true))
                }
                "sign" -> {
                    val message = call.argument<ByteArray>("message")
                        ?: throw DeviceIdentityException("invalid_argument", "message must be bytes")
                    // An empty array is rejected before any key is loaded or created.
                    if (message.isEmpty()) {
                        throw DeviceIdentityException("invalid_argument", "Cannot sign an empty message")
                    }
                    val signer = Signature.getInstance("SHA256withECDSA")
                    // Signing with no stored key generates one first.
                    val privateKey = loadOrCreateKey()
                    signer.initSign(privateKey)
                    signer.update(message)
                    // SHA256withECDSA produces a DER-encoded signature, returned here as
                    // base64url.
                    result.success(mapOf("signature" to encode(signer.sign())))
                }
                else -> result.notImplemented()
            }
        } catch (e: DeviceIdentityException) {
            result.error(e.code, e.message, null)
        } catch (e: Exception) {
            // Any other failure, such as a keystore error or failed cast, becomes key_unavailable,
            // with a generic message when the exception has none.
            result.error("key_unavailable", e.message ?: "Device Key operation failed", null)
        }
    }

    private fun statusMap(): Map<String, Any> {
        // Status never creates a key, and keystore errors are caught and reported as unavailable,
        // so the caller always receives a map.
        return try {
            if (!keyStore.containsAlias(ALIAS)) {
                mapOf(
                    "availability" to "key_not_found",
                    "algorithm" to "ECDSA_P256_SHA256",
                    "hardwareBacked" to false,
                    "platform" to "android"
                )
            } else {
                // deviceId appears only in this branch because it needs the stored certificate.
                val key = keyStore.getKey(ALIAS, null) as PrivateKey
                mapOf(
                    "availability" to "available",
                    "algorithm" to "ECDSA_P256_SHA256",
                    "hardwareBacked" to isHardwareBacked(key),
                    "platform" to "android",
                    "deviceId" to deviceId()
                )
            }
        } catch (e: Exception) {
            mapOf(
                "availability" to "unavailable",
                "algorithm" to "ECDSA_P256_SHA256",
                "hardwareBacked" to false,
                "platform" to "android"
            )
        }
    }

    private fun identityMap(key: PrivateKey): Map<String, Any> {
        return mapOf(
            "deviceId" to deviceId(),
            "publicKey" to publicKey(),
            "algorithm" to "ECDSA_P256_SHA256",
            "hardwareBacked" to isHardwareBacked(key)
        )
    }

    private fun loadOrCreateKey(): PrivateKey {
        if (keyStore.containsAlias(ALIAS)) {
            // An entry under the alias that is not a private key is reported as key_invalid rather
            // than replaced.
            return keyStore.getKey(ALIAS, null) as? PrivateKey
                ?: throw DeviceIdentityException("key_invalid", "Stored Device Key is invalid")
        }

        // StrongBox is tried first; on any exception, not only StrongBoxUnavailableException,
        // generation is repeated without StrongBox, and an error from that second attempt
        // propagates.
        return try {
            generateKey(useStrongBox = true)
        } catch (e: StrongBoxUnavailableException) {
            generateKey(useStrongBox = false)
        } catch (e: Exception) {
            generateKey(useStrongBox = false)
        }
    }

    private fun generateKey(useStrongBox: Boolean): PrivateKey {
        val builder = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)

        if (useStrongBox) builder.setIsStrongBoxBacked(true)

        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).apply {
            initialize(builder.build())
            // The returned pair is discarded; the private key is read back from the keystore by
            // alias.
            generateKeyPair()
        }
        return keyStore.getKey(ALIAS, null) as PrivateKey
    }

    private fun certificatePublicKey(): ByteArray {
        val certificate = keyStore.getCertificate(ALIAS)
            ?: throw DeviceIdentityException("key_invalid", "Device Key certificate is unavailable")
        // The encoded form is the X.509 SubjectPublicKeyInfo DER bytes.
        return certificate.publicKey.encoded
    }

    private fun publicKey(): String = encode(certificatePublicKey())

    private fun deviceId(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(certificatePublicKey())
        // Each digest byte becomes two lowercase hex digits, for example 0x0a gives "0a", so a
        // 32-byte SHA-256 digest yields a 64-character ID.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun isHardwareBacked(key: PrivateKey): Boolean {
        return try {
            val factory = KeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
            // KeyInfo is read through the keystore's KeyFactory; any failure counts as not
            // hardware backed.
            factory.getKeySpec(key, KeyInfo::class.java).isInsideSecureHardware
        } catch (e: Exception) {
            false
        }
    }

    private fun encode(bytes: ByteArray): String {
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
    }

    /**
     * The code becomes the Flutter error code, such as invalid_argument or key_invalid.
     */
    private class DeviceIdentityException(val code: String, message: String) : Exception(message)

    companion object {
        private const val CHANNEL = "privalor/device_identity"
        private const val ALIAS = "privalor_device_key_v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"

        @JvmStatic
        fun register(binding: FlutterPlugin.FlutterPluginBinding): DeviceIdentityPlugin {
            return DeviceIdentityPlugin().apply { onAttachedToEngine(binding) }
        }
    }
}
