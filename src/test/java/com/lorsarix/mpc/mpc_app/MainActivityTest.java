/*
 * Builds MainActivity under Robolectric and calls its channels as Dart would. It checks the window
 * setup, which plugins are attached and detached, and the social share and system UI handlers.
 * install fakes share targets by registering ACTION_SEND activities with the shadow package
 * manager, and poster writes a source image into the files folder. Each test reads the intent the
 * activity started from the activity's shadow.
 */
package com.lorsarix.mpc.mpc_app;

import static com.lorsarix.mpc.mpc_app.DartSide.IDENTITY;
import static com.lorsarix.mpc.mpc_app.DartSide.PASSKEYS;
import static com.lorsarix.mpc.mpc_app.DartSide.args;
import static com.lorsarix.mpc.mpc_app.DartSide.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.lorsarix.mpc.mpc_app.deviceidentity.DeviceIdentityPlugin;
import com.solralio.passkeys_doctor.PasskeysDoctorPlugin;

import io.flutter.embedding.engine.plugins.PluginRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SOCIAL = "privalor.social_share";
    private static final String SYSTEM_UI = "privalor.system_ui";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Same keystore provider as the identity tests; it is added only when absent.
        AndroidKeyStoreStandIn.install();
        // FileProvider caches its roots per process; each test has a new cache folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startConfiguresWindowPluginsAndChannels() {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Only the adjust bits of softInputMode are compared, so other soft input flags do not
        // affect the check.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                attributes.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        PluginRegistry plugins = activity.getFlutterEngine().getPlugins();
        assertTrue(plugins.has(DeviceIdentityPlugin.class));
        assertTrue(plugins.has(PasskeysDoctorPlugin.class));
        // A known method with null arguments gets invalid_arguments, which shows the social and
        // system UI handlers are registered; unknown methods on all four channels get
        // notImplemented.
        assertEquals("invalid_arguments", call(activity, SOCIAL, "shareText", null).errorCode);
        assertEquals("invalid_arguments", call(activity, SYSTEM_UI, "setEdgeToEdge", null).errorCode);
        assertTrue(call(activity, SOCIAL, "shareVideo", null).notImplemented);
        assertTrue(call(activity, SYSTEM_UI, "hideBars", null).notImplemented);
        assertTrue(call(activity, IDENTITY, "rotate", null).notImplemented);
        // The passkeys handler answers only getFingerprints.
        assertTrue(call(activity, PASSKEYS, "getCredentials", null).notImplemented);
    }

    @Test
    public void destroyDetachesThePlugins() {
        assertTrue(call(activity, IDENTITY, "status", null).value instanceof Map);
        // destroy runs onDestroy, which destroys the engine and detaches each plugin; a channel
        // with no handler answers notImplemented.
        controller.destroy();
        assertTrue(call(activity, IDENTITY, "status", null).notImplemented);
        assertTrue(call(activity, PASSKEYS, "getFingerprints", null).notImplemented);
    }

    @Test
    public void shareImageSendsTheCachedCopyToTheAppsShareActivity() throws Exception {
        // Telegram gets two image activities; the share must go to this one, LaunchActivity, not
        // to BubbleActivity.
        ComponentName launch = install("org.telegram.messenger", "org.telegram.ui.LaunchActivity", "image/*");
        install("org.telegram.messenger", "org.telegram.ui.BubbleActivity", "image/*");
        File shareDirectory = new File(activity.getCacheDir(), "share_plus/social");
        assertTrue(shareDirectory.mkdirs());
        // A stale empty copy. Afterwards the single remaining file holds the poster bytes, so the
        // stale one was removed or replaced.
        assertTrue(new File(shareDirectory, "privalor-1.png").createNewFile());
        // The first four bytes of the PNG signature, enough for a source file.
        byte[] poster = {(byte) 0x89, 'P', 'N', 'G'};
        File source = poster(poster);

        DartSide.Reply reply = call(activity, SOCIAL, "shareImage",
                args("filePath", source.getPath(), "packageName", "org.telegram.messenger", "text", "Join"));

        assertEquals(true, reply.value);
        File[] cached = shareDirectory.listFiles();
        assertEquals(1, cached.length);
        assertTrue(cached[0].getName().matches("privalor-\\d+\\.png"));
        assertArrayEquals(poster, Files.readAllBytes(cached[0].toPath()));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        assertEquals(launch, sent.getComponent());
        assertEquals("Join", sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URI comes from the FileProvider authority and the cached copy's path under
        // share_plus/social, not from the source file's path.
        assertEquals("content://pro.pay.keysecure.android.flutter.share_provider/share_plus/social/"
                + cached[0].getName(), uri.toString());
        // The URI is also set as ClipData and the intent grants read permission, so the receiving
        // app can open it.
        assertEquals(uri, sent.getClipData().getItemAt(0).getUri());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareImagePicksEachKnownAppsShareActivity() throws Exception {
        File source = poster((byte) 1);
        // Each row holds the package, the share activity expected, and a second image activity
        // that must not be chosen.
        String[][] apps = {
            {"com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity",
                "com.instagram.share.handleractivity.StoryShareHandlerActivity"},
            {"com.twitter.android", "com.twitter.composer.ComposerActivity",
                "com.twitter.app.dm.ChatActivity.ComposerActivity"},
            {"com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias",
                "com.facebook.messaginginblue.ShareActivity"},
        };
        for (String[] app : apps) {
            // The unwanted activity is registered first, so registration order cannot explain the
            // choice.
            install(app[0], app[2], "image/*");
            install(app[0], app[1], "image/*");
            call(activity, SOCIAL, "shareImage", args("filePath", source.getPath(), "packageName", app[0]));
            assertEquals(new ComponentName(app[0], app[1]), shadowOf(activity).getNextStartedActivity().getComponent());
        }
    }

    @Test
    public void shareImageRejectsOrDeclinesBadShares() throws Exception {
        File source = poster((byte) 1);
        // A blank path, an empty package and a package outside the known set are argument errors.
        assertEquals("invalid_arguments", call(activity, SOCIAL, "shareImage",
                args("filePath", " ", "packageName", "org.telegram.messenger")).errorCode);
        assertEquals("invalid_arguments", call(activity, SOCIAL, "shareImage",
                args("filePath", source.getPath(), "packageName", "")).errorCode);
        assertEquals("invalid_arguments", call(activity, SOCIAL, "shareImage",
                args("filePath", source.getPath(), "packageName", "com.whatsapp")).errorCode);
        // A missing source file is declined with false, not reported as an error.
        assertEquals(false, call(activity, SOCIAL, "shareImage",
                args("filePath", source.getPath() + ".gone", "packageName", "org.telegram.messenger")).value);

        // A file where the share folder belongs makes the copy fail.
        install("org.telegram.messenger", "org.telegram.ui.LaunchActivity", "image/*");
        File shareFolder = new File(activity.getCacheDir(), "share_plus/social");
        assertTrue(shareFolder.getParentFile().mkdirs());
        // A plain file named social sits where the share folder goes, so the folder cannot be
        // created.
        assertTrue(shareFolder.createNewFile());
        assertEquals("share_failed", call(activity, SOCIAL, "shareImage",
                args("filePath", source.getPath(), "packageName", "org.telegram.messenger")).errorCode);

        assertTrue(shareFolder.delete());
        // Twitter has no registered activity, so the share is declined with false.
        assertEquals(false, call(activity, SOCIAL, "shareImage",
                args("filePath", source.getPath(), "packageName", "com.twitter.android")).value);
        // Null here shows that none of the calls in this test started an activity, because started
        // intents queue up.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareTextSendsToInstagramsDirectShareElseItsShareHandler() throws Exception {
        ComponentName handler = install("com.instagram.android",
                "com.instagram.share.handleractivity.ShareHandlerActivity", "text/plain");
        call(activity, SOCIAL, "shareText", args("packageName", "com.instagram.android", "text", "Hi"));
        assertEquals(handler, shadowOf(activity).getNextStartedActivity().getComponent());

        // Once the direct share activity is also installed, it is chosen over the share handler.
        ComponentName direct = install("com.instagram.android",
                "com.instagram.direct.share.handler.DirectShareHandlerActivity", "text/plain");
        assertEquals(true, call(activity, SOCIAL, "shareText",
                args("packageName", "com.instagram.android", "text", "Invite code 42")).value);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(direct, sent.getComponent());
        assertEquals("Invite code 42", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextRejectsOrDeclinesBadShares() {
        // Blank text and an unknown package are argument errors; a known but uninstalled app gives
        // false.
        assertEquals("invalid_arguments", call(activity, SOCIAL, "shareText",
                args("packageName", "com.twitter.android", "text", " ")).errorCode);
        assertEquals("invalid_arguments", call(activity, SOCIAL, "shareText",
                args("packageName", "com.whatsapp", "text", "Hi")).errorCode);
        assertEquals(false, call(activity, SOCIAL, "shareText",
                args("packageName", "com.twitter.android", "text", "Hi")).value);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setEdgeToEdgeSwitchesTheDecorFitting() {
        // Black is set first so the test can tell that edge-to-edge cleared it to transparent.
        activity.getWindow().setStatusBarColor(Color.BLACK);
        DartSide.Reply on = call(activity, SYSTEM_UI, "setEdgeToEdge", true);
        assertNull(on.errorCode);
        assertNull(on.value);
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());

        activity.getWindow().setStatusBarColor(Color.BLACK);
        // Turning edge-to-edge off restores decor fitting but leaves the status bar color as it
        // was, black here.
        call(activity, SYSTEM_UI, "setEdgeToEdge", false);
        assertTrue(activity.getWindow().decorFitsSystemWindows());
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());

        // The argument must be a Boolean; the string "true" is rejected.
        assertEquals("invalid_arguments", call(activity, SYSTEM_UI, "setEdgeToEdge", "true").errorCode);
    }

    /**
     * Registers an activity of the package that accepts ACTION_SEND for the MIME type, so share
     * intents resolve to it; addActivityIfNotPresent keeps repeated installs from duplicating it.
     */
    private ComponentName install(String packageName, String activityName, String type) throws Exception {
        ComponentName component = new ComponentName(packageName, activityName);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    private File poster(byte... bytes) throws Exception {
        // Always the same path, so each call overwrites the previous poster.
        File source = new File(activity.getFilesDir(), "poster.png");
        Files.write(source.toPath(), bytes);
        return source;
    }
}
