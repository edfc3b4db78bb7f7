/*
 * Robolectric tests of the VPN path. startVpn asks for consent, the activity then starts
 * ZentryVpnService with the config, and the service builds the interface and passes its descriptor
 * to the native core, whose state the bridge reads back. AndroidHost answers consent and delivers
 * the started service intents, so a test must call deliverServiceIntents before checking state.
 * Each test gets a fresh activity and clears the last established builder, and the core's tunnel
 * is stopped after each test so that no tunnel carries into the next one.
 */
package com.galterix.zentry

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.android.internal.net.VpnConfig
import com.galterix.zentry.stubs.AndroidHost
import com.galterix.zentry.stubs.ShadowVpnServiceBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ZentryVpnServiceTest {
    /**
     * allowedIps holds one bad prefix and one entry without a slash; the connect test shows the
     * first becomes a /32 route and the second is dropped.
     */
    private val config = JSONObject().put("virtualIp", "100.64.0.7").put("mtu", 1380)
        .put("bypassLan", false).put("dns", "10.0.0.53").put("overrideDNS", true)
        .put("allowedIps", JSONArray(listOf("10.20.0.0/16", "172.30.1.0/x", "no-prefix")))

    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.ZentryJsBridge
    private lateinit var host: AndroidHost

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(activity.findViewById<WebView>(R.id.webView))
            .getJavascriptInterface("ZentryNativeBridge") as MainActivity.ZentryJsBridge
        host = AndroidHost(activity)
        // Cleared so that a test sees only a builder from its own connect.
        ShadowVpnServiceBuilder.established = null
    }

    @After
    fun stopCore() {
        // Called on the class rather than on a service instance, so it runs even when the test's
        // service was destroyed.
        ZentryVpnService.nativeStopTunnel()
    }

    private fun connect(config: JSONObject) {
        // A null prepare result means consent is already given, so startVpn starts the service at
        // once with no consent request.
        ShadowVpnService.setPrepareResult(null)
        bridge.startVpn(config.toString())
        host.deliverServiceIntents()
    }

    private fun status() = JSONObject(bridge.getStatus())

    /**
     * Destinations of the last established interface, in the order they were added.
     */
    private fun routes() = ShadowVpnServiceBuilder.established!!.routes().map { it.destination.toString() }

    private fun strings(array: JSONArray) = List(array.length()) { array.getString(it) }

    @Test
    fun startVpnAsksForConsentThenStartsTheService() {
        bridge.startVpn(config.toString())
        // Without a prepare result set, startVpn only opens the consent request and starts no
        // service until it is answered.
        assertTrue(host.deliverServiceIntents().isEmpty())

        assertTrue(host.answerConsent(Activity.RESULT_OK))
        val started = host.deliverServiceIntents().single()
        assertEquals(ZentryVpnService.ACTION_CONNECT, started.action)
        // The config reaches the service unchanged as the config extra.
        assertEquals(config.toString(), started.getStringExtra("config"))
        assertEquals("connected", status().getString("state"))
    }

    @Test
    fun startVpnWithConsentGivenStartsAtOnce() {
        connect(config)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("100.64.0.7", status().getString("virtualIp"))
    }

    @Test
    fun connectBuildsTheInterfaceAndHandsItToTheCore() {
        connect(config)

        val builder = ShadowVpnServiceBuilder.established!!
        // mConfig and mAddresses are the builder's private fields, read by reflection.
        val vpnConfig = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        assertEquals(1380, vpnConfig.mtu)
        assertEquals("[100.64.0.7/16]", ReflectionHelpers.getField<Any>(builder, "mAddresses").toString())
        assertEquals(listOf("100.64.0.0/10", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
            "10.20.0.0/16", "172.30.1.0/32"), routes())
        assertEquals(listOf("10.0.0.53"), vpnConfig.dnsServers)
        // The app's own package is excluded from the tunnel.
        assertEquals(listOf("com.galterix.zentry"),
            Shadow.extract<ShadowVpnServiceBuilder>(builder).disallowedApplications)

        val probe = JSONObject(bridge.probeStatus())
        assertEquals("connected", probe.getString("state"))
        // fdOpen true shows that the core holds the descriptor taken by detachFd.
        assertTrue(probe.getBoolean("fdOpen"))

        // A second connect stops the running tunnel before the core starts the new one.
        connect(JSONObject().put("virtualIp", "100.64.0.8"))
        assertEquals("100.64.0.8", status().getString("virtualIp"))
    }

    @Test
    fun stopVpnRevokeAndDestroyStopTheTunnel() {
        connect(config)
        bridge.stopVpn()
        // stopVpn sends ACTION_DISCONNECT; the service stops itself and the core closes the
        // descriptor.
        assertEquals(ZentryVpnService.ACTION_DISCONNECT, host.deliverServiceIntents().single().action)
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
        val probe = JSONObject(bridge.probeStatus())
        assertEquals("disconnected", probe.getString("state"))
        assertFalse(probe.getBoolean("fdOpen"))

        connect(config)
        // A revoke and a destroy each also leave the core disconnected; host.service is reused, so
        // these act on the running service.
        host.service!!.get().onRevoke()
        assertEquals("disconnected", status().getString("state"))

        connect(config)
        host.service!!.destroy()
        assertEquals("disconnected", status().getString("state"))
    }

    @Test
    fun statusFillsMissingTrafficCountersFromTrafficStats() {
        // Robolectric's TrafficStats reports per-UID counts as unsupported (-1): clamped to 0.
        for (json in listOf(status(), JSONObject(bridge.probeStatus()))) {
            assertEquals(0L, json.getLong("rxBytes"))
            assertEquals(0L, json.getLong("txBytes"))
        }
    }

    @Test
    fun diagnosticsFollowTunnelConfigAndToken() {
        // With no tunnel and no config, only one of the three checks passes, giving fail.
        assertTrue(bridge.updateUserToken("token-1"))
        var report = JSONObject(bridge.runDiagnostics())
        assertEquals("fail", report.getString("overallStatus"))
        assertEquals("1/3 checks passed", report.getString("summary"))

        connect(config)
        report = JSONObject(bridge.runDiagnostics())
        assertEquals("pass", report.getString("overallStatus"))
        val items = report.getJSONArray("items")
        // The items always come in the order tunnel, config, token.
        assertEquals(listOf("tunnel", "config", "token"), List(items.length()) { items.getJSONObject(it).getString("name") })
    }

    @Test
    fun routingRulesFollowTheRoutesTheServiceAdds() {
        var rules = JSONObject(bridge.getRoutingRules())
        // Before any connect no routes are included.
        assertTrue(strings(rules.getJSONArray("includedRoutes")).isEmpty())

        val splitBypassingLan = JSONObject().put("virtualIp", "100.64.0.8")
        val full = JSONObject().put("virtualIp", "100.64.0.9").put("splitTunnel", false)
        for ((cfg, mode) in listOf(config to "split", splitBypassingLan to "split", full to "full")) {
            connect(cfg)
            rules = JSONObject(bridge.getRoutingRules())
            assertEquals(mode, rules.getString("mode"))
            assertEquals(routes(), strings(rules.getJSONArray("includedRoutes")))
            val bypassed = mode == "split" && cfg.optBoolean("bypassLan", true)
            assertEquals(if (bypassed) listOf("192.168.0.0/16") else listOf<String>(),
                strings(rules.getJSONArray("excludedRoutes")))
        }
        // The last connect, full and with no dns given, added no DNS server.
        assertTrue(ReflectionHelpers.getField<VpnConfig>(ShadowVpnServiceBuilder.established, "mConfig").dnsServers.isNullOrEmpty())
    }

    @Test
    fun errorPathsStartNothing() {
        // Consent denied: nothing starts, and a late grant finds no held config.
        bridge.startVpn(config.toString())
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        host.answerConsent(Activity.RESULT_CANCELED)
        // A late RESULT_OK for the same request starts nothing, since the denial dropped the held
        // config.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertTrue(host.deliverServiceIntents().isEmpty())

        // A start without config does nothing; a config without virtualIp stops the tunnel.
        connect(config)
        val builder = ShadowVpnServiceBuilder.established
        // An intent with no action and no config leaves the running tunnel connected.
        activity.startService(Intent(activity, ZentryVpnService::class.java))
        host.deliverServiceIntents()
        assertEquals("connected", status().getString("state"))
        // A config without virtualIp disconnects and establishes no new interface, so the last
        // builder is still the earlier one.
        connect(JSONObject().put("mtu", 1400))
        assertEquals("disconnected", status().getString("state"))
        assertSame(builder, ShadowVpnServiceBuilder.established)

        // An empty token is refused.
        assertFalse(bridge.updateUserToken(""))
    }
}
