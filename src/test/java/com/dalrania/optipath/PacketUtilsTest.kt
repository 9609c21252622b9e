/*
 * Checks PacketUtils' parsing and TCP rewriting on packets built by the support helpers tcpPacket
 * and udpPacket. The tests confirm that only IPv4 TCP and UDP are parsed, and that a rewrite keeps
 * the IP and TCP checksums valid.
 */
package com.dalrania.optipath

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class PacketUtilsTest {

    @Test
    fun rewriteOfAnOddLengthSegmentKeepsBothChecksumsValid() {
        // Five payload bytes make a 45-byte packet, so the TCP checksum runs over an odd length
        // and pads its last byte.
        val packet = tcpPacket(APP_IP, 40000, LOOPBACK_IP, 443, byteArrayOf(1, 2, 3, 4, 5))
        val ip = PacketUtils.parseIPHeader(packet)!!
        assertEquals(IPHeader(4, 20, 6, APP_IP, LOOPBACK_IP, 45), ip)
        assertEquals(TransportHeader(40000, 443, false), PacketUtils.parseTransportHeader(packet, ip))

        // Rewrites the packet as TcpProxy.processOutbound does, from FAKE_CLIENT:40000 to
        // APP_IP:4242.
        PacketUtils.rewriteTcpPacket(packet, 45, PacketUtils.FAKE_CLIENT_IP_INT, APP_IP, 40000, 4242)
        assertEquals("10.0.0.3", PacketUtils.intToIp(packet.getInt(12)))
        assertEquals(4242, packet.u16(22))
        assertTrue(ipChecksumValid(packet) && tcpChecksumValid(packet))
    }

    @Test
    fun onlyIpv4TcpAndUdpAreParsed() {
        val udp = udpPacket(APP_IP, 5353, LOOPBACK_IP, 53, byteArrayOf(9))
        assertEquals(TransportHeader(5353, 53, true),
            PacketUtils.parseTransportHeader(udp, PacketUtils.parseIPHeader(udp)!!))
        // 19 bytes is shorter than a 20-byte header, and 0x60 starts with version 6, so both
        // return null.
        assertNull(PacketUtils.parseIPHeader(ByteBuffer.wrap(ByteArray(19) { 0x45 })))
        assertNull(PacketUtils.parseIPHeader(ByteBuffer.wrap(ByteArray(40) { 0x60 })))
        // Setting protocol byte 9 to 1 still lets the IP header parse, but the transport header
        // comes back null.
        val icmp = udpPacket(APP_IP, 0, LOOPBACK_IP, 0, ByteArray(8)).put(9, 1)
        assertNull(PacketUtils.parseTransportHeader(icmp, PacketUtils.parseIPHeader(icmp)!!))
    }
}
