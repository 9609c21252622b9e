package com.dalrania.optipath

/** IPv4 header fields, in the order PacketUtils.parseIPHeader builds them; addresses are ints. */
data class IPHeader(
    val version: Int,
    val headerLength: Int,
    val protocol: Int,
    val sourceIpInt: Int,
    val destIpInt: Int,
    val totalLength: Int
)

/** TCP or UDP ports, as PacketUtils.parseTransportHeader builds them. */
data class TransportHeader(val sourcePort: Int, val destPort: Int, val isUDP: Boolean)
