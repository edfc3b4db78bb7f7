// The start command, not a test: it runs the app in its host, Robolectric, and plays the page's
// calls, since the WebView there runs no JavaScript. Run by name only (plain `mvn test` skips it):
//   mvn -q test -Dtest=ZentryHost -Dzentry.calls=FILE [-Dzentry.link=zentry://...]
// Each line of FILE is a bridge method name and an optional argument (the rest of the line).
package com.galterix.zentry.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.galterix.zentry.MainActivity
import com.galterix.zentry.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZentryHost {
    @Test
    fun run() {
        val link = System.getProperty("zentry.link")
        val launch = if (link.isNullOrBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        val url = webView.lastLoadedUrl
        val page = webView.webViewClient.shouldInterceptRequest(null, webRequest(url))
        println("loaded $url; the asset loader serves " +
            (page?.let { "${it.mimeType}, ${it.data.readBytes().size} bytes" } ?: "nothing"))
        var script: String? = null
        fun showScript() {
            if (webView.lastEvaluatedJavascript == script) return
            script = webView.lastEvaluatedJavascript
            println("page <- $script")
        }
        webView.webViewClient.onPageFinished(null, url)
        showScript()

        val host = AndroidHost(activity)
        val bridge = webView.getJavascriptInterface("ZentryNativeBridge")
        for (line in File(System.getProperty("zentry.calls")).readLines().filter { it.isNotBlank() }) {
            val name = line.trim().substringBefore(' ')
            val args = listOfNotNull(line.trim().substringAfter(' ', "").ifEmpty { null })
            val method = bridge.javaClass.methods.firstOrNull {
                it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
            }
            if (method == null) {
                println("error: ZentryNativeBridge has no method $name taking ${args.size} argument(s)")
                continue
            }
            println("> $line")
            val result = method.invoke(bridge, *args.toTypedArray())
            if (method.returnType != Void.TYPE) println(result)
            host.answerConsent(Activity.RESULT_OK)
            host.deliverServiceIntents()
            showScript()
        }
    }
}
