/*
 * Runs a one-button diagnostic against a camera's WiFi card and shows a live log and a final
 * verdict. The button launches runCardBench in a coroutine. On the IO dispatcher it checks the
 * phone's IPv4 addresses and binds to the card's network. It then fetches firmware, the DCIM
 * listing, a folder listing, a thumbnail and the full photograph, in that order. Each step reports
 * through the say callback, which appends to the lines state the screen renders and scrolls. All
 * HTTP goes through getBytesOn on the bound Network, and the network callback is unregistered in a
 * finally block.
 */
package com.soltelix.labscapture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A field diagnostic: checks that the WiFi card can be read, without touching the
 * Labs server. One button, plain words.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
fun CardTestScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lines = remember { mutableStateOf(listOf<String>()) }
    val running = remember { mutableStateOf(false) }
    val verdict = remember { mutableStateOf<String?>(null) }
    val verdictGood = remember { mutableStateOf(false) }
    val listState = rememberScrollState()

    // Keyed on the line count, so the effect restarts after every appended line and scrolls to the
    // bottom; the list is cleared at the start of each run, and the empty check skips that case.
    LaunchedEffect(lines.value.size) {
        if (lines.value.isNotEmpty()) listState.animateScrollTo(listState.maxValue)
    }

    Surface(Modifier.fillMaxSize(), color = Canvas) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Row(
                Modifier.fillMaxWidth().background(Color(0xFF0B0B0C)).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("WiFi card test", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // An empty weighted Row takes up the leftover width and pushes the Close button to
                // the right edge.
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {}
                TextButton(onClick = onClose, modifier = Modifier.testTagId("cardtest.close")) {
                    Text("Close", color = Color.White, fontSize = 15.sp)
                }
            }
            Column(Modifier.verticalScroll(listState).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Join the card's WiFi first, with a static IP. Nothing here " +
                        "touches the Labs server, so it works with no signal at all.",
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Button(
                    onClick = {
                        if (running.value) return@Button
                        running.value = true
                        lines.value = emptyList()
                        verdict.value = null
                        scope.launch {
                            // The callback replaces the list with a new one instead of mutating
                            // it, so the size key changes. For example, ["a"] plus "b" gives a
                            // two-item list, and the scroll effect runs again with key 2.
                            val (msg, good) = runCardBench(ctx) { s -> lines.value = lines.value + s }
                            verdict.value = msg
                            verdictGood.value = good
                            // running is cleared only after the bench returns its verdict pair, so
                            // the button stays disabled for the whole run.
                            running.value = false
                        }
                    },
                    enabled = !running.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Teal),
                    modifier = Modifier.fillMaxWidth().testTagId("cardtest.run"),
                ) {
                    Text(if (running.value) "Testing\u2026" else "Test the card")
                }
                // The verdict stays hidden until a run finishes because it is reset to null when a
                // run starts; verdictGood picks the colour.
                verdict.value?.let {
                    Text(
                        it, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        color = if (verdictGood.value) TealDark else Stranded,
                        modifier = Modifier.testTagId("cardtest.verdict"),
                    )
                }
                lines.value.forEach {
                    Text(it, fontSize = 11.sp, color = Ink, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
                }
            }
        }
    }
}

/**
 * The whole field test as one plain-language result: can the camera be read over
 * WiFi at all, including the photograph.
 */
