package com.soltelix.labscapture

import android.net.Network
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Finds the wireless camera (WCM) on the phone's own networks by probing candidate hosts.
 *
 * Only the phone's own /24 subnets are probed, and only [HostPolicy]-allowed addresses pass.
 */
object WcmDiscovery {
    /** Timeout for a single probe request. */
    const val PROBE_TIMEOUT_MS = 1200
    /** Maximum number of probes running at once. */
    const val CONCURRENCY = 64

    data class Found(val host: String, val device: WcmDevice?)

    /**
     * Hosts to probe, in order: [previous], 192.168.4.1, the `.1` of each local /24, then the
     * rest of each /24 except the phone's own addresses.
     *
     * @param localAddresses the phone's own IPv4s as longs; each /24 is probed whole.
     */
    fun candidates(localAddresses: List<Long>, previous: String? = null): List<String> {
        /**
         * Keeps insertion order and drops repeats, so a previous host met again later keeps its
         * first place.
         */
        val out = LinkedHashSet<String>()
        fun add(host: String) {
            if (HostPolicy.isAllowed(host)) out.add(host)
        }
        // Last success first.
        previous?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
        add("192.168.4.1")
        val subnets = localAddresses.map { it and 0xFFFFFF00L }.distinct()
        for (base in subnets) add(HostPolicy.format(base or 1)) // the usual router / AP ".1"
        for (base in subnets) {
            // Skips .0 and .255, the network and broadcast addresses; .1 is already listed.
            for (h in 2..254) {
                val host = HostPolicy.format(base or h.toLong())
                if ((base or h.toLong()) !in localAddresses) add(host)
            }
        }
        return out.toList()
    }

    /** The phone's own IPv4 addresses as longs, so the subnet is the address's, not a guess. */
    fun localIPv4Addresses(): List<Long> {
        val out = mutableListOf<Long>()
        val ifaces = runCatching { NetworkInterface.getNetworkInterfaces() }
            .getOrNull() ?: return out
        for (iface in ifaces) {
            // An interface whose state cannot be read is skipped.
            if (runCatching { !iface.isUp || iface.isLoopback }.getOrDefault(true)) continue
            for (addr in iface.inetAddresses) {
                if (addr !is Inet4Address) continue
                val b = addr.address
                // Bytes are signed, so each is masked first; byte -64 becomes 192.
                val asLong = ((b[0].toLong() and 0xff) shl 24) or
                    ((b[1].toLong() and 0xff) shl 16) or
                    ((b[2].toLong() and 0xff) shl 8) or (b[3].toLong() and 0xff)
                // Only addresses the host policy allows.
                if (HostPolicy.isAllowed(HostPolicy.format(asLong))) out.add(asLong)
            }
        }
        return out
    }

    /** @return [host] and the first device it lists, or null if the request failed. */
    suspend fun probe(host: String, network: Network?): Found? {
        val device = try {
            WcmClient(host, network).devices(PROBE_TIMEOUT_MS).firstOrNull()
        } catch (_: Throwable) {
            return null
        }
        // An empty device list still counts as an answer, with a null device.
        return Found(host, device)
    }

    /**
     * Probes the [candidates] in parallel, at most [CONCURRENCY] at once, and returns the first
     * that answers, or null when none does.
     *
     * @param onProgress called with the number of candidates tried so far and the total.
     */
    suspend fun find(
        network: Network?,
        previous: String? = null,
        onProgress: ((tried: Int, total: Int) -> Unit)? = null
    ): Found? = coroutineScope {
        val targets = candidates(localIPv4Addresses(), previous)
        if (targets.isEmpty()) return@coroutineScope null
        val winner = CompletableDeferred<Found?>()
        val limit = Semaphore(CONCURRENCY)
        val tried = AtomicInteger(0)
        val jobs = targets.map { host ->
            launch(Dispatchers.IO) {
                limit.withPermit {
                    // Probes still queued behind the semaphore after a winner is found are
                    // skipped.
                    if (winner.isCompleted) return@launch
                    val f = probe(host, network)
                    // May run on several IO threads at once.
                    onProgress?.invoke(tried.incrementAndGet(), targets.size)
                    // Only the first complete takes effect, so later answers are ignored.
                    if (f != null) winner.complete(f)
                }
            }
        }
        // Every miss must still resolve the winner to null rather than hang the caller.
        val monitor = launch { jobs.joinAll(); winner.complete(null) }
        val found = winner.await()
        // coroutineScope waits for all its children, so queued probes must be cancelled once a
        // winner exists or the call would not return until every host had been tried.
        jobs.forEach { it.cancel() }
        monitor.cancel()
        found
    }
}
