/*
 * Hosts the Flutter UI and wires two method channels: one sends an image or text to a chosen
 * social app through an ACTION_SEND intent, and one switches the window between edge-to-edge and
 * inset-fitting layout. configureFlutterEngine registers the device identity plugin and both
 * handlers. The share handlers check arguments against the companion allow-list before calling
 * shareImage or shareText, and they turn any exception from those calls into a "share_failed"
 * error. onCreate sets keyboard resizing and a transparent status bar.
 */
package com.lorsarix.mpc.mpc_app

import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import com.lorsarix.mpc.mpc_app.deviceidentity.DeviceIdentityPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterFragmentActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Checking first keeps a repeated configureFlutterEngine call on the same engine from
        // adding the plugin twice.
        if (!flutterEngine.plugins.has(DeviceIdentityPlugin::class.java)) {
            flutterEngine.plugins.add(DeviceIdentityPlugin())
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "privalor.social_share",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "shareImage" -> {
                    val filePath = call.argument<String>("filePath")
                    val packageName = call.argument<String>("packageName")
                    // Caption text is optional for images, so a missing value is sent as an empty
                    // EXTRA_TEXT.
                    val text = call.argument<String>("text").orEmpty()
                    // Rejecting packages outside supportedSocialPackages means Dart can only
                    // target the five listed apps.
                    if (
                        filePath.isNullOrBlank() ||
                        packageName.isNullOrBlank() ||
                        packageName !in supportedSocialPackages
                    ) {
                        result.error(
                            "invalid_arguments",
                            "Invalid social share arguments",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    try {
                        // The Boolean reaches Dart as the result. False means the source file is
                        // missing, the cache folder could not be made, or no activity in the
                        // target package accepts the intent.
                        result.success(shareImage(filePath, packageName, text))
                    } catch (error: Exception) {
                        result.error("share_failed", error.message, null)
                    }
                }
                "shareText" -> {
                    val packageName = call.argument<String>("packageName")
                    val text = call.argument<String>("text")
                    // Unlike shareImage, text is required here because it is the whole payload.
                    if (
                        packageName.isNullOrBlank() ||
                        packageName !in supportedSocialPackages ||
                        text.isNullOrBlank()
                    ) {
                        result.error(
                            "invalid_arguments",
                            "Invalid social share arguments",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    try {
                        result.success(shareText(packageName, text))
                    } catch (error: Exception) {
                        result.error("share_failed", error.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "privalor.system_ui",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setEdgeToEdge" -> {
                    // The argument must be a bare Boolean rather than a map. Any other type gives
                    // invalid_arguments.
                    val edgeToEdge = call.arguments as? Boolean
                    if (edgeToEdge == null) {
                        result.error(
                            "invalid_arguments",
                            "Missing edge-to-edge state",
                            null,
                        )
                        return@setMethodCallHandler
                    }
                    // True lets content draw behind the system bars, and false restores fitting.
                    // Only entering edge-to-edge sets a transparent status bar, and leaving it
                    // does not restore a colour.
                    WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge)
                    if (edgeToEdge) {
                        window.statusBarColor = Color.TRANSPARENT
                    }
                    // Asks the view tree to receive insets again so the layout reflects the new
                    // mode at once.
                    ViewCompat.requestApplyInsets(window.decorView)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.statusBarColor = Color.TRANSPARENT
    }

    private fun shareImage(filePath: String, packageName: String, text: String): Boolean {
        val source = File(filePath)
        if (!source.exists()) return false

        val shareDirectory = File(cacheDir, "share_plus/social")
        if (!shareDirectory.exists() && !shareDirectory.mkdirs()) return false
        // Earlier share copies are deleted first, so at most one poster is left in the cache
        // folder. The timestamped name gives each share a fresh URI.
        shareDirectory.listFiles()?.forEach { it.delete() }
        val target = File(shareDirectory, "privalor-${System.currentTimeMillis()}.png")
        source.copyTo(target, overwrite = true)

        // getUriForFile throws if no FileProvider with this authority covers the target path. That
        // exception reaches the channel as share_failed.
        val uri = FileProvider.getUriForFile(
            this,
            "${applicationContext.packageName}.flutter.share_provider",
            target,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            setPackage(packageName)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // ClipData together with FLAG_GRANT_READ_URI_PERMISSION lets the read grant travel
            // with the intent to whichever activity handles it.
            clipData = ClipData.newUri(contentResolver, "PrivaLor poster", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // setPackage limits the query to activities of the chosen app. An empty list returns false
        // instead of starting anything.
        val candidates = packageManager.queryIntentActivities(intent, 0)
        if (candidates.isEmpty()) return false

        // For known apps, a specific share activity is picked by class name. For example, on
        // Twitter a name ending in ".ComposerActivity" wins unless it also contains
        // ".ChatActivity". If nothing matches, the intent stays package-scoped and the system
        // resolves it within that app.
        val targetName = when (packageName) {
            "com.facebook.katana" -> candidates.firstOrNull {
                it.activityInfo.name.contains("ImplicitShareIntentHandlerDefaultAlias")
            }?.activityInfo?.name

            "com.instagram.android" -> candidates.firstOrNull {
                it.activityInfo.name == "com.instagram.share.handleractivity.ShareHandlerActivity"
            }?.activityInfo?.name

            "com.twitter.android" -> candidates.firstOrNull {
                it.activityInfo.name.endsWith(".ComposerActivity") &&
                    !it.activityInfo.name.contains(".ChatActivity")
            }?.activityInfo?.name

            "org.telegram.messenger", "org.telegram.messenger.web" -> candidates.firstOrNull {
                it.activityInfo.name.endsWith(".LaunchActivity")
            }?.activityInfo?.name

            else -> null
        }
        if (targetName != null) {
            intent.component = ComponentName(packageName, targetName)
        }
        // Grants read access to the whole package directly as well, not only through the intent
        // flag.
        grantUriPermission(
            packageName,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        startActivity(intent)
        return true
    }

    private fun shareText(packageName: String, text: String): Boolean {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            setPackage(packageName)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val candidates = packageManager.queryIntentActivities(intent, 0)
        if (candidates.isEmpty()) return false

        if (packageName == "com.instagram.android") {
            // For Instagram, an activity whose name contains both "direct" and "share" in any case
            // comes first. The fixed ShareHandlerActivity is the fallback, and the intent is left
            // package-scoped if neither is found.
            val targetName = candidates.firstOrNull {
                it.activityInfo.name.contains("direct", ignoreCase = true) &&
                    it.activityInfo.name.contains("share", ignoreCase = true)
            }?.activityInfo?.name ?: candidates.firstOrNull {
                it.activityInfo.name ==
                    "com.instagram.share.handleractivity.ShareHandlerActivity"
            }?.activityInfo?.name
            if (targetName != null) {
                intent.component = ComponentName(packageName, targetName)
            }
        }
        startActivity(intent)
        return true
    }

    companion object {
        /**
         * The allow-list used by both share methods. Its Telegram, Instagram, Facebook and Twitter
         * entries each have matching branches in shareImage.
         */
        private val supportedSocialPackages = setOf(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "com.instagram.android",
            "com.facebook.katana",
            "com.twitter.android",
        )
    }
}
