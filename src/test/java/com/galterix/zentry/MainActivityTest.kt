package com.galterix.zentry

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchLoadsThePageWithTheBridge() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))

        assertEquals("http://assets.androidplatform.net/assets/www/index.html", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("ZentryNativeBridge") is MainActivity.ZentryJsBridge)
    }
}
