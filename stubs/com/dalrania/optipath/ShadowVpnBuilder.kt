package com.dalrania.optipath

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileDescriptor
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

/**
 * TUN stand-in, for tests only: a Robolectric shadow of VpnService.Builder. A JVM has no TUN
 * device, so establish() hands the service one end of a connected pair of loopback UDP channels
 * (one read is one packet, as on a TUN) and keeps the other end in [network], where a test plays
 * the kernel's part. The builder's other calls are recorded in [established];
 * addDisallowedApplication throws, like the platform, for a package that is not installed.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val disallowed = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        disallowed += packageName
        return builder
    }

    /**
     * Always returns a descriptor, unlike the platform, which gives null while the app is not
     * prepared.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        val tun = DatagramChannel.open().bind(loopback)
        val net = DatagramChannel.open().bind(loopback)
        tun.connect(net.localAddress)
        net.connect(tun.localAddress)
        tunnels += tun // close() closes its fd; kept here so it is never collected
        network = net
        established = this
        val fd = tun.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(tun) as FileDescriptor
        return object : ParcelFileDescriptor(fd) {
            // Closing a TUN wakes its blocked reader and fails later reads; a datagram too short for
            // any packet wakes it here.
            override fun close() {
                net.write(ByteBuffer.allocate(1))
                FileInputStream(fd).close()
            }
        }
    }

    companion object {
        private val tunnels = mutableListOf<DatagramChannel>()
        /** The builder of the last tunnel established, and that tunnel's network side. */
        @Volatile var established: ShadowVpnBuilder? = null
        @Volatile var network: DatagramChannel? = null
    }
}
