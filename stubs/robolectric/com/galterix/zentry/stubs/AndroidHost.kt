// Stand-in for the part of Android that Robolectric leaves to its caller: it answers the VPN
// consent request as the user would, and delivers each Intent that the activity started for
// ZentryVpnService to one service, created once, then given a start command for each. webRequest
// is the request that a WebView hands to its WebViewClient.
package com.galterix.zentry.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.galterix.zentry.ZentryVpnService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class AndroidHost(private val activity: Activity) {
    var service: ServiceController<ZentryVpnService>? = null
        private set
    private var startId = 0

    /** Answers an open consent request with [resultCode]; false when none is open. */
    fun answerConsent(resultCode: Int): Boolean {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        shadowOf(activity).receiveResult(request.intent, resultCode, null)
        return true
    }

    /** Delivers the Intents started for the service since the last call, and returns them. */
    fun deliverServiceIntents(): List<Intent> {
        val delivered = mutableListOf<Intent>()
        while (true) {
            val intent = shadowOf(activity).nextStartedService ?: break
            @Suppress("DEPRECATION")
            val controller = service?.withIntent(intent)
                ?: Robolectric.buildService(ZentryVpnService::class.java, intent).create()
            service = controller
            controller.startCommand(0, ++startId)
            delivered.add(intent)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return delivered
    }
}

fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
