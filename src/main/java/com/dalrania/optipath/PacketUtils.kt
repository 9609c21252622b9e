package com.dalrania.optipath

import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * Addresses are ints in network byte order. That matches ByteBuffer's default big-endian getInt
 * and putInt.
 */
object PacketUtils {

    // Custom local IP for the TUN interface
    const val VPN_IP_INT = (10 shl 24) or (0 shl 16) or (0 shl 8) or 2   // 10.0.0.2
    const val FAKE_CLIENT_IP_INT = (10 shl 24) or (0 shl 16) or (0 shl 8) or 3 // 10.0.0.3

    /**
     * Reads use absolute indices from 0. Anything shorter than 20 bytes or not IPv4 returns null,
     * and the loop then drops it.
     */
    fun parseIPHeader(buffer: ByteBuffer): IPHeader? {
        if (buffer.remaining() < 20) return null
        
        val versionAndIHL = buffer.get(0).toInt()
        val version = (versionAndIHL shr 4) and 0x0F
        if (version != 4) return null

        val ihl = versionAndIHL and 0x0F
        // IHL counts 32-bit words: 5 gives 20 bytes, 15 gives 60.
        val headerLength = ihl * 4

        val totalLength = buffer.getShort(2).toInt() and 0xFFFF
        val protocol = buffer.get(9).toInt() and 0xFF
        val sourceIp = buffer.getInt(12)
        val destinationIp = buffer.getInt(16)

        return IPHeader(version, headerLength, protocol, sourceIp, destinationIp, totalLength)
    }

    fun parseTransportHeader(buffer: ByteBuffer, ipHeader: IPHeader): TransportHeader? {
        if (ipHeader.protocol != 6 && ipHeader.protocol != 17) return null // TCP or UDP only
        
        val startIndex = ipHeader.headerLength
        // Needs at least the four port bytes after the IP header.
        if (buffer.limit() < startIndex + 4) return null
        
        val sourcePort = buffer.getShort(startIndex).toInt() and 0xFFFF
        val destPort = buffer.getShort(startIndex + 2).toInt() and 0xFFFF
        
        return TransportHeader(sourcePort, destPort, ipHeader.protocol == 17)
    }

    /**
     * Rewrites a TCP packet header in-place — zero allocation.
     */
    fun rewriteTcpPacket(buffer: ByteBuffer, packetLength: Int, srcIntIp: Int, dstIntIp: Int, srcPort: Int, dstPort: Int) {
        // Checksums read buffer.array() from index 0. The buffer must be array-backed and hold one
        // IPv4 TCP packet of packetLength bytes at its start.
        buffer.position(0)
        val ipHeaderLength = (buffer.get(0).toInt() and 0x0F) * 4

        // In-place: overwrite src/dst IP directly in buffer
        buffer.putInt(12, srcIntIp)
        buffer.putInt(16, dstIntIp)
        buffer.putShort(ipHeaderLength, srcPort.toShort())
        buffer.putShort(ipHeaderLength + 2, dstPort.toShort())

        // Calculate IP header checksum in-place
        buffer.putShort(10, 0)
        val checksum = computeChecksum(buffer.array(), 0, ipHeaderLength)
        buffer.putShort(10, checksum)

        // Calculate TCP Checksum in-place
        val tcpChecksumOffset = ipHeaderLength + 16
        buffer.putShort(tcpChecksumOffset, 0)
        
        // Build TCP pseudo-header checksum without allocations
        var sum = 0L
        // Source IP
        sum += ((srcIntIp ushr 16) and 0xFFFF).toLong()
        sum += (srcIntIp and 0xFFFF).toLong()
        // Dest IP
        sum += ((dstIntIp ushr 16) and 0xFFFF).toLong()
        sum += (dstIntIp and 0xFFFF).toLong()
        // Protocol
        sum += 6 // TCP protocol number
        
        // TCP Length
        val tcpLength = packetLength - ipHeaderLength
        sum += tcpLength
        
        // Sum up the TCP segment in-place
        var i = ipHeaderLength
        while (i < packetLength - 1) {
            val word = ((buffer.get(i).toInt() and 0xFF) shl 8) or (buffer.get(i + 1).toInt() and 0xFF)
            sum += word.toLong()
            i += 2
        }
        // An odd trailing byte is padded with a zero low byte: 0xAB adds 0xAB00.
        if (packetLength % 2 != 0) {
            sum += (buffer.get(packetLength - 1).toInt() and 0xFF) shl 8
        }
        
        // Carries are folded back into 16 bits: 0x23456 becomes 0x3456 + 0x2 = 0x3458.
        while ((sum shr 16) > 0L) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        buffer.putShort(tcpChecksumOffset, (sum.inv() and 0xFFFF).toShort())
    }

    /**
     * Writes a new IPv4 + UDP packet into the provided output buffer.
     * Returns the total packet length. The output buffer must have
     * capacity >= headerLen + payload.remaining().
     */
    fun writeUdpIpPacket(out: ByteArray, srcIp: Int, dstIp: Int, srcPort: Int, dstPort: Int, payload: ByteBuffer): Int {
        val payloadLen = payload.remaining()
        // A 100-byte payload gives 20 + 8 + 100 = 128.
        val totalLen = 20 + 8 + payloadLen
        val buf = ByteBuffer.wrap(out)

        // IPv4 header (20 bytes)
        buf.put(0x45.toByte())                     // version=4, IHL=5
        buf.put(0x00.toByte())                     // DSCP + ECN
        buf.putShort(totalLen.toShort())           // total length
        buf.putShort(0)                            // identification
        buf.putShort(0)                            // flags + fragment
        buf.put(64.toByte())                       // TTL
        buf.put(17.toByte())                       // protocol = UDP
        buf.putShort(0)                            // checksum (computed below)
        buf.putInt(srcIp)
        buf.putInt(dstIp)

        // IP checksum
        val ipChecksum = computeChecksum(out, 0, 20)
        buf.putShort(10, ipChecksum)

        // UDP header (8 bytes)
        buf.position(20)
        buf.putShort(srcPort.toShort())
        buf.putShort(dstPort.toShort())
        buf.putShort((8 + payloadLen).toShort())
        buf.putShort(0)                            // UDP checksum (0 = disabled for IPv4)

        // Copy payload
        buf.put(payload)
        return totalLen
    }

    /**
     * This is the ones' complement of the ones' complement sum. A folded sum of 0x3458 returns
     * 0xCBA7.
     */
    private fun computeChecksum(data: ByteArray, offset: Int, length: Int): Short {
        var sum = 0L
        var i = offset
        while (i < offset + length - 1) {
            sum += ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            i += 2
        }
        if (length % 2 != 0) {
            sum += (data[offset + length - 1].toInt() and 0xFF) shl 8
        }
        while (sum shr 16 > 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        return (sum.inv() and 0xFFFF).toShort()
    }
    
    /**
     * The high byte comes first: 0x0A000003 gives 10.0.0.3.
     */
    fun intToInetAddress(ipInt: Int): InetAddress {
        val bytes = byteArrayOf(
            ((ipInt ushr 24) and 0xFF).toByte(),
            ((ipInt ushr 16) and 0xFF).toByte(),
            ((ipInt ushr 8) and 0xFF).toByte(),
            (ipInt and 0xFF).toByte()
        )
        return InetAddress.getByAddress(bytes)
    }

    fun intToIp(ipInt: Int): String {
        return "${(ipInt shr 24) and 0xFF}.${(ipInt shr 16) and 0xFF}.${(ipInt shr 8) and 0xFF}.${ipInt and 0xFF}"
    }
}
