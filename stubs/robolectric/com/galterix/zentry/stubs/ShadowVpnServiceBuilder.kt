// Stand-in for the VPN device under Robolectric, which builds no interface: the String
// overloads parse the address on the JVM (Android's parseNumericAddress is missing there) and
// hand on to the InetAddress overloads, disallowed packages are recorded, and establish()
// gives a real descriptor, a temporary file standing for the TUN interface.
package com.galterix.zentry.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.google.common.net.InetAddresses
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    val disallowedApplications = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddresses.forString(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddresses.forString(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddresses.forString(address))

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowedApplications.add(packageName)
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = builder
        val tun = File.createTempFile("zentry-tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The builder of the last interface established. */
        @JvmStatic
        var established: VpnService.Builder? = null
    }
}
