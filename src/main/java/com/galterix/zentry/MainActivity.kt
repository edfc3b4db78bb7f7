package com.galterix.zentry

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader

import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Holds the config JSON from startVpn only while the VPN consent screen is open; the launcher
     * callback consumes it on approval and clears it on both outcomes.
     */
    private var pendingVpnConfig: String? = null
    /**
     * Kept so onDestroy can unregister the same instance that was registered; it stays null if
     * building the callback threw.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Becomes true at onPageFinished; until then handleIntent parks deep links instead of
     * evaluating JavaScript on a page that is not ready.
     */
    private var isPageLoaded = false
    /**
     * Holds only the most recent early deep link; a second link that arrives before the page
     * finishes overwrites the first rather than queuing behind it.
     */
    private var pendingDeepLinkUrl: String? = null

    companion object {
        private const val TAG = "ZentryMainActivity"
        /**
         * An ANDROID_ID equal to this value is handled like a blank one and sends
         * resolveStableDeviceId to the persisted fallback.
         */
        private const val LEGACY_BROKEN_ANDROID_ID = "9774d56d682e549c"
        /**
         * File name under noBackupFilesDir where the generated fallback ID is kept between
         * launches.
         */
        private const val STABLE_DEVICE_ID_FILE = "stable_device_id"

        // 单线程守护执行器，用于在后台读取 logcat
        private val logExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "zentry-log-reader").apply { isDaemon = true }
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity reaches STARTED, which
     * the Activity Result API requires; on RESULT_OK it starts the service with the parked config.
     */
    private val vpnPrepareLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            Log.i(TAG, "VPN permission granted by user")
            pendingVpnConfig?.let { config ->
                startVpnServiceInternal(config)
            }
        } else {
            Log.w(TAG, "VPN permission denied by user")
        }
        // Cleared after either outcome so a parked config is used at most once.
        pendingVpnConfig = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        // setupWebView only begins the page load, so at the handleIntent call below isPageLoaded
        // is still false and a cold-start deep link is parked until onPageFinished.
        setupWebView()

        // 调用一次 Native 引擎的状态接口，验证 Native 库是否加载成功
        try {
            // Catching Throwable also covers an UnsatisfiedLinkError, which is an Error rather
            // than an Exception; the activity keeps running either way and only logs.
            val status = ZentryVpnService.nativeGetStatus()
            Log.i(TAG, "Native Zentry Core Engine successfully loaded! status: $status")
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to call Zentry Core Engine", e)
        }

        // 处理启动 intent（冷启动深链）
        handleIntent(intent)

        // 注册网络状态变化监听回调
        registerNetworkCallback()
    }

    /**
     * Reports whether a non-VPN network offers internet and is not suspended. A non-VPN active
     * network with known capabilities decides alone, so one without INTERNET returns false with no
     * scan. With no active network, null capabilities, or a VPN as the active network (as when the
     * tunnel is up), every known network is scanned. Example: the tunnel is active and Wi-Fi has
     * INTERNET and NOT_SUSPENDED, so the scan returns true.
     */
    private fun currentOnlineState(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val active = cm.activeNetwork
        if (active != null) {
            val caps = cm.getNetworkCapabilities(active)
            if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            }
        }
        // In the scan, any single qualifying non-VPN network is enough for the device to count as
        // online.
        return cm.allNetworks.any { n ->
            val caps = cm.getNetworkCapabilities(n) ?: return@any false
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        }
    }

    /**
     * Every callback event ignores which network changed and recomputes the device-wide state
     * through currentOnlineState. The request matches any network with INTERNET, including a VPN,
     * but VPN transport is filtered out during the recomputation. Repeated values are not
     * suppressed, so the page can receive several identical events for one change.
     */
    private fun registerNetworkCallback() {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    notifyNetworkChange(currentOnlineState())
                }

                override fun onLost(network: Network) {
                    notifyNetworkChange(currentOnlineState())
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    notifyNetworkChange(currentOnlineState())
                }
            }
            // Stored before registration so onDestroy can find it; onDestroy's unregister call is
            // wrapped in its own try.
            networkCallback = callback
            val request = android.net.NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(request, callback)
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to register NetworkCallback", e)
        }
    }

    /**
     * ConnectivityManager callbacks arrive off the main thread and evaluateJavascript belongs on
     * the UI thread, so the dispatch is posted there. The guard drops events once the activity is
     * finishing or destroyed, or before webView is assigned. isOnline is a Boolean, so it appears
     * in the script as the literal true or false.
     */
    private fun notifyNetworkChange(isOnline: Boolean) {
        runOnUiThread {
            if (isFinishing || isDestroyed || !::webView.isInitialized) return@runOnUiThread
            try {
                val script = "(function(){ window.dispatchEvent(new CustomEvent('zentry-network-change', { detail: { online: $isOnline } })); })();"
                webView.evaluateJavascript(script, null)
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to evaluate network change JS", e)
            }
        }
    }

    /**
     * Unregistering stops network callbacks from posting work to a destroyed activity; any failure
     * is logged and ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            networkCallback?.let { callback ->
                val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.unregisterNetworkCallback(callback)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to unregister NetworkCallback", e)
        }
    }

    /**
     * Deep links delivered to the existing instance arrive here rather than in onCreate; a null
     * intent is ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { handleIntent(it) }
    }

    /**
     * 处理 zentry:// 深链 intent。
     * 如果页面尚未加载完成则缓存起来，等 onPageFinished 后再注入（避免 evaluateJavascript 在未加载页面上静默失败）。
     */
    private fun handleIntent(intent: Intent) {
        // Intents with no data or another scheme return early, so a plain launcher start does
        // nothing here.
        val data = intent.data ?: return
        if (data.scheme != "zentry") return
        val url = data.toString()
        Log.i(TAG, "Handling deep link URL: $url")
        if (!isPageLoaded) {
            pendingDeepLinkUrl = url
            return
        }
        dispatchDeepLinkToJs(url)
    }

    /**
     * 将深链 URL 注入到 WebView JS 上下文，触发 SPA 回调。
     * 使用 JSONObject.quote() 作为 JSON 字符串字面量防注入（序列化后的字符串就是合法 JS 字符串）。
     */
    private fun dispatchDeepLinkToJs(urlString: String) {
        // Activity 销毁后不再持有已分离的 WebView 引用
        if (isFinishing || isDestroyed) return
        try {
            // Example: a URL containing a double quote or backslash comes out wrapped in double
            // quotes with those characters escaped, so it cannot end the string literal in the
            // script.
            val quoted = JSONObject.quote(urlString)
            // A page-defined window.__onZentryDeepLink function takes priority; otherwise a
            // zentry-deep-link CustomEvent carries the URL as its detail.
            val js = """
                (function() {
                    var u = $quoted;
                    if (typeof window.__onZentryDeepLink === 'function') {
                        window.__onZentryDeepLink(u);
                    } else {
                        window.dispatchEvent(new CustomEvent('zentry-deep-link', { detail: u }));
                    }
                })();
            """.trimIndent()
            webView.evaluateJavascript(js, null)
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to dispatch deep link JS", e)
        }
    }

    /**
     * Settings, both clients and the bridge are installed before loadUrl, because an object added
     * with addJavascriptInterface is visible only to pages loaded after the call, and the first
     * request must already pass through the asset loader.
     */
    private fun setupWebView() {
        // 仅在可调试构建中启用 WebView 远程调试
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )

        // 初始化 WebViewAssetLoader，使用伪主机名并允许 HTTP
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("assets.androidplatform.net")
            .setHttpAllowed(true)
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        // JavaScript and DOM storage serve the bundled page; file URL access stays off because the
        // content is served through the asset loader's http host rather than file URLs.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        // Replaces the WebView's built-in alert and confirm handling with AppCompat dialogs on
        // this activity.
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true means the app owns the dialog, so the JsResult must be confirmed or
            // cancelled; the cancel listener resolves it on back-press dismissal so the page's
            // alert call is not left waiting.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                androidx.appcompat.app.AlertDialog.Builder(this@MainActivity)
                    .setTitle("提示")
                    .setMessage(message ?: "")
                    .setPositiveButton("确定") { _, _ -> result?.confirm() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }

            // Positive, negative and dismissal each resolve the JsResult, so window.confirm yields
            // true only for the positive button.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                androidx.appcompat.app.AlertDialog.Builder(this@MainActivity)
                    .setTitle("确认")
                    .setMessage(message ?: "")
                    .setPositiveButton("确定") { _, _ -> result?.confirm() }
                    .setNegativeButton("取消") { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }

            // Sends page console output to logcat under the ZentryWebView tag, which the fallback
            // filter in getAppLogs includes at every level; returning true marks the message as
            // handled.
            override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                val level = consoleMessage?.messageLevel()?.name ?: "LOG"
                val msg = consoleMessage?.message() ?: ""
                val source = consoleMessage?.sourceId() ?: ""
                val line = consoleMessage?.lineNumber() ?: 0
                Log.d("ZentryWebView", "[$level] $msg ($source:$line)")
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Called on a background thread for every request; the asset loader answers only URLs
            // on its domain under /assets/ and returns null for the rest, which the WebView then
            // loads normally.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url ?: return null
                return assetLoader.shouldInterceptRequest(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return false
                val scheme = url.scheme ?: ""

                // 核心拦截：如果拦截到外部 http/https 链接且非 Assets 页面则跳转到系统默认浏览器
                val host = url.host ?: ""
                // startsWith("http") matches both http and https.
                if (scheme.startsWith("http") &&
                    !host.equals("assets.androidplatform.net", ignoreCase = true) &&
                    !host.equals("localhost", ignoreCase = true) &&
                    host != "127.0.0.1"
                ) {
                    openSystemBrowser(url.toString())
                    return true
                }

                // 处理 zentry:// 深链 scheme
                if (scheme == "zentry") {
                    handleIntent(Intent(Intent.ACTION_VIEW, url))
                    return true
                }

                return false
            }

            // Marks the page ready and sets a flag the page can read to detect the Android shell,
            // then delivers the single parked deep link. The field is cleared before dispatch so
            // that link is delivered only once.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isPageLoaded = true
                webView.evaluateJavascript("window.IS_ZENTRY_ANDROID_NATIVE = true;", null)
                // 页面加载完成后，投递待处理的深链 URL
                pendingDeepLinkUrl?.let { pending ->
                    pendingDeepLinkUrl = null
                    dispatchDeepLinkToJs(pending)
                }
            }
        }

        // 注册 JS Bridge
        webView.addJavascriptInterface(ZentryJsBridge(), "ZentryNativeBridge")

        // 从 assets 资源加载前端 UI
        webView.loadUrl("http://assets.androidplatform.net/assets/www/index.html")
    }

    /**
     * The back key neither walks WebView history nor finishes the activity; the task only moves to
     * the background.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 当用户在主界面按下系统返回键时，将应用退回后台，保持 VPN 连接
        moveTaskToBack(true)
    }

    /**
     * 使用 Custom Tabs 打开链接，失败时回退到系统 VIEW intent
     */
    private fun openSystemBrowser(url: String) {
        // If launching the Custom Tab throws, a plain ACTION_VIEW intent is tried; if no app can
        // handle that either, the link is only logged.
        try {
            val intent = androidx.browser.customtabs.CustomTabsIntent.Builder().build()
            intent.launchUrl(this, Uri.parse(url))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch Custom Tabs, falling back to VIEW intent", e)
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(browserIntent)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "No app can open $url", e)
            }
        }
    }

    /**
     * 内部启动 VPN 服务
     */
    private fun startVpnServiceInternal(configJson: String) {
        // Sends ACTION_CONNECT with the config JSON as the "config" extra; both the consent
        // callback and the already-approved path of startVpn end here.
        val intent = Intent(this, ZentryVpnService::class.java).apply {
            action = ZentryVpnService.ACTION_CONNECT
            putExtra("config", configJson)
        }
        startService(intent)
    }

    /**
     * 设备 ID 获取策略：
     *   1. 首选 Settings.Secure.ANDROID_ID；
     *   2. 若 ANDROID_ID 为空或为已知异常值 9774d56d682e549c，则读取本地持久化的 ID；
     *   3. 若无持久化 ID，则生成去掉横杠的随机 UUID（32 位 hex）并持久化，
     *      持久化失败时返回空字符串。
     */
    private fun resolveStableDeviceId(): String {
        try {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            if (!androidId.isNullOrBlank() && androidId != LEGACY_BROKEN_ANDROID_ID) {
                return androidId
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to read Settings.Secure.ANDROID_ID, falling back to persisted UUID", e)
        }

        // noBackupFilesDir is left out of auto backup, so an install restored on another device
        // generates its own ID rather than copying this one.
        val file = File(noBackupFilesDir, STABLE_DEVICE_ID_FILE)
        try {
            if (file.exists()) {
                // Whitespace is trimmed, and an empty or whitespace-only file counts as missing,
                // so a new ID is generated and written over it.
                val persisted = file.readText().trim()
                if (persisted.isNotEmpty()) return persisted
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to read persisted device id", e)
        }

        // Reached only when both sources fail; once written, the read above returns this value on
        // later calls, keeping it stable across launches.
        var fresh = java.util.UUID.randomUUID().toString().replace("-", "")
        try {
            file.writeText(fresh)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to persist device id", e)
            fresh = ""
        }
        return fresh
    }

    /**
     * JavaScript 原生桥接类
     */
    inner class ZentryJsBridge {
        /**
         * Bridge methods run on a WebView background thread rather than the UI thread, so the
         * browser launch is posted to the UI thread.
         */
        @JavascriptInterface
        fun openBrowser(url: String) {
            runOnUiThread {
                openSystemBrowser(url)
            }
        }

        /**
         * Runs directly on the bridge thread and can do disk I/O when the fallback file is read or
         * written.
         */
        @JavascriptInterface
        fun getStableDeviceId(): String = resolveStableDeviceId()

        /**
         * Gives the page the same non-VPN connectivity test that drives zentry-network-change
         * events.
         */
        @JavascriptInterface
        fun isNetworkAvailable(): Boolean = currentOnlineState()

        /**
         * VpnService.prepare returns an Intent while user consent is still needed and null once
         * this app is the approved VPN; on the consent path the config waits until
         * vpnPrepareLauncher reports the result.
         */
        @JavascriptInterface
        fun startVpn(configJson: String) {
            runOnUiThread {
                val prepareIntent = VpnService.prepare(this@MainActivity)
                if (prepareIntent != null) {
                    // 存储挂起配置，申请 VPN 权限
                    pendingVpnConfig = configJson
                    vpnPrepareLauncher.launch(prepareIntent)
                } else {
                    // 直接通过 Service 启动 VPN
                    startVpnServiceInternal(configJson)
                }
            }
        }

        /**
         * Disconnect goes through the same service with ACTION_DISCONNECT and no extras.
         */
        @JavascriptInterface
        fun stopVpn() {
            runOnUiThread {
                val intent = Intent(this@MainActivity, ZentryVpnService::class.java).apply {
                    action = ZentryVpnService.ACTION_DISCONNECT
                }
                startService(intent)
            }
        }

        /**
         * Takes the engine's JSON status and fills traffic counters from TrafficStats for this UID
         * when the engine leaves them out or reports zero. A negative TrafficStats value, returned
         * when counting is unsupported, is clamped to 0 first. Example: the engine returns
         * {"rxBytes":0} and TrafficStats reports 4096 received and 0 sent, so the result carries
         * rxBytes 4096 and txBytes 0. A status that is not a JSON object is returned unchanged.
         */
        @JavascriptInterface
        fun getStatus(): String {
            val status = ZentryVpnService.nativeGetStatus()
            val uid = android.os.Process.myUid()
            var rx = android.net.TrafficStats.getUidRxBytes(uid)
            var tx = android.net.TrafficStats.getUidTxBytes(uid)
            if (rx < 0) rx = 0L
            if (tx < 0) tx = 0L

            return try {
                val json = JSONObject(status)
                if (!json.has("rxBytes") || json.optLong("rxBytes", 0L) == 0L) {
                    json.put("rxBytes", rx)
                }
                if (!json.has("txBytes") || json.optLong("txBytes", 0L) == 0L) {
                    json.put("txBytes", tx)
                }
                json.toString()
            } catch (e: Exception) {
                status
            }
        }

        /**
         * Applies the same counter backfill as getStatus to the status from nativeProbeStatus.
         */
        @JavascriptInterface
        fun probeStatus(): String {
            val status = ZentryVpnService.nativeProbeStatus()
            val uid = android.os.Process.myUid()
            var rx = android.net.TrafficStats.getUidRxBytes(uid)
            var tx = android.net.TrafficStats.getUidTxBytes(uid)
            if (rx < 0) rx = 0L
            if (tx < 0) tx = 0L

            return try {
                val json = JSONObject(status)
                if (!json.has("rxBytes") || json.optLong("rxBytes", 0L) == 0L) {
                    json.put("rxBytes", rx)
                }
                if (!json.has("txBytes") || json.optLong("txBytes", 0L) == 0L) {
                    json.put("txBytes", tx)
                }
                json.toString()
            } catch (e: Exception) {
                status
            }
        }

        /**
         * Returns true only when the engine replies exactly "ok"; any other reply, or an
         * Exception, gives false.
         */
        @JavascriptInterface
        fun updateUserToken(token: String): Boolean {
            return try {
                val res = ZentryVpnService.nativeUpdateUserToken(token)
                res == "ok"
            } catch (e: Exception) {
                Log.e(TAG, "Error in nativeUpdateUserToken", e)
                false
            }
        }

        /**
         * On an Exception, returns a JSON object with overallStatus fail, the exception message in
         * summary and an empty items list.
         */
        @JavascriptInterface
        fun runDiagnostics(): String {
            return try {
                ZentryVpnService.nativeRunDiagnostics()
            } catch (e: Exception) {
                Log.e(TAG, "Error in nativeRunDiagnostics", e)
                "{\"overallStatus\":\"fail\",\"summary\":\"诊断调用异常: ${e.message}\",\"items\":[]}"
            }
        }

        /**
         * On an Exception, falls back to split mode with all domain and route lists empty.
         */
        @JavascriptInterface
        fun getRoutingRules(): String {
            return try {
                ZentryVpnService.nativeGetRoutingRules()
            } catch (e: Exception) {
                Log.e(TAG, "Error in nativeGetRoutingRules", e)
                "{\"mode\":\"split\",\"matchDomains\":[],\"includedRoutes\":[],\"excludedRoutes\":[]}"
            }
        }

        /**
         * Builds a text report of header, engine status, routing rules and recent logcat lines on
         * the shared logExecutor, and waits at most 2500 ms for it. The AtomicReference lets this
         * thread kill the running logcat child on timeout, and getAndSet(null) ensures only one
         * side calls destroy on it. With a single executor thread, a request queued behind a slow
         * one can time out before it starts.
         */
        @JavascriptInterface
        fun getAppLogs(): String {
            val process = java.util.concurrent.atomic.AtomicReference<Process?>(null)
            val task = Callable<String> {
                val builder = StringBuilder()
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.getDefault())
                val timestamp = sdf.format(java.util.Date())

                val pid = android.os.Process.myPid()
                val uid = android.os.Process.myUid()
                val rx = android.net.TrafficStats.getUidRxBytes(uid)
                val tx = android.net.TrafficStats.getUidTxBytes(uid)
                // Example: 2048 received bytes formats as "2.00 KB"; zero or a negative
                // unsupported value shows "0 KB".
                val formattedRx = if (rx > 0) "%.2f KB".format(rx.toDouble() / 1024.0) else "0 KB"
                val formattedTx = if (tx > 0) "%.2f KB".format(tx.toDouble() / 1024.0) else "0 KB"

                // 记录本次日志抓取请求
                Log.i(TAG, "[$timestamp] Log snapshot requested by user. PID: $pid, UID: $uid, Rx: $formattedRx, Tx: $formattedTx")

                // 1. 设备与软件概览信息头
                builder.append("=== ZENTRY 客户端运行与引擎日志 ===\n")
                builder.append("时间: $timestamp\n")
                builder.append("设备: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT})\n")
                builder.append("进程: PID=$pid, UID=$uid\n")
                builder.append("流量统计: 接收(Rx)=${formattedRx}, 发送(Tx)=${formattedTx}\n")

                // 2. 核心引擎 FFI 状态概览
                try {
                    // Each native read has its own guard so one failing call still leaves the rest
                    // of the report.
                    val status = ZentryVpnService.nativeGetStatus()
                    builder.append("核心状态: ${status.trim()}\n")
                } catch (e: Throwable) {
                    builder.append("核心状态: [读取异常] ${e.message}\n")
                }

                // 3. 路由分流规则概览
                try {
                    val rules = ZentryVpnService.nativeGetRoutingRules()
                    builder.append("路由规则: ${rules.trim()}\n")
                } catch (e: Throwable) {
                    builder.append("路由规则: [读取异常] ${e.message}\n")
                }

                builder.append("\n--- 系统与原生进程 Logcat 跟踪 (最新 150 条) ---\n")

                // 4. 获取进程范围或系统范围的 Logcat 日志
                var capturedCount = 0
                try {
                    // -d dumps and exits instead of following, -t 150 keeps the newest 150 lines,
                    // and --pid limits output to this process.
                    val proc = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time", "-t", "150", "--pid=$pid"))
                    process.set(proc)
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(proc.inputStream))
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        builder.append(line).append("\n")
                        capturedCount++
                    }
                    reader.close()
                    // waitFor reaps the logcat child once its output is drained.
                    proc.waitFor()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed reading logcat with --pid: ${e.message}")
                    // 进程范围读取失败时总是回退到系统范围读取
                    capturedCount = 0
                } finally {
                    // Clears the shared reference whether or not reading succeeded, so a later
                    // timeout cannot destroy this finished process, and the fallback can store its
                    // own.
                    process.getAndSet(null)?.destroy()
                }

                // The fallback runs when the per-PID read threw or returned no lines. It reads at
                // most 100 lines: all levels for the app's own Zentry tags, and Info and above for
                // every other tag.
                if (capturedCount == 0) {
                    try {
                        val proc = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time", "-t", "100",
                            "ZentryMainActivity:V", "ZentryVpnService:V", "ZentryWebView:V", "*:I"))
                        process.set(proc)
                        val reader = java.io.BufferedReader(java.io.InputStreamReader(proc.inputStream))
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            builder.append(line).append("\n")
                        }
                        // Unlike the per-PID read, this path does not wait for the process; the
                        // destroy in finally ends it.
                        reader.close()
                    } catch (e: Exception) {
                        builder.append("[Log] 读取系统日志失败: ${e.message}\n")
                    } finally {
                        process.getAndSet(null)?.destroy()
                    }
                }

                val result = builder.toString().trim()
                if (result.isBlank()) "[Log] 暂无更多应用日志输出" else result
            }
            val future = logExecutor.submit(task)

            return try {
                // A timeout, an interrupt or a failure inside the task all land in the catch, and
                // the message is returned as text rather than thrown into JavaScript.
                future.get(2500, java.util.concurrent.TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                // cancel(true) interrupts a running worker and drops a queued one; the process is
                // destroyed as well because a read blocked on its output stream does not respond
                // to interruption.
                future.cancel(true)
                process.getAndSet(null)?.destroy()
                "[Log] 读取日志超时: ${e.message}"
            }
        }
    }
}
