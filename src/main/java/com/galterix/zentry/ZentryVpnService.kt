/*
 * Runs an Android VPN service that builds a TUN interface from a JSON config carried in the start
 * intent, hands the interface's file descriptor to a native library, and stops the tunnel on
 * disconnect, revoke or destroy. onStartCommand sends a disconnect action to stopVpnInternal and
 * otherwise passes the "config" extra to startVpnInternal. startVpnInternal reads the MTU,
 * address, routes and DNS, excludes the app's own package, establishes the interface, detaches its
 * descriptor and calls nativeStartTunnel. Start and stop are both synchronized on the service
 * instance and share vpnInterface and isTunnelActive, and any exception during a start leads to a
 * stop.
 */
package com.galterix.zentry

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import org.json.JSONObject

class ZentryVpnService : VpnService() {

    companion object {
        private const val TAG = "ZentryVpnService"
        const val ACTION_CONNECT = "com.galterix.zentry.CONNECT"
        const val ACTION_DISCONNECT = "com.galterix.zentry.DISCONNECT"

        /**
         * Loads the native library when the class is initialized, so the external functions below
         * can bind before any of them is called.
         */
        init {
            System.loadLibrary("zentrycore")
        }

        // ========== JNI Exported Methods ==========
        @JvmStatic
        external fun nativeStartTunnel(fd: Int, configJSON: String): String

        @JvmStatic
        external fun nativeStopTunnel(): String

        @JvmStatic
        external fun nativeGetStatus(): String

        @JvmStatic
        external fun nativeProbeStatus(): String

        @JvmStatic
        external fun nativeUpdateUserToken(token: String): String

        @JvmStatic
        external fun nativeRunDiagnostics(): String

        @JvmStatic
        external fun nativeGetRoutingRules(): String
    }

    /**
     * Closed and cleared in stopVpnInternal; a successful start leaves it null because the
     * descriptor has been detached to native code.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    
    /**
     * Volatile so that reads outside the synchronized methods see the latest value.
     */
    @Volatile
    private var isTunnelActive: Boolean = false

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent has no action and no extras, so it reaches the blank-config check below
        // and returns without starting anything.
        if (intent?.action == ACTION_DISCONNECT) {
            Log.i(TAG, "Received ACTION_DISCONNECT request, shutting down VPN...")
            stopVpnInternal()
            stopSelf()
            return START_NOT_STICKY
        }

        val config = intent?.getStringExtra("config")
        if (config.isNullOrBlank()) {
            Log.w(TAG, "Received start command without config payload")
            return START_NOT_STICKY
        }

