/*
 * Runs MyVpnService against the loopback TUN from startVpn. Each test writes packets as apps would
 * and reads back what the service writes. The tests cover which apps stay outside the tunnel, TCP
 * redirection to TcpProxy with relay to a real echo server, and a STOP plus a new start arriving
 * while the old loop is stuck mid-packet. They also cover UDP relay through one socket per flow,
 * with stop releasing those sockets.
 */
package com.dalrania.optipath

import android.content.Intent
import android.content.pm.PackageInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class MyVpnServiceTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val vpnIntent = Intent(app, MyVpnService::class.java)

    @Test
    fun missingGameAndExcludedAppsLeaveTheTunnelBuilt() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.chat" })
        prefs.edit().putStringSet("excluded_packages", setOf("com.example.chat", "com.example.gone")).commit()
        val (service, _) = startVpn(vpnIntent.putExtra("vipPackage", "com.example.missing"))
        // Only the installed excluded app is disallowed. The uninstalled excluded package and the
        // missing game are skipped, and the tunnel is still built.
        assertEquals(listOf(app.packageName, "com.example.chat"), ShadowVpnBuilder.established!!.disallowed)
        service.stop()
    }

    @Test
    fun tcpIsRedirectedToTheLocalProxyAndRelayed() {
        val echo = ServerSocket(0, 1, loopback)
        thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        val q = echo.localPort
        // Bound before connecting so that its port p is known and can go into the segment written
        // below.
        val client = Socket().apply { bind(InetSocketAddress(loopback, 0)) }
        val p = client.localPort
        val (service, tun) = startVpn(vpnIntent)
        QosManager.setManualGamingActive(true) // relayed chunks go through the token bucket

        // An outbound segment app:p to loopback:q must come back as FAKE_CLIENT:p to APP_IP:4242,
        // with both checksums recomputed. The session is now stored under p.
        tun.write(tcpPacket(APP_IP, p, LOOPBACK_IP, q, byteArrayOf(1, 2, 3)))
        val out = tun.nextPacket()!!
        assertEquals(listOf(PacketUtils.FAKE_CLIENT_IP_INT, APP_IP, p, 4242),
            listOf(out.getInt(12), out.getInt(16), out.u16(20), out.u16(22)))
        assertTrue(ipChecksumValid(out) && tcpChecksumValid(out))

        // The proxy accepts this real connection from port p, finds the session by p, and relays
        // "ping" to the echo server at q.
        client.connect(InetSocketAddress(loopback, 4242))
        client.getOutputStream().write("ping".toByteArray())
        assertArrayEquals("ping".toByteArray(), client.getInputStream().readNBytes(4))

        // A segment from the proxy port to FAKE_CLIENT:p is turned back into loopback:q to
        // APP_IP:p.
        tun.write(tcpPacket(APP_IP, 4242, PacketUtils.FAKE_CLIENT_IP_INT, p, byteArrayOf(4, 5)))
        val back = tun.nextPacket()!!
        assertEquals(listOf(LOOPBACK_IP, APP_IP, q, p),
            listOf(back.getInt(12), back.getInt(16), back.u16(20), back.u16(22)))
        assertTrue(ipChecksumValid(back) && tcpChecksumValid(back))

        // Port p+1 has no session, so nothing is written within 300 ms.
        tun.write(tcpPacket(APP_IP, 4242, PacketUtils.FAKE_CLIENT_IP_INT, p + 1, byteArrayOf(6)))
        assertNull(tun.nextPacket(300))
        QosManager.setManualGamingActive(false)
        client.close()
        service.stop()
    }

    @Test
    fun quickRestartKeepsTheNewSession() {
        val (service, tun) = startVpn(vpnIntent)
        val oldLoop = Thread.getAllStackTraces().keys.single { it.name == "OptiPath-VpnThread" }
        // Holding the TUN's stream keeps the old loop inside a packet while STOP and a new start come.
        val proxy = MyVpnService::class.java.getDeclaredField("tcpProxy").apply { isAccessible = true }
        val out = TcpProxy::class.java.getDeclaredField("out").apply { isAccessible = true }
        synchronized(out.get(proxy.get(service.get()))) {
            tun.write(tcpPacket(APP_IP, 5000, LOOPBACK_IP, 80, byteArrayOf(1)))
            // The BLOCKED state shows that the loop is waiting on the monitor held here.
            waitUntil("old loop writing") { oldLoop.state == Thread.State.BLOCKED }
            service.withIntent(Intent("STOP")).startCommand(0, 2)
            service.withIntent(vpnIntent).startCommand(0, 3)
            awaitTunnel()
        }
        oldLoop.join(5000)
        // The old loop has ended, yet the flag set for the new session is still true.
        assertTrue(prefs.getBoolean("vpn_active", false))
        service.stop()
    }

    @Test
    fun udpIsRelayedPerFlowUntilStop() {
        val flowPorts = mutableSetOf<Int>()
        // Records each datagram's source port, which is the port of the flow socket the proxy
        // used.
        val echo = udpEchoServer { synchronized(flowPorts) { flowPorts += it.port } }
        val (service, tun) = startVpn(vpnIntent)
        for (port in listOf(5001, 5002)) {
            val payload = "dns query $port".toByteArray()
            tun.write(udpPacket(APP_IP, port, LOOPBACK_IP, echo.localPort, payload))
            val reply = tun.nextPacket()!!
            // Total length is 28 plus the payload (20 bytes IP and 8 bytes UDP), and the protocol
            // is 17. Addresses and ports are swapped back, and the UDP length is 8 plus the
            // payload. For example, "dns query 5001" is 14 bytes, giving 42 and 22.
            assertEquals(listOf(28 + payload.size, 17, LOOPBACK_IP, APP_IP, echo.localPort, port, 8 + payload.size),
                listOf(reply.u16(2), reply.get(9).toInt(), reply.getInt(12), reply.getInt(16),
                    reply.u16(20), reply.u16(22), reply.u16(24)))
            assertTrue(ipChecksumValid(reply))
            assertEquals(ByteBuffer.wrap(payload), reply.position(28))
        }
        // Two app ports to the same destination made two flows, so the echo server saw two source
        // ports.
        assertEquals(2, synchronized(flowPorts) { flowPorts.size })

        service.stop()
        // Binding each port again succeeds only after stop has closed its flow socket.
        for (port in flowPorts) DatagramSocket(port).close() // bound again: the flow's socket is closed
        echo.close()
    }
}
