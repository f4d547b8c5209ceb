package com.soltelix.labscapture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pulls JPEGs from a WiFi card over its HTTP command.cgi interface on a fixed
 * address, polling for changes and handing each new photo to [onPhoto].
 */
class WifiCardCamera(private val context: Context) {
    /** Card paths already handled this session. */
    private val seen = mutableSetOf<String>()
    /** Paths found on the card at handshake, waiting for [resolveImportChoice]. */
    private var pendingImportPaths: List<String> = emptyList()

    /**
     * Idle becomes Looking on start, then Connected, Failed or AwaitingImportChoice after the
     * handshake; Failed is retried by each poll, and stop always returns to Idle.
     */
    sealed class State {
        data object Idle : State()
        data object Looking : State()
        data class Connected(val firmware: String) : State()
        data class Failed(val message: String) : State()
        /** The card already holds photos; nothing is pulled until
         *  [resolveImportChoice] runs. */
        data class AwaitingImportChoice(
            val firmware: String,
            val existingCount: Int,
        ) : State()
    }

    /** The card's fixed address. */
    companion object {
        /**
         * Used only when the `cardHost` setting is absent.
         */
        const val HOST = "192.168.1.10"

        /** Where the card is reached: the `cardHost` setting, [HOST] unless it is set. */
        fun host(context: Context): String =
            context.getSharedPreferences("smplabs", Context.MODE_PRIVATE).getString("cardHost", HOST) ?: HOST
    }

    var state by mutableStateOf<State>(State.Idle)
        private set
    /** Photos the card has handed over this session. */
    var importedCount by mutableStateOf(0)
        private set
    /** Files in the last listing that have not been pulled yet. */
    var pendingCount by mutableStateOf(0)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set
    /** The name and SSID remembered for the card in use. */
    val cardName: String? get() = CardMemory.from(context).getName()
    val cardSsid: String? get() = CardMemory.from(context).getSsid()
    /** The last 40 activity lines, for display. */
    var trace by mutableStateOf<List<String>>(emptyList())
        private set

    /** Called with each new photo's bytes and file name. */
    var onPhoto: ((ByteArray, String) -> Unit)? = null
        set(value) {
            field = value
        }

    private var scope: CoroutineScope? = null
    private var pollJob: Job? = null
    /** The bound card network, acquired once and released in [stop]. */
    private var network: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var busy = false
    /** Set when a download failed, so the next poll sweeps even if op=102 reports no change. */
    private var retryPending = false

