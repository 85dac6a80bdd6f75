package com.jallanix.sail

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's resolver, which Robolectric cannot run (its native query gives no socket): answers
 * A and AAAA queries from the host's own lookup (the test JVM's hosts file), as the platform does,
 * on the caller's executor; a name that does not resolve answers NXDOMAIN (rcode 3).
 */
@Implements(DnsResolver::class)
class ShadowDnsResolver {

    @Implementation
    fun query(
        network: Network?, domain: String, nsType: Int, flags: Int, executor: Executor,
        cancellationSignal: CancellationSignal?, callback: DnsResolver.Callback<in List<InetAddress>>,
    ) {
        executor.execute {
            val found = try { InetAddress.getAllByName(domain).toList() } catch (e: UnknownHostException) { null }
            if (found == null) callback.onAnswer(emptyList(), 3)
            else callback.onAnswer(found.filter { (it is Inet4Address) == (nsType == DnsResolver.TYPE_A) }, 0)
        }
    }
}
