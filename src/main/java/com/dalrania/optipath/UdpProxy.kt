package com.dalrania.optipath

import android.net.VpnService
import android.util.Log
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Relays apps' UDP through one socket per flow (app port + destination); one thread reads every
 * flow's replies and writes each into the TUN as a new IPv4/UDP packet.
 */
class UdpProxy(service: VpnService, private val out: FileOutputStream) {

    /**
     * The endpoints are the original packet's. Replies swap them.
     */
    private class Flow(val channel: DatagramChannel, val appIp: Int, val appPort: Int,
                       val destIp: Int, val destPort: Int) {
        /**
         * Set only by outbound packets, so replies alone do not keep a flow from being trimmed.
         */
        @Volatile var lastUsed = System.currentTimeMillis()
    }

    private val flows = ConcurrentHashMap<Long, Flow>()
    private lateinit var selector: Selector

    fun start() {
        val sel = Selector.open()
        selector = sel
        thread(name = "OptiPath-UdpProxy", isDaemon = true) {
            // 65 507 is the largest UDP payload in IPv4: 65 535 − 20 − 8.
            val payload = ByteBuffer.allocate(65507)
            // Room for a whole IPv4 datagram: a 20-byte header, 8 bytes of UDP, and the payload.
            val reply = ByteArray(65535)
            try {
                while (sel.isOpen) {
                    // Returns on a reply, or when processOutbound, trimIdleFlows or stop calls
                    // wakeup.
                    sel.select()
                    for (key in sel.selectedKeys()) {
                        val flow = key.attachment() as Flow
                        payload.clear()
                        try {
                            if (flow.channel.read(payload) < 0) continue
                        } catch (e: IOException) {
                            continue // unreachable destination, or closed by trim
                        }
                        // The payload now covers only the bytes that were read.
                        payload.flip()
                        val len = PacketUtils.writeUdpIpPacket(reply, flow.destIp, flow.appIp,
                            flow.destPort, flow.appPort, payload)
                        synchronized(out) { out.write(reply, 0, len) }
                    }
                    // select never removes handled keys itself. Clearing them stops a key being
                    // read again without new data.
                    sel.selectedKeys().clear()
                }
            } catch (e: Exception) {
                // Closed by stop, or the TUN is gone
            }
        }
    }

    fun stop() {
        // Channels close first. Closing the selector then ends the reader through isOpen or a
        // thrown exception.
        for (flow in flows.values) try { flow.channel.close() } catch (e: Exception) {}
        flows.clear()
        try { selector.close() } catch (e: Exception) {}
    }

    /** Sends the UDP payload of [packet] from its flow's socket, opening the flow when new. */
    fun processOutbound(packet: ByteBuffer, len: Int) {
        val ip = PacketUtils.parseIPHeader(packet) ?: return
        val th = PacketUtils.parseTransportHeader(packet, ip) ?: return
        // The payload starts after the IP header and the 8-byte UDP header.
        val start = ip.headerLength + 8
        if (len < start) return
        // The UDP length field bounds the payload. Example: header 20 and UDP length 12 give end
        // 32, which is 4 payload bytes, and later bytes are not sent.
        val end = minOf(len, ip.headerLength + (packet.getShort(ip.headerLength + 4).toInt() and 0xFFFF))
        // A UDP length under 8 gives end < start, and the packet is dropped.
        if (end < start) return
        val key = (th.sourcePort.toLong() shl 48) or
            ((ip.destIpInt.toLong() and 0xFFFFFFFFL) shl 16) or th.destPort.toLong()
        try {
            // If open or connect throws, nothing is stored, so the next packet of the flow tries
            // again.
            val flow = flows.getOrPut(key) {
                val channel = DatagramChannel.open()
                channel.connect(InetSocketAddress(PacketUtils.intToInetAddress(ip.destIpInt), th.destPort))
                // register throws IllegalBlockingModeException for a blocking channel.
                channel.configureBlocking(false)
                Flow(channel, ip.sourceIpInt, th.sourcePort, ip.destIpInt, th.destPort).also {
                    channel.register(selector, SelectionKey.OP_READ, it)
                    selector.wakeup()
                }
            }
            flow.lastUsed = System.currentTimeMillis()
            // Only the payload bytes of the TUN packet are sent, as one datagram to the connected
            // destination.
            flow.channel.write(ByteBuffer.wrap(packet.array(), start, end - start))
        } catch (e: IOException) {
            Log.w(TAG, "UDP to ${PacketUtils.intToIp(ip.destIpInt)}:${th.destPort} dropped", e)
        }
    }

    /** Closes and forgets every flow unused for longer than [idleMs]. */
    fun trimIdleFlows(idleMs: Long) {
        val now = System.currentTimeMillis()
        // removeIf on the live values view drops each idle flow from the map as its channel
        // closes.
        flows.values.removeIf { flow ->
            (now - flow.lastUsed > idleMs).also { idle -> if (idle) flow.channel.close() }
        }
        // A closed channel's socket is released once the selector drops its key.
        selector.wakeup()
    }

    companion object {
        private const val TAG = "OptiPath_UDP"
    }
}
