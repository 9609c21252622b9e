package com.dalrania.optipath

import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import kotlin.concurrent.thread

val app get() = RuntimeEnvironment.getApplication()
val prefs get() = app.getSharedPreferences("optipath_widget", 0)
/**
 * Crafted packets come from the VPN's own address.
 */
const val APP_IP = PacketUtils.VPN_IP_INT
const val LOOPBACK_IP = 0x7F000001

fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** A loopback UDP echo server that shows [seen] each datagram before echoing it; close it to end. */
fun udpEchoServer(seen: (DatagramPacket) -> Unit): DatagramSocket {
    val echo = DatagramSocket(0, InetAddress.getLoopbackAddress())
    thread {
        val datagram = DatagramPacket(ByteArray(1500), 1500)
        // runCatching keeps the loop going past receive errors. Closing the socket ends it through
        // isClosed.
        while (!echo.isClosed) runCatching {
            echo.receive(datagram)
            seen(datagram)
            echo.send(datagram)
        }
    }
    return echo
}

/** Starts MyVpnService with [intent]; returns it with the stand-in TUN's network side. */
fun startVpn(intent: Intent): Pair<ServiceController<MyVpnService>, DatagramChannel> {
    // Start id 1. stop sends id 2.
    val service = Robolectric.buildService(MyVpnService::class.java, intent).create().startCommand(0, 1)
    return service to awaitTunnel()
}

/** Waits until a session is up, and returns its stand-in TUN's network side. */
fun awaitTunnel(): DatagramChannel {
    waitUntil("vpn_active") { prefs.getBoolean("vpn_active", false) }
    // The proxies start after vpn_active; a STOP before that would leave them running.
    waitUntil("TCP proxy") { runCatching { Socket(InetAddress.getLoopbackAddress(), TcpProxy.PORT).close() }.isSuccess }
    // Non-blocking, so nextPacket can poll with a timeout.
    return ShadowVpnBuilder.network!!.apply { configureBlocking(false) }
}

/** Sends STOP as MainActivity does, and waits until the packet loop has ended. */
fun ServiceController<MyVpnService>.stop(stop: Intent = Intent("STOP")) {
    withIntent(stop).startCommand(0, 2)
    // The loop thread ends on its own after STOP, so this polls thread names.
    waitUntil("packet loop ended") { Thread.getAllStackTraces().keys.none { it.name == "OptiPath-VpnThread" } }
}

/** The next packet that the service wrote into the TUN, or null when none comes. */
fun DatagramChannel.nextPacket(timeoutMs: Long = 3000): ByteBuffer? {
    val buffer = ByteBuffer.allocate(65535)
    val end = System.currentTimeMillis() + timeoutMs
    // A read of 0 means no datagram has arrived yet.
    while (read(buffer) <= 0) {
        if (System.currentTimeMillis() > end) return null
        Thread.sleep(5)
    }
    return buffer.flip()
}

/**
 * IPv4 with version/IHL 0x45, TTL 0x40 and protocol 6, then TCP with seq 0, ack 1, data offset 5,
 * flags PSH+ACK and window 0xFFFF. Both checksums are left 0.
 */
fun tcpPacket(src: Int, srcPort: Int, dst: Int, dstPort: Int, payload: ByteArray): ByteBuffer =
    ByteBuffer.allocate(40 + payload.size).put(0x45).put(0).putShort((40 + payload.size).toShort())
        .putLong(0x4006_0000).putInt(src).putInt(dst).putShort(srcPort.toShort())
        .putShort(dstPort.toShort()).putLong(1).put(0x50).put(0x18).putShort(-1).putInt(0)
        .put(payload).flip()

fun udpPacket(src: Int, srcPort: Int, dst: Int, dstPort: Int, payload: ByteArray): ByteBuffer {
    val out = ByteArray(28 + payload.size)
    PacketUtils.writeUdpIpPacket(out, src, dst, srcPort, dstPort, ByteBuffer.wrap(payload))
    return ByteBuffer.wrap(out)
}

private fun onesComplementSum(p: ByteBuffer, from: Int, to: Int, start: Int = 0): Int {
    var sum = start
    for (i in from until to step 2) {
        // Big-endian 16-bit words. An odd last byte is padded with zero.
        sum += (p.get(i).toInt() and 0xFF shl 8) + if (i + 1 < to) p.get(i + 1).toInt() and 0xFF else 0
    }
    // Folds the carries back into 16 bits.
    while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
    return sum
}

/**
 * A header with a correct checksum sums to 0xFFFF.
 */
fun ipChecksumValid(p: ByteBuffer) = onesComplementSum(p, 0, 20) == 0xFFFF

fun tcpChecksumValid(p: ByteBuffer): Boolean {
    // The pseudo-header is the addresses, protocol 6 and TCP length = limit − 20. This assumes a
    // 20-byte IP header.
    val pseudo = onesComplementSum(p, 12, 20) + 6 + p.limit() - 20
    return onesComplementSum(p, 20, p.limit(), pseudo) == 0xFFFF
}

fun ByteBuffer.u16(index: Int) = getShort(index).toInt() and 0xFFFF
