/*
 * Checks the passkeys channel's getFingerprints against signing data placed in Robolectric's
 * package info. One test sets two signers and expects their SHA-256 digests, in order, as
 * colon-separated uppercase hex. The other removes signingInfo and expects the resulting
 * NullPointerException back as the error's message and details.
 */
package com.lorsarix.mpc.mpc_app;

import static com.lorsarix.mpc.mpc_app.DartSide.PASSKEYS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasskeysDoctorPluginTest {
    private MainActivity activity;
    private PackageInfo packageInfo;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mutable package info is what the shadow package manager returns for this app, so
        // changes made to it in a test show up in later lookups.
        packageInfo = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    @Test
    public void getFingerprintsAnswersEachSignersSha256() throws Exception {
        Signature first = new Signature(new byte[] {0x30, 0x01, 0x7f});
        Signature second = new Signature(new byte[] {0x30, 0x02, (byte) 0xff});
        packageInfo.signingInfo = new SigningInfo();
        shadowOf(packageInfo.signingInfo).setSignatures(new Signature[] {first, second});

        List<?> fingerprints = (List<?>) DartSide.call(activity, PASSKEYS, "getFingerprints", null).value;

        assertEquals(List.of(fingerprint(first), fingerprint(second)), fingerprints);
        // 32 digest bytes give 32 two-digit groups with 31 colons between them, 95 characters in
        // all.
        assertTrue(((String) fingerprints.get(0)).matches("([0-9A-F]{2}:){31}[0-9A-F]{2}"));
    }

    @Test
    public void getFingerprintsReportsTheCause() {
        packageInfo.signingInfo = null;
        DartSide.Reply reply = DartSide.call(activity, PASSKEYS, "getFingerprints", null);
        // Passing the message as the assertion text shows it if the check fails.
        assertTrue(reply.errorMessage, reply.errorMessage.startsWith("java.lang.NullPointerException"));
        assertTrue(reply.errorDetails instanceof NullPointerException);
    }

    private static String fingerprint(Signature signature) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
    }
}
