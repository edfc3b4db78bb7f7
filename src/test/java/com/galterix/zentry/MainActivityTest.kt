/*
 * Robolectric tests that launch MainActivity and drive its WebView through the shadow. They cover
 * the page load and the asset interception, deep links, network callbacks, outside links,
 * JavaScript dialogs, the device id, the back key and the log snapshot. Each test calls launch()
 * first, because activity, webView and bridge read the controller that launch() sets. The bridge
 * is fetched under the name the page uses and its methods are called directly, as the page's
 * JavaScript would call them. Effects on the page are checked through lastEvaluatedJavascript, the
 * last script the activity evaluated.
 */
package com.galterix.zentry

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galterix.zentry.stubs.webRequest
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The URL the activity loads on launch; the tests compare against it and replay it into
     * onPageFinished.
     */
    private val pageUrl = "http://assets.androidplatform.net/assets/www/index.html"
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, not stored values, so each access reads the current controller; after a
     * second launch() in the same test they return the new activity's WebView and bridge.
     */
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity.findViewById<WebView>(R.id.webView))
    private val bridge get() = webView.getJavascriptInterface("ZentryNativeBridge") as MainActivity.ZentryJsBridge

    /**
     * setup() takes the activity through create, start and resume, so the WebView is configured
     * and its first load issued before a test looks.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun launchLoadsThePageWithTheBridge() {
        launch()
        assertEquals(pageUrl, webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("ZentryNativeBridge") is MainActivity.ZentryJsBridge)
    }

    @Test
    fun thePageIsServedFromAssetsAndOtherHostsAreNot() {
        launch()
        // Only the page's host is answered from assets: the same path on example.com returns null
        // and is left to the network.
        val page = webView.webViewClient.shouldInterceptRequest(null, webRequest(pageUrl))
        assertEquals("text/html", page!!.mimeType)
        // The served body must match the packaged file byte for byte; the path is relative to the
        // directory the tests run in.
        assertArrayEquals(File("src/main/assets/www/index.html").readBytes(), page.data.readBytes())
        assertNull(webView.webViewClient.shouldInterceptRequest(null, webRequest("http://example.com/assets/www/index.html")))
    }

    @Test
    fun deepLinksWaitForThePageThenReachIt() {
        // The link holds quotes and a backslash, so the check shows the URL reaches the script
        // escaped by JSONObject.quote as a string literal.
        val link = "zentry://join?code=\"a\\b\""
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Nothing is evaluated before onPageFinished, so the link is held until the page has
        // loaded.
        assertNull(webView.lastEvaluatedJavascript)
        webView.webViewClient.onPageFinished(null, pageUrl)
        assertTrue(webView.lastEvaluatedJavascript.contains("var u = ${JSONObject.quote(link)};"))

        // After a plain launch only the native flag is set, and a VIEW intent for https leaves the
        // script unchanged: only zentry links are forwarded.
        launch()
        webView.webViewClient.onPageFinished(null, pageUrl)
        assertEquals("window.IS_ZENTRY_ANDROID_NATIVE = true;", webView.lastEvaluatedJavascript)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")))
        assertEquals("window.IS_ZENTRY_ANDROID_NATIVE = true;", webView.lastEvaluatedJavascript)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zentry://second")))
        assertTrue(webView.lastEvaluatedJavascript.contains(JSONObject.quote("zentry://second")))
        // A zentry navigation inside the page is consumed (true) and forwarded like an intent.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(null, webRequest("zentry://third")))
        assertTrue(webView.lastEvaluatedJavascript.contains(JSONObject.quote("zentry://third")))
    }

    @Test
    fun networkChangesReachThePageAndAVpnIsNotOnline() {
        launch()
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        // single() fails unless the activity registered exactly one callback at launch.
        val callback = shadowOf(manager).networkCallbacks.single()
        val network = manager.activeNetwork!!
        // Gives the active network one transport plus INTERNET and NOT_SUSPENDED, so only the
        // transport differs between cases.
        fun use(transport: Int) = shadowOf(manager).setNetworkCapabilities(network,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(transport)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            })

        use(NetworkCapabilities.TRANSPORT_WIFI)
        callback.onAvailable(network)
        assertTrue(webView.lastEvaluatedJavascript.contains("'zentry-network-change', { detail: { online: true } }"))
        assertTrue(bridge.isNetworkAvailable())

        // No callback fires here, yet isNetworkAvailable turns false, so the bridge reads the
        // capabilities when called, and a VPN transport alone does not count as online.
        use(NetworkCapabilities.TRANSPORT_VPN)
        assertFalse(bridge.isNetworkAvailable())

        // With no networks left, onLost pushes online false and the bridge agrees.
        shadowOf(manager).clearAllNetworks()
        callback.onLost(network)
        assertTrue(webView.lastEvaluatedJavascript.contains("{ online: false }"))
        assertFalse(bridge.isNetworkAvailable())
    }

    @Test
    fun webLinksOfOtherHostsOpenOutsideTheWebView() {
        launch()
        // A link to another host is consumed and started as another activity whose data is the
        // URL.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(null, webRequest("https://example.com/help")))
        assertEquals("https://example.com/help", shadowOf(activity).nextStartedActivity.dataString)
        // The page's own URL and local addresses stay in the WebView and start nothing, as the
        // null check after the loop confirms.
        for (url in listOf(pageUrl, "http://localhost:8080/", "http://127.0.0.1/")) {
            assertFalse(webView.webViewClient.shouldOverrideUrlLoading(null, webRequest(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)

        bridge.openBrowser("https://example.org/")
        assertEquals("https://example.org/", shadowOf(activity).nextStartedActivity.dataString)

        // With no app to open a link, the failed fallback is caught and the activity stays up.
        shadowOf(activity.application).checkActivities(true)
        bridge.openBrowser("https://example.net/")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pageDialogsShowTheMessageAndAnswerTheJsResult() {
        launch()
        val chrome = webView.webChromeClient
        // Opens an alert or a confirm, checks that the dialog shows the message, then presses the
        // button (or cancels when it is null) and reports how the JsResult ended.
        fun answer(confirm: Boolean, button: Int?): String {
            var confirmed = false
            val result = JsResult { confirmed = it.result }
            assertTrue(if (confirm) chrome.onJsConfirm(null, pageUrl, "Message", result)
                else chrome.onJsAlert(null, pageUrl, "Message", result))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Message", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            if (button == null) dialog.cancel() else dialog.getButton(button).performClick()
            // Idling the main looper runs any handlers posted by the click or the cancel before
            // the result is read.
            shadowOf(Looper.getMainLooper()).idle()
            return if (confirmed) "confirmed" else if (shadowOf(result).wasCancelled()) "cancelled" else "open"
        }
        // Positive confirms both kinds; negative and cancel cancel the JsResult, so each way of
        // closing the dialog answers the page.
        assertEquals("confirmed", answer(false, DialogInterface.BUTTON_POSITIVE))
        assertEquals("cancelled", answer(false, null))
        assertEquals("confirmed", answer(true, DialogInterface.BUTTON_POSITIVE))
        assertEquals("cancelled", answer(true, DialogInterface.BUTTON_NEGATIVE))
        assertEquals("cancelled", answer(true, null))
    }

    @Test
    fun deviceIdIsAndroidIdOrAPersistedRandomId() {
        launch()
        val resolver = activity.contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5d1c3a9e7b2f4a60")
        // An ordinary ANDROID_ID is returned unchanged.
        assertEquals("5d1c3a9e7b2f4a60", bridge.getStableDeviceId())

        // This value is not returned: the bridge makes 32 lowercase hex characters instead and
        // writes them to stable_device_id in noBackupFilesDir.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val generated = bridge.getStableDeviceId()
        assertTrue(generated.matches(Regex("[0-9a-f]{32}")))
        assertEquals(generated, File(activity.noBackupFilesDir, "stable_device_id").readText())
        // With ANDROID_ID unset the same persisted id comes back.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null)
        assertEquals(generated, bridge.getStableDeviceId())
    }

    @Test
    fun backMovesTheTaskToTheBackAndKeepsTheActivity() {
        launch()
        // Back moves the task to the back without finishing, so the activity and its WebView stay
        // alive.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun appLogsCarryTheHeaderCoreStateAndLogLines() {
        launch()
        // Robolectric's pid is not the JVM's, so the per-PID read gives nothing and the fallback
        // runs: Zentry tags at every level, other tags from Info up.
        var logs = bridge.getAppLogs()
        // The snapshot starts with a banner, then process, core state and routing lines; at launch
        // the core reports disconnected and split mode.
        assertTrue(logs.startsWith("=== ZENTRY"))
        assertTrue(logs.contains("\n进程: PID=${android.os.Process.myPid()}, UID="))
        assertTrue(logs.contains("\n核心状态: {\"state\":\"disconnected\""))
        assertTrue(logs.contains("\n路由规则: {\"mode\":\"split\""))
        assertTrue(logs.contains("Log snapshot requested by user"))
        assertFalse(logs.contains("D/LifecycleMonitor"))

        // With the shadow pid equal to the JVM's, the per-PID read succeeds and includes debug
        // lines of other tags.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        logs = bridge.getAppLogs()
        assertTrue(logs.contains("D/LifecycleMonitor"))
        assertTrue(logs.contains("Log snapshot requested by user"))
    }
}
