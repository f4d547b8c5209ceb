// Stand-in for a FlashAir-style Wi-Fi SD card (there is no card here): its HTTP interface on 127.0.0.1
// (command.cgi op=100 listings, op=102 "changed", op=108 firmware, the files under /DCIM) and its Wi-Fi
// network, which answers the app's network requests (register [WifiCardNetwork] with
// @Config(shadows = ...): a connection on it is a plain JVM connection). Point the app at it with the
// `cardHost` setting.
package devices

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

class WifiCard : AutoCloseable {
    private val files = LinkedHashMap<String, ByteArray>()
    private var changed = false
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { answer(it) }
        start()
    }
    /** What the `cardHost` setting must say. */
    val host: String get() = "127.0.0.1:${server.address.port}"

    @Volatile
    private var joined = true

    /** Offers the card's network to the app's network requests from now on. */
    fun join(context: Context) {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        Thread {
            while (joined) {
                connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(100)) }
                Thread.sleep(100)
            }
        }.apply { isDaemon = true }.start()
    }

    /** A photo written to the card, in /DCIM/100CANON. */
    @Synchronized
    fun put(name: String, jpeg: ByteArray) {
        files[name] = jpeg
        changed = true
    }

    @Synchronized
    private fun answer(x: HttpExchange) {
        val query = x.requestURI.rawQuery.orEmpty()
        val path = x.requestURI.path
        val body: ByteArray? = when {
            path == "/command.cgi" && "op=108" in query -> "FA9CAW3AW3.00.01".toByteArray()
            path == "/command.cgi" && "op=102" in query -> (if (changed) "1" else "0").toByteArray().also { changed = false }
            path == "/command.cgi" && query.endsWith("DIR=/DCIM") -> "WLANSD_FILELIST\r\n/DCIM,100CANON,0,16,0,0\r\n".toByteArray()
            path == "/command.cgi" && query.endsWith("DIR=/DCIM/100CANON") -> files.entries
                .joinToString("") { (n, b) -> "/DCIM/100CANON,$n,${b.size},32,0,0\r\n" }.let { "WLANSD_FILELIST\r\n$it" }.toByteArray()
            path.startsWith("/DCIM/100CANON/") -> files[path.substringAfterLast('/')]
            else -> null
        }
        x.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { x.responseBody.write(it) }
        x.close()
    }

    override fun close() {
        joined = false
        server.stop(0)
    }
}

/** The card's Wi-Fi network: what the app opens on it goes straight to the stand-in. */
@Implements(Network::class)
class WifiCardNetwork {
    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()
}