private suspend fun runCardBench(context: Context, say: (String) -> Unit): Pair<String, Boolean> =
    withContext(Dispatchers.IO) {
        val addrs = localIPv4()
        say("phone: ${addrs.ifEmpty { listOf("no IPv4 address") }.joinToString(", ")}")
        // The first matching branch wins. An exact match on the manual address is reported first.
        // Otherwise any address with the card's subnet prefix gives the warning, for example one
        // that differs only in the last octet.
        when {
            "192.168.1.12" in addrs -> say("  matches the documented manual address")
            addrs.any { it.startsWith("192.168.1.") } -> say("  on the card's subnet but NOT .12 (the KB asks for .12)")
            else -> say("  not on the card's subnet at all: join its WiFi first")
        }
        // A null result returns early with a failing verdict before any HTTP request; no callback
        // exists yet, so there is nothing to unregister.
        val bound = requestCardNetwork(context) ?: run {
            say("could not bind to the card's WiFi network")
            return@withContext "No WiFi network to bind to. Join the card's WiFi, then run this again." to false
        }
        // net is passed to every request so traffic goes over the card's WiFi even without
        // internet; netCb is kept only so finally can unregister it.
        val (net, netCb) = bound
        val host = WifiCardCamera.host(context)
        say("bound to the card's network (INTERNET capability removed from the request)")
        try {
            // The firmware request doubles as the reachability probe: a non-2xx reply or a failed
            // read gives null and ends the test.
            val firm = timedText(host, net, "/command.cgi?op=108", say, "firmware")
                ?: return@withContext ("Could not reach the card. Check the WiFi is joined." to false)
            say("firmware: ${firm.trim()}")

            val top = timedText(host, net, "/command.cgi?op=100&DIR=/DCIM", say, "DCIM listing")
            // Up to four raw lines of the listing are echoed so a parse failure can be diagnosed
            // from the log.
            top?.lineSequence()?.take(4)?.forEach { say("  | ${it.trim()}") }
            // The last parsed folder is used; if the listing is null or yields no folders, a fixed
            // folder name is tried and the fallback is logged.
            val dir = (top ?: "").let { parseDcimFolders(it).lastOrNull() } ?: "100CANON".also {
                say("no folder parsed, trying /DCIM/100CANON directly")
            }
            say("folder: /DCIM/$dir")

            val listing = timedText(host, net, "/command.cgi?op=100&DIR=/DCIM/$dir", say, "folder listing")
            // A missing listing is parsed as an empty string. Each entry pairs a file name with a
            // size that is later compared against the downloaded byte count.
            val entries = parseJpegListing(listing ?: "")
            say("${entries.size} JPEGs listed")
            // The last listed entry is taken as the newest, so this relies on the listing's order.
            val newest = entries.lastOrNull()
                ?: return@withContext (
                    "The card answered but listed no JPEGs. If the camera is asleep it " +
                        "cannot read its own flash." to false
                    )
            say("newest: ${newest.first} (${newest.second / 1024}KB)")

            // The thumbnail result is only logged and does not change the verdict.
            timedBytes(host, net, "/thumbnail.cgi?/DCIM/$dir/${newest.first}", say, "thumbnail").also {
                say(if (it != null && it.isNotEmpty()) "thumbnail OK" else "thumbnail FAILED")
            }

            say("requesting the full photograph\u2026")
            val t0 = System.nanoTime()
            // The full file gets a 60-second read timeout instead of the default 25 seconds.
            val full = getBytesOn(host, net, "/DCIM/$dir/${newest.first}", readTimeoutMs = 60_000)
            val sec = (System.nanoTime() - t0) / 1e9
            // Under 1000 bytes counts as a failed download rather than a short one.
            if (full != null && full.size >= 1000) {
                // Bytes per second divided by 1024 gives KB/s. For example, 3,145,728 bytes in 6 s
                // gives 512 KB/s; the sec > 0 check avoids dividing by zero.
                val rate = if (sec > 0) (full.size / sec / 1024) else 0.0
                say("FULL FILE: ${full.size / 1024}KB in ${"%.1f".format(sec)}s = ${rate.toInt()}KB/s")
                // Passing needs at least 90% of the listed size. For example, a listing of
                // 2,000,000 bytes needs 1,800,000 or more.
                val ok = full.size >= (newest.second * 0.9).toInt()
                say(if (ok) "  size matches the listing" else "  SHORT: listing said ${newest.second / 1024}KB")
                // The estimate divides 2048 KB by the rate, clamped to at least 1 KB/s. For
                // example, 512 KB/s gives 4 s.
                return@withContext if (ok)
                    "It works. ${rate.toInt()}KB/s, so a 2MB frame takes about ${(2_048 / kotlin.math.max(rate, 1.0)).toInt()}s." to true
                else
                    "Partial file only. Got ${full.size} of ${newest.second} bytes." to false
            }
            say("FULL FILE FAILED after ${"%.1f".format(sec)}s: ${full?.size ?: 0} bytes")
            "Listing and thumbnails work, the photograph does not." to false
        } finally {
            // This runs on every exit after binding, including the early returns inside try;
            // runCatching stops an unregister error from replacing the verdict.
            runCatching { context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(netCb) }
        }
    }

/** Fetches a path from the card over the given network; null on a non-2xx reply or a failed read. */
private fun getBytesOn(host: String, net: Network, path: String, readTimeoutMs: Int = 25_000): ByteArray? {
    // Opening the connection through the Network routes the socket over the card's WiFi rather
    // than the default network.
    val conn = net.openConnection(URL("http://$host$path")) as HttpURLConnection
    conn.connectTimeout = 6_000
    conn.readTimeout = readTimeoutMs
    return try {
        // A non-2xx status returns null without reading the body; timeouts and connection errors
        // are caught and also return null, and disconnect runs either way.
        if (conn.responseCode !in 200..299) null else conn.inputStream.use { it.readBytes() }
    } catch (_: Exception) {
        null
    } finally {
        conn.disconnect()
    }
}

private fun timedBytes(host: String, net: Network, path: String, say: (String) -> Unit, label: String): ByteArray? {
    val t0 = System.nanoTime()
    val bytes = getBytesOn(host, net, path)
    // Nanoseconds are integer-divided to whole milliseconds; the log line is written even when the
    // fetch failed, showing 0 bytes.
    val ms = (System.nanoTime() - t0) / 1_000_000
    say("$label: ${bytes?.size ?: 0} bytes in ${ms}ms")
    return bytes
}

/**
 * Decodes the bytes as UTF-8; a failed fetch stays null, so callers can stop or fall back.
 */
private fun timedText(host: String, net: Network, path: String, say: (String) -> Unit, label: String): String? =
    timedBytes(host, net, path, say, label)?.toString(Charsets.UTF_8)

/** IPv4 addresses of the phone's active, non-loopback interfaces; empty if they cannot be read. */
private fun localIPv4(): List<String> = runCatching {
    // Any exception while enumerating interfaces or addresses gives an empty list instead of
    // failing the test, and addresses without a host string are dropped.
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback }
        .flatMap { Collections.list(it.inetAddresses) }
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }
}.getOrDefault(emptyList())
