/*
 * Decides whether a host string names an address of this device. It parses the string strictly as
 * an IPv4 or IPv6 literal, or as "localhost", with no name lookup, then matches the result against
 * the addresses of the local network interfaces. The public entry point takes one snapshot of the
 * interfaces as LocalInterface records and hands that list to both the parser, which resolves IPv6
 * zone names, and the matcher. Loopback literals are accepted without checking interfaces. A
 * separate helper lists the loopback host plus the routable IPv4 addresses of interfaces that are
 * up.
 */
package com.beldaza.phone.shell.adb

import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface

object AdbHosts {
    private val LOOPBACK4 = byteArrayOf(127, 0, 0, 1)

    private data class LocalInterface(
        val name: String,
        val index: Int,
        val addresses: List<InetAddress>,
    )

    fun ownAddress(host: String): InetAddress? {
        // If enumeration throws, the list is empty, so only loopback literals can still be
        // reported as own.
        val interfaces = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .map { nic -> LocalInterface(nic.name, nic.index, nic.inetAddresses.toList()) }
        }.getOrDefault(emptyList())
        return ownAddress(host, interfaces)
    }

    fun ownSocketAddress(host: String, port: Int): InetSocketAddress? {
        return ownAddress(host)?.let { InetSocketAddress(it, port) }
    }

    fun localIpv4Hosts(): List<String> {
        // An insertion-ordered set keeps AdbConnectPort.LOCALHOST first and drops an address
        // reported by more than one interface.
        val out = linkedSetOf<String>()
        out += AdbConnectPort.LOCALHOST
        // Failures are swallowed, so the result always holds at least AdbConnectPort.LOCALHOST.
        runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().forEach { nic ->
                if (!nic.isUp || nic.isLoopback) return@forEach
                nic.inetAddresses.toList().forEach { addr ->
                    if (addr.address.size == 4 && !addr.isLoopbackAddress && !addr.isLinkLocalAddress) {
                        addr.hostAddress?.let(out::add)
                    }
                }
            }
        }
        return out.toList()
    }

    private fun ownAddress(
        host: String,
        interfaces: List<LocalInterface>,
    ): InetAddress? {
        val parsed = parseLiteral(host, interfaces) ?: return null
        if (parsed.isLoopbackAddress || parsed.address.size == 4 && parsed.address[0] == 127.toByte()) return parsed
        // The parsed address is returned, not the interface's instance, so the scope id the caller
        // gave is kept.
        return interfaces.any { nic ->
            nic.addresses.any { local -> parsed.sameAddress(local) }
        }.takeIf { it }?.let { parsed }
    }

    private fun InetAddress.sameAddress(other: InetAddress): Boolean {
        if (!address.contentEquals(other.address)) return false
        val self6 = this as? Inet6Address
        val other6 = other as? Inet6Address
        if (self6 == null || other6 == null) return true
        // An unscoped IPv6 literal (scope 0) matches any interface holding those bytes, while
        // "fe80::1%3" matches only a local address whose scope id is 3.
        return self6.scopeId == 0 || self6.scopeId == other6.scopeId
    }

    private fun parseLiteral(
        raw: String,
        interfaces: List<LocalInterface>,
    ): InetAddress? {
        var host = raw.trim()
        if (host.equals("localhost", ignoreCase = true) || host.equals("localhost.", ignoreCase = true)) {
            return InetAddress.getByAddress(null, LOOPBACK4)
        }
        if (host.isEmpty() || host.any(Char::isWhitespace)) return null
        if (host.startsWith('[') || host.endsWith(']')) {
            if (!host.startsWith('[') || !host.endsWith(']') || host.length < 3) return null
            host = host.substring(1, host.length - 1)
            if (!host.contains(':') || host.contains('[') || host.contains(']')) return null
        }
        // A colon selects IPv6, and anything else must be a dotted quad.
        return if (host.contains(':')) parseIpv6(host, interfaces) else parseIpv4(host)?.let {
            InetAddress.getByAddress(null, it)
        }
    }

    private fun parseIpv4(host: String): ByteArray? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        return ByteArray(4) { index ->
            val part = parts[index]
            // Each part is capped at three digits so the fold cannot overflow. Leading zeros are
            // read as decimal, so "010" gives 10, and "256" fails the check below.
            if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return null
            val value = part.fold(0) { acc, c -> acc * 10 + (c - '0') }
            if (value > 255) return null
            value.toByte()
        }
    }

    private fun parseIpv6(
        host: String,
        interfaces: List<LocalInterface>,
    ): InetAddress? {
        val pct = host.indexOf('%')
        // Only one '%' is allowed.
        if (pct >= 0 && host.indexOf('%', pct + 1) >= 0) return null
        val addr = if (pct >= 0) host.substring(0, pct) else host
        val zone = if (pct >= 0) host.substring(pct + 1) else ""
        if (pct >= 0 && zone.isEmpty()) return null
        // The zone is either a numeric scope id or the name of a local interface.
        val scope = if (pct >= 0) {
            // A zone with any non-digit is looked up by interface name, so "fe80::1%wlan0" takes
            // that interface's index, and an unknown name rejects the host. An all-digit zone is
            // parsed as a Long so that an oversized value fails instead of wrapping.
            if (zone.any { it !in '0'..'9' }) {
                interfaces.firstOrNull { it.name == zone }?.index
                    ?: return null
            } else {
                val parsed = zone.toLongOrNull() ?: return null
                if (parsed > Int.MAX_VALUE) return null
                parsed.toInt()
            }
        } else 0
        val bytes = ipv6Bytes(addr) ?: return null
        return if (bytes.isIpv4Mapped()) {
            if (scope != 0) return null
            InetAddress.getByAddress(null, bytes.copyOfRange(12, 16))
        } else {
            Inet6Address.getByAddress(null, bytes, scope)
        }
    }

    private fun ByteArray.isIpv4Mapped(): Boolean = indices.take(10).all { this[it] == 0.toByte() } &&
        this[10] == 0xff.toByte() &&
        this[11] == 0xff.toByte()

    private fun ipv6Bytes(address: String): ByteArray? {
        if (address.isEmpty()) return null
        // More than one "::" gives more than two halves and is rejected.
        val halves = address.split("::")
        if (halves.size > 2) return null
        val compressed = halves.size == 2
        // Without "::", an embedded dotted quad may end the whole address. With "::", it may end
        // only the right half.
        val left = ipv6Groups(halves[0], allowEmbeddedIpv4 = !compressed) ?: return null
        val right = if (compressed) {
            ipv6Groups(halves[1], allowEmbeddedIpv4 = true) ?: return null
        } else {
            emptyList()
        }
        val all = left + right
        if (compressed) {
            // "::" must stand for at least one zero group, so at most 7 explicit groups are
            // allowed.
            if (all.size >= 8) return null
        } else if (all.size != 8) {
            return null
        }

        return ByteArray(16).also { bytes ->
            fun write(groups: List<Int>, groupOffset: Int) {
                groups.forEachIndexed { index, group ->
                    val offset = (groupOffset + index) * 2
                    bytes[offset] = (group ushr 8).toByte()
                    bytes[offset + 1] = group.toByte()
                }
            }
            if (compressed) {
                write(left, 0)
                // The right groups are aligned to the end. For "fe80::1", fe80 goes to group 0 and
                // 1 to group 7, and the gap stays zero.
                write(right, 8 - right.size)
            } else {
                write(all, 0)
            }
        }
    }

    private fun ipv6Groups(
        text: String,
        allowEmbeddedIpv4: Boolean,
    ): List<Int>? {
        if (text.isEmpty()) return emptyList()
        val parts = text.split(':')
        // An empty part means a stray single colon, as in "1:" or ":1".
        if (parts.any { it.isEmpty() }) return null
        val groups = mutableListOf<Int>()
        parts.forEachIndexed { index, part ->
            if (part.contains('.')) {
                if (!allowEmbeddedIpv4 || index != parts.lastIndex) return null
                val ipv4 = parseIpv4(part) ?: return null
                // The dotted quad fills two 16-bit groups, for example 192.168 becomes 0xc0a8.
                groups += (ipv4[0].toInt() and 0xff shl 8) or (ipv4[1].toInt() and 0xff)
                groups += (ipv4[2].toInt() and 0xff shl 8) or (ipv4[3].toInt() and 0xff)
                return@forEachIndexed
            }
            if (part.length > 4 || part.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
            groups += part.toInt(16)
        }
        // More than eight groups cannot fit in 16 bytes and are rejected here.
        return groups.takeIf { it.size <= 8 }
    }
}
