/*
 * Resolves host names through the system resolver and reorders the results so IPv4 addresses come
 * first.
 */
package fi.garvaria.garvaria

import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.Dns

class CustomDns : Dns {
    // Orders IPv4 addresses before IPv6 addresses
    override fun lookup(hostname: String): List<InetAddress> {
        // false sorts before true and the sort is stable, so each family keeps the system's order.
        return Dns.SYSTEM.lookup(hostname).toMutableList().sortedWith { ip1, ip2 ->
            (ip1 is Inet6Address).compareTo(ip2 is Inet6Address) }
    }
}