        Log.i(TAG, "Starting Zentry VPN tunnel service...")
        startVpnInternal(config)
        return START_NOT_STICKY
    }

    @Synchronized
    private fun startVpnInternal(configJSON: String) {
        // A second start replaces the running session; the nested stop works because the JVM
        // monitor taken by @Synchronized is reentrant.
        if (vpnInterface != null || isTunnelActive) {
            Log.w(TAG, "VPN interface already established, stopping previous session first")
            stopVpnInternal()
        }

        try {
            val configObj = JSONObject(configJSON)
            // optInt falls back to 1420 when "mtu" is missing or is not numeric.
            val builder = Builder()
                .setMtu(configObj.optInt("mtu", 1420))
                .setSession("Zentry Secure Tunnel")

            // Configure virtual IP
            val virtualIp = configObj.optString("virtualIp", "").trim()
            if (virtualIp.isNotBlank()) {
                builder.addAddress(virtualIp, 16) // Default /16 subnet
                Log.i(TAG, "Configured VPN virtual IP: $virtualIp/16")
            } else {
                throw IllegalArgumentException("Virtual IP is required and cannot be empty")
            }

            val splitTunnel = configObj.optBoolean("splitTunnel", true)
            val bypassLan = configObj.optBoolean("bypassLan", true)

            if (splitTunnel) {
                // Enterprise subnet range
                builder.addRoute("100.64.0.0", 10)
                builder.addRoute("10.0.0.0", 8)
                builder.addRoute("172.16.0.0", 12)
                
                // Bypass local LAN routes (192.168.x.x) if bypassLan is enabled
                if (!bypassLan) {
                    builder.addRoute("192.168.0.0", 16)
                }
                Log.i(TAG, "Routing mode: Split Tunnel (ZTNA Enterprise Subnets, bypassLan=$bypassLan)")
            } else {
                // Full tunnel mode: capture all IPv4 traffic
                builder.addRoute("0.0.0.0", 0)
                Log.i(TAG, "Routing mode: Full Tunnel (0.0.0.0/0)")
            }

            // Configure allowed IPs if any
            val allowedIpsArray = configObj.optJSONArray("allowedIps")
            if (allowedIpsArray != null) {
                for (i in 0 until allowedIpsArray.length()) {
                    val cidr = allowedIpsArray.optString(i, "")
                    if (cidr.contains("/")) {
                        val parts = cidr.split("/")
                        val address = parts[0].trim()
                        val prefixLength = parts[1].trim().toIntOrNull() ?: 32
                        try {
                            builder.addRoute(address, prefixLength)
                            Log.i(TAG, "Added custom allowed route: $address/$prefixLength")
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to add route $cidr: ${e.message}")
                        }
                    }
                }
            }

            // DNS handling: only override when requested and a server is given
            val dnsServer = configObj.optString("dns", "").trim()
            val overrideDns = configObj.optBoolean("overrideDNS", false)

            // Both the flag and a non-blank server are needed; otherwise the device keeps its
            // current DNS servers.
            if (overrideDns && dnsServer.isNotBlank()) {
                try {
                    builder.addDnsServer(dnsServer)
                    Log.i(TAG, "Configured internal VPN DNS server: $dnsServer (overrideDNS=true)")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to add DNS server $dnsServer: ${e.message}")
                }
            } else {
                Log.i(TAG, "Split-tunneling mode: preserving native Wi-Fi/Cellular DNS for public internet")
            }

            // Prevent application traffic loop (self-routing)
            try {
                // Excluding this package keeps the app's own sockets, including the native
                // tunnel's, off the interface it creates.
                builder.addDisallowedApplication(packageName)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to disallow package $packageName: ${e.message}")
            }

            // Establish the actual interface
            val pfd = builder.establish()
            // establish() returns null when the app has not been prepared for VPN or its
            // permission was revoked.
            if (pfd == null) {
                Log.e(TAG, "Builder.establish() returned null - VPN interface creation failed")
                return
            }

            // Detach FD so native layer gains ownership, preventing Java layer from closing it
            val nativeFd = pfd.detachFd()
            vpnInterface = null // already detached
            Log.i(TAG, "VPN interface successfully established! Detached Native FD: $nativeFd")

            // Update state tracking
            isTunnelActive = true

            // Let the system use the default network as the underlying network
            try {
                // Passing null makes the VPN follow whatever network the system treats as the
                // default.
                setUnderlyingNetworks(null)
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to set underlying networks", e)
            }

            // Start the native tunnel
            val loadResult = nativeStartTunnel(nativeFd, configJSON)
            Log.i(TAG, "nativeStartTunnel completed: $loadResult")

        } catch (e: Exception) {
            Log.e(TAG, "Exception during VPN start", e)
            stopVpnInternal()
        }
    }

    @Synchronized
    private fun stopVpnInternal() {
        Log.i(TAG, "Stopping Zentry VPN tunnel and releasing resources...")
        // Cleared first so that readers outside the lock see the tunnel as inactive while teardown
        // runs.
        isTunnelActive = false

        // Stop the native tunnel
        try {
            // Called on every stop, even when no tunnel was started; any exception is logged and
            // teardown continues.
            val result = nativeStopTunnel()
            Log.i(TAG, "nativeStopTunnel result: $result")
        } catch (e: Exception) {
            Log.e(TAG, "Error invoking nativeStopTunnel", e)
        }

        // Shutdown device TUN interface
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing VPN interface descriptor", e)
        } finally {
            vpnInterface = null
        }
    }

    override fun onRevoke() {
        Log.w(TAG, "VPN interface revoked by system or user via Settings/Notification")
        stopVpnInternal()
        // Stops the tunnel before handing control to the base class's revoke handling.
        super.onRevoke()
    }

    override fun onDestroy() {
        Log.i(TAG, "ZentryVpnService onDestroy")
        stopVpnInternal()
        super.onDestroy()
    }
}
