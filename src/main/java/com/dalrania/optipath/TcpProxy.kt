/*
 * Relays apps' TCP by rewriting packets in the TUN so that they reach the local ServerSocket.
 * processOutbound stores a Session under the app's source port before rewriting. processInbound
 * rewrites replies back using that same port. Each accepted client looks up its Session by its
 * remote port, opens one socket to the real destination and copies in both directions on two
 * threads. The sessions and sockets are shared across threads. start must run before packets
 * arrive, and stop closes every socket, which ends the relay threads.
 */
package com.dalrania.optipath

import android.net.VpnService
import android.util.Log
import java.io.FileOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Apps' TCP is redirected into the TUN towards [PORT] on the VPN address, and this proxy relays it
 * over ordinary sockets to the original destination, found by the client's port.
 */
class TcpProxy(service: VpnService, private val out: FileOutputStream) {

    private class Session(val appIp: Int, val destIp: Int, val destPort: Int)

    /**
     * Keyed by the app's source port P, which is also the remote port of the connection the proxy
     * later accepts.
     */
    private val sessions = ConcurrentHashMap<Int, Session>()
    /**
     * Holds every open socket so that stop can close them, which unblocks copy threads waiting in
     * read.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private var server: ServerSocket? = null

    fun start() {
        val serverSocket = ServerSocket(PORT)
        server = serverSocket
        thread(name = "OptiPath-TcpProxy", isDaemon = true) {
            try {
                while (true) {
                    val client = serverSocket.accept()
                    thread(name = "OptiPath-TcpRelay", isDaemon = true) { relay(client) }
                }
            } catch (e: Exception) {
                // Closed by stop
            }
        }
    }

    fun stop() {
        try { server?.close() } catch (e: Exception) {}
        for (socket in sockets) try { socket.close() } catch (e: Exception) {}
        sessions.clear()
    }

    /** App -> D:Q becomes FAKE_CLIENT:P -> VPN:4242, remembered under the app's port P. */
    fun processOutbound(packet: ByteBuffer, len: Int, ip: IPHeader, th: TransportHeader) {
        sessions[th.sourcePort] = Session(ip.sourceIpInt, ip.destIpInt, th.destPort)
        PacketUtils.rewriteTcpPacket(packet, len, PacketUtils.FAKE_CLIENT_IP_INT,
            PacketUtils.VPN_IP_INT, th.sourcePort, PORT)
        // Writes lock on out so that packets from different threads are never interleaved in the
        // TUN.
        synchronized(out) { out.write(packet.array(), 0, len) }
    }

    /** Proxy -> P becomes D:Q -> app:P; a port with no session is dropped. */
    fun processInbound(packet: ByteBuffer, len: Int, th: TransportHeader) {
        val session = sessions[th.destPort] ?: return
        PacketUtils.rewriteTcpPacket(packet, len, session.destIp, session.appIp,
            session.destPort, th.destPort)
        synchronized(out) { out.write(packet.array(), 0, len) }
    }

    private fun relay(client: Socket) {
        sockets.add(client)
        // The remote port of the accepted socket is the app's port P, kept unchanged by the
        // rewrite. A missing session means the connection never passed through processOutbound.
        val session = sessions[client.port]
        if (session == null) {
            close(client)
            return
        }
        try {
            val remote = Socket(PacketUtils.intToInetAddress(session.destIp), session.destPort)
            sockets.add(remote)
            thread(name = "OptiPath-TcpRelay", isDaemon = true) { copy(remote, client) }
            // This thread copies from the app to the remote while the extra thread copies the
            // other way. Whichever side ends first closes both sockets, which stops the other
            // thread.
            copy(client, remote)
        } catch (e: Exception) {
            Log.w(TAG, "Relay to ${PacketUtils.intToIp(session.destIp)}:${session.destPort} failed", e)
            close(client)
        }
        // Removes the entry only if it still holds this session, so a newer connection that reuses
        // port P keeps its entry.
        sessions.remove(client.port, session)
    }

    /** Copies until either side closes, then closes both. */
    private fun copy(from: Socket, to: Socket) {
        val buffer = ByteArray(16384)
        try {
            val input = from.getInputStream()
            val output = to.getOutputStream()
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                // While gaming is active, each chunk first waits for n tokens from the shared
                // bucket. This caps relayed TCP throughput in both directions.
                if (QosManager.isGamingActive()) QosManager.tokenBucket.take(n.toLong())
                output.write(buffer, 0, n)
            }
        } catch (e: Exception) {
            // Either side closed
        } finally {
            close(from)
            close(to)
        }
    }

    private fun close(socket: Socket) {
        try { socket.close() } catch (e: Exception) {}
        sockets.remove(socket)
    }

    companion object {
        private const val TAG = "OptiPath_TCP"
        const val PORT = 4242
    }
}
