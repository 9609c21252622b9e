/*
 * Drives UdpProxy directly, with replies written into a temporary file whose length counts them.
 * The test checks that trimIdleFlows closes only the idle flow's socket, and that a later packet
 * on that flow opens a new one.
 */
package com.dalrania.optipath

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.net.SocketException

@RunWith(RobolectricTestRunner::class)
class UdpProxyTest {

    @Test
    fun trimClosesOnlyIdleFlowsAndALaterPacketReopensOne() {
        val flowPort = mutableMapOf<Int, Int>() // app port -> the flow socket's port
        // Each payload byte is the app port, so the map ties each app port to its flow socket's
        // port.
        val echo = udpEchoServer { synchronized(flowPort) { flowPort[it.data[0].toInt()] = it.port } }
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        val proxy = UdpProxy(Robolectric.setupService(MyVpnService::class.java), FileOutputStream(tun))
        proxy.start()
        fun send(appPort: Int) = proxy.processOutbound(udpPacket(APP_IP, appPort, LOOPBACK_IP, echo.localPort,
            byteArrayOf(appPort.toByte())), 29)
        fun bound(port: Int) = try { DatagramSocket(port).close(); false } catch (e: SocketException) { true }

        send(1)
        // The 200 ms gap makes flow 1 older than 100 ms at trim time, while flow 2 is still newer.
        Thread.sleep(200)
        send(2)
        waitUntil("two replies") { tun.length() == 2 * 29L }
        proxy.trimIdleFlows(100)
        val (idle, fresh) = synchronized(flowPort) { flowPort[1]!! to flowPort[2]!! }
        // Polled, since the port is freed only once the selector thread drops the closed channel's
        // key.
        waitUntil("idle flow closed") { !bound(idle) }
        assertTrue(bound(fresh))

        send(1)
        waitUntil("reply on a reopened flow") { tun.length() == 3 * 29L }
        proxy.stop()
        echo.close()
    }
}
