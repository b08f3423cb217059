/*
 * Drives the device identity channel from the Dart side against the software keystore provider.
 * Each test starts from a fresh activity with no key. It then checks status, key creation, the
 * public key's encoding and digest-based id, signing, deletion, argument checks, and the replies
 * when the provider is missing.
 */
package com.lorsarix.mpc.mpc_app;

import static com.lorsarix.mpc.mpc_app.DartSide.IDENTITY;
import static com.lorsarix.mpc.mpc_app.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Installed before the activity is built; install adds the provider only when it is
        // absent.
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        identity("deleteKey", null);
    }

    @Test
    public void statusTellsWhetherAKeyExists() {
        assertEquals("key_not_found", identity("status", null).get("availability"));
        Map<?, ?> key = identity("ensureKey", null);
        Map<?, ?> status = identity("status", null);
        assertEquals("available", status.get("availability"));
        assertEquals(key.get("deviceId"), status.get("deviceId"));
        assertEquals(false, status.get("hardwareBacked"));
    }

    @Test
    public void ensureKeyKeepsOneP256KeyNamedByItsDigest() throws Exception {
        Map<?, ?> first = identity("ensureKey", null);
        // A second ensureKey returns an equal map, so an existing key is kept, not replaced.
        assertEquals(first, identity("ensureKey", null));
        String publicKey = (String) first.get("publicKey");
        assertEquals(publicKey, identity("getPublicKey", null).get("publicKey"));
        // 122 unpadded base64url characters carry 91 bytes (30 groups of 3 bytes make 120
        // characters, and the last byte takes 2 more). That is the DER length of an uncompressed
        // P-256 public key.
        assertTrue(publicKey.matches("[A-Za-z0-9_-]{122}"));
        byte[] der = Base64.getUrlDecoder().decode(publicKey);
        // generatePublic throws, failing the test, if the bytes are not a valid X.509 EC key.
        KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
        // The device id is the lowercase hex SHA-256 of those DER bytes, 64 characters.
        assertEquals(HexFormat.of().formatHex(digest), first.get("deviceId"));
        assertEquals("ECDSA_P256_SHA256", first.get("algorithm"));
    }

    @Test
    public void signCreatesTheKeyAndSignsVerifiably() throws Exception {
        byte[] message = "challenge-7".getBytes(StandardCharsets.UTF_8);
        // No key exists yet, so sign itself must create one; getPublicKey then reads that same
        // key.
        String signature = (String) identity("sign", args("message", message)).get("signature");
        byte[] der = Base64.getUrlDecoder().decode((String) identity("getPublicKey", null).get("publicKey"));
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(message);
        // SHA256withECDSA expects the DER-encoded signature that the base64url string carries.
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signature)));
    }

    @Test
    public void deleteKeyLeadsToANewDeviceId() {
        Object before = identity("ensureKey", null).get("deviceId");
        assertEquals(Map.of("deleted", true), identity("deleteKey", null));
        assertEquals("key_not_found", identity("status", null).get("availability"));
        // A new pair has a new public key and so a different digest.
        assertNotEquals(before, identity("ensureKey", null).get("deviceId"));
    }

    @Test
    public void signRejectsAMissingOrEmptyMessage() {
        assertEquals("invalid_argument", DartSide.call(activity, IDENTITY, "sign", args()).errorCode);
        assertEquals("invalid_argument",
                DartSide.call(activity, IDENTITY, "sign", args("message", new byte[0])).errorCode);
        // A rejected message leaves no key behind.
        assertEquals("key_not_found", identity("status", null).get("availability"));
    }

    @Test
    public void keystoreErrorsReportUnavailable() {
        // The provider list is process-wide, so finally reinstalls it for later tests.
        Security.removeProvider("AndroidKeyStore");
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("unavailable", identity("status", null).get("availability"));
            assertEquals("key_unavailable", DartSide.call(activity, IDENTITY, "ensureKey", null).errorCode);
        } finally {
            AndroidKeyStoreStandIn.install();
        }
    }

    private Map<?, ?> identity(String method, Object arguments) {
        return (Map<?, ?>) DartSide.call(activity, IDENTITY, method, arguments).value;
    }
}