    fun start() {
        // A second start while running does nothing; only stop clears the scope.
        if (scope != null) return
        state = State.Looking
        note("looking for the card at ${host(context)}")
        // SupervisorJob keeps a failing child from cancelling the whole scope.
        val s = CoroutineScope(Dispatchers.IO + SupervisorJob())
        scope = s
        pollJob = s.launch {
            // The handshake runs once here; after a failure, later ticks repeat it.
            handshake()
            while (isActive) {
                // The first poll comes 2 seconds after the handshake, then every 2 seconds.
                delay(2_000)
                tick()
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
        scope?.cancel()
        scope = null
        networkCallback?.let { callback ->
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            // Unregistering withdraws the network request; any error from it is ignored so stop
            // still finishes.
            runCatching { connectivity?.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
        network = null
        busy = false
        // Cleared so a later start asks about existing files afresh.
        pendingImportPaths = emptyList()
        state = State.Idle
    }

    /** The next sync treats everything the card currently holds as new. */
    fun forgetSeen() {
        val count = seen.size
        // With seen empty, the next tick sweeps whatever op=102 reports.
        seen.clear()
        note("forgot $count seen files, everything on the card is new again")
    }

    private fun note(line: String) {
        Tlog.d("card: $line")
        // Only the newest 40 lines are kept.
        trace = (trace + line).takeLast(40)
    }

    /** Binds to the card's WiFi network once and reuses it until [stop]. */
    private suspend fun bindNetwork(): Network? = withContext(Dispatchers.IO) {
        // Once bound, the same network is returned until stop clears it.
        network?.let { return@withContext it }
        val (net, callback) = requestCardNetwork(context) ?: return@withContext null
        networkCallback = callback
        network = net
        net
    }

    private fun openConnection(net: Network, path: String): HttpURLConnection {
        // Opening through the bound network sends the request over the card's WiFi rather than the
        // default network.
        val conn = net.openConnection(URL("http://${host(context)}$path")) as HttpURLConnection
        conn.connectTimeout = 6_000
        // The long read timeout leaves room for a whole JPEG to arrive.
        conn.readTimeout = 25_000
        return conn
    }

    private fun getBytes(net: Network, path: String): ByteArray? {
        val conn = openConnection(net, path)
        return try {
            // Reading the response code sends the request; transport errors land in the catch
            // below.
            val code = conn.responseCode
            // Any non-2xx answer yields null, just like a transport failure.
            if (code !in 200..299) {
                note("$path: http $code")
                null
            } else {
                conn.inputStream.use { it.readBytes() }
            }
        } catch (e: Exception) {
            note("$path: ${e.message}")
            null
        } finally {
            // The connection is closed on every path, including failures.
            conn.disconnect()
        }
    }

    private fun getText(net: Network, path: String): String? =
        getBytes(net, path)?.toString(Charsets.UTF_8)

    private suspend fun handshake() = withContext(Dispatchers.IO) {
        val net = bindNetwork()
        if (net == null) {
            state = State.Failed("could not bind to the card's WiFi network")
            note("no WiFi network available to bind to")
            return@withContext
        }
        // op=108 doubles as the liveness check: no firmware reply means no card.
        val firmware = getText(net, "/command.cgi?op=108")?.trim()
        if (firmware == null) {
            state = State.Failed("the card did not answer")
            note("handshake failed: no response")
            return@withContext
        }
        // With files already seen (a re-handshake after a failure), the question is not asked
        // again.
        if (seen.isEmpty()) {
            // Nothing seen yet this session: ask before importing what is
            // already on the card.
            val existing = listExistingKeys(net)
            if (existing.isNotEmpty()) {
                pendingImportPaths = existing
                state = State.AwaitingImportChoice(firmware, existing.size)
                note("connected, firmware $firmware, ${existing.size} already on the card - waiting for a choice")
                return@withContext
            }
        }
        state = State.Connected(firmware)
        note("connected, firmware $firmware")
    }

    /** op=100 on every DCIM folder, returning the JPEG paths in listing order. */
    private fun listExistingKeys(net: Network): List<String> {
        val root = getText(net, "/command.cgi?op=100&DIR=/DCIM").orEmpty()
        // Fall back to the default folder when the root listing names none.
        val folders = parseDcimFolders(root).ifEmpty { listOf("100CANON") }
        val keys = mutableListOf<String>()
        for (folder in folders) {
            val dir = "/DCIM/$folder"
            // A folder whose listing fails is skipped, so the count can be lower than what the
            // card holds.
            val listing = getText(net, "/command.cgi?op=100&DIR=$dir") ?: continue
            for ((name, _) in parseJpegListing(listing)) keys += "$dir/$name"
        }
        return keys
    }

    /** Answers the import question: importing leaves [seen] empty so [pull]
     *  fetches every existing file; skipping marks them all as seen. */
    fun resolveImportChoice(importExisting: Boolean) {
        // Does nothing unless the handshake is waiting for this answer.
        val awaiting = state as? State.AwaitingImportChoice ?: return
        if (importExisting) {
            note("importing all ${pendingImportPaths.size} existing files")
        } else {
            // Keys use the same `/DCIM/<folder>/<name>` form that pull checks against.
            seen.addAll(pendingImportPaths)
            note("skipped ${pendingImportPaths.size} existing files - only new shots from here")
        }
        pendingImportPaths = emptyList()
        state = State.Connected(awaiting.firmware)
    }

    /** One poll. op=102 reports whether the card changed; while nothing has
     *  been seen yet the listing is swept regardless. */
    private suspend fun tick() = withContext(Dispatchers.IO) {
        val current = state
        // Skips this poll while a sweep is still running.
        if (busy) return@withContext
        // Looking, Idle and AwaitingImportChoice all wait here without polling.
        if (current !is State.Connected) {
            // Retry the handshake after a failure; any other state waits.
            if (current is State.Failed) handshake()
            return@withContext
        }
        val net = network ?: return@withContext
        busy = true
        try {
            val counter = getText(net, "/command.cgi?op=102")?.trim()
            // A failed op=102 request counts as "no change". The sweep still runs while nothing
            // has been seen yet or after a failed download.
            if (counter != "1" && seen.isNotEmpty() && !retryPending) return@withContext
            // Cleared before sweeping; pull sets it again if a download fails.
            retryPending = false
            sweep(net)
        } finally {
            // Cleared on every exit, including early returns and exceptions.
            busy = false
        }
    }

    /** Walk DCIM: the root listing (op=100&DIR=/DCIM) names the photo folders,
     *  each folder listing names its JPEGs. */
    private fun sweep(net: Network) {
        val root = getText(net, "/command.cgi?op=100&DIR=/DCIM") ?: ""
        val folders = parseDcimFolders(root).ifEmpty {
            // Shows at most 60 characters of the unparsed listing on one line, with newlines drawn
            // as " | ".
            note(if (root.isBlank()) "DCIM listing came back empty" else "listing unparsed: ${root.take(60).replace("\n", " | ")}")
            note("falling back to /DCIM/100CANON")
            listOf("100CANON")
        }
        for (folder in folders) pull(net, "/DCIM/$folder")
    }

    private fun pull(net: Network, dir: String) {
        val listing = getText(net, "/command.cgi?op=100&DIR=$dir")
        if (listing == null) {
            note("$dir: listing request failed")
            return
        }
        val photos = parseJpegListing(listing)
        // Keys are full paths, so equal names in different folders stay distinct.
        val fresh = photos.filterNot { "$dir/${it.first}" in seen }
        // Set per folder, so after a sweep it holds the last folder's count.
        pendingCount = fresh.size
        if (fresh.isEmpty()) {
            if (photos.isEmpty()) note("$dir: no JPEGs in the listing")
            return
        }
        note("$dir: ${photos.size} JPEGs, ${fresh.size} new")
        for ((name, _) in fresh) {
            val key = "$dir/$name"
            // Marked before the download and removed again on failure, so the
            // next pass retries it.
            seen += key
            val startedMs = System.currentTimeMillis()
            val bytes = getBytes(net, "$dir/$name")
            val elapsedMs = System.currentTimeMillis() - startedMs
            // An empty body counts as a failed download.
            if (bytes == null || bytes.isEmpty()) {
                note("$name: failed after ${elapsedMs}ms")
                lastError = "The card did not deliver $name."
                seen.remove(key)
                retryPending = true
                // Stops this folder at the first failure; the sweep moves on to the next folder,
                // and retryPending forces a sweep on the next poll.
                return
            }
            // 2,620,554 bytes in 1,300 ms is about 2,559 KB / 1.3 s, or 1968 KB/s. Zero elapsed
            // time reports 0 rather than an infinite rate.
            val kbps = if (elapsedMs > 0) (bytes.size / 1024.0) / (elapsedMs / 1000.0) else 0.0
            note("$name: ${bytes.size / 1024}KB in ${elapsedMs}ms (${kbps.toInt()}KB/s)")
            importedCount += 1
            pendingCount = (pendingCount - 1).coerceAtLeast(0)
            // Runs on an IO thread, after the file is already marked as seen.
            onPhoto?.invoke(bytes, name)
        }
    }
}

/**
 * Requests a WiFi network without internet capability (the card's own access
 * point) and waits up to [timeoutSeconds] for it to become available.
 *
 * @return the network plus its callback on success, or null if no network came
 *         up in time. The caller unregisters the callback when it is done with
 *         the card.
 */
fun requestCardNetwork(
    context: Context,
    timeoutSeconds: Long = 8,
): Pair<Network, ConnectivityManager.NetworkCallback>? {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
    // Dropping the internet capability lets the request match an access point that has no
    // internet.
    val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
    // Blocks the calling thread for up to timeoutSeconds, so call it off the main thread.
    val latch = CountDownLatch(1)
    var found: Network? = null
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(net: Network) {
            found = net
            latch.countDown()
        }
    }
    // On success the callback stays registered, which keeps the network requested until the caller
    // unregisters it.
    cm.requestNetwork(request, callback)
    latch.await(timeoutSeconds, TimeUnit.SECONDS)
    val net = found
    if (net == null) {
        // On timeout the request is withdrawn here; errors from unregistering are ignored.
        try { cm.unregisterNetworkCallback(callback) } catch (_: Throwable) {}
        return null
    }
    return net to callback
}

/** Folder names from a listing whose lines look like `304,/DCIM/100MEDIA,2`. */
fun parseDcimFolders(raw: String): List<String> = raw.lineSequence().mapNotNull { line ->
    val t = line.split(",")
    // Lines with fewer than two fields are dropped. Names ending in MSC are left out.
    if (t.size < 2 || !t[0].startsWith("/DCIM")) null
    else t[1].trim().takeIf { it.isNotEmpty() && !it.endsWith("MSC") }
}.toList()

/**
 * JPEG names and sizes from a listing whose lines look like
 * `303,/DCIM/100MEDIA/DSCF0040.JPG,2620554`. A size that doesn't parse is 0.
 */
fun parseJpegListing(raw: String): List<Pair<String, Int>> = raw.lineSequence().mapNotNull { line ->
    val t = line.split(",")
    // Needs at least three fields: only the second (name) and the third (size) are used.
    if (t.size < 3) null
    else t[1].trim().takeIf {
        // The extension test ignores case, so `.JPG`, `.jpg` and `.jpeg` all match.
        it.lowercase().let { f -> f.endsWith(".jpg") || f.endsWith(".jpeg") }
    }?.let { it to (t[2].toIntOrNull() ?: 0) }
}.toList()
