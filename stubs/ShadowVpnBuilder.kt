package net.welvilin.dns

import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the VPN device behind VpnService.Builder, which Robolectric lacks: numeric
 * addresses go on to the framework's InetAddress overloads, and establish() hands out one end of a
 * pipe in place of the TUN interface.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    companion object {
        /** The routes of the tunnel established last. */
        var routes = listOf<String>()
    }

    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        routes = ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes").map { it.destination.toString() }
        val pipe = ParcelFileDescriptor.createPipe()
        pipe[1].close()
        return pipe[0]
    }
}
