// Stand-in for a DNP WCM print box on the phone's Wi-Fi with a printer on its USB (there is no box
// here): its HTTP API under /api/wcm/v1.0 (Devices, Devices/Settings, Print, Print/{id}/Status,
// Print/Status). The app takes a bare address and no port (HostPolicy admits 127/8), so the box
// answers on port 80 of a loopback address, [host]. A print is checked like the real box checks it
// (a JPEG of the size's pixels), kept in [dir], and printed: the printer reports 17 for a few
// seconds, then 1 with its roll counted down by the sheets the copies take.
package devices

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class WcmBox(private val dir: File, val host: String = "127.0.0.2", var sheets: Int = 40) : AutoCloseable {
    private class Size(val id: String, val width: Int, val height: Int, val perSheet: Int)

    private val sizes = listOf(Size("s4x6", 1240, 1844, 1), Size("s2x6_2", 1240, 1844, 2))
    private val jobs = LinkedHashMap<String, Int>()
    private val printing = ArrayDeque<Pair<Long, Int>>()
    private val server = HttpServer.create(InetSocketAddress(host, 80), 0).apply {
        createContext("/api/wcm/v1.0/") { answer(it) }
        start()
    }

    /** False once the printer is unplugged from the box: the box then lists no device. */
    @Volatile
    var printerAttached = true

    /** The prints the box took, in order. */
    val received = ArrayList<File>()

    @Synchronized
    private fun answer(x: HttpExchange) {
        // Sheets come out once their printing time is over.
        while (printing.firstOrNull()?.let { it.first <= System.currentTimeMillis() } == true) sheets -= printing.removeFirst().second
        val path = x.requestURI.path.removePrefix("/api/wcm/v1.0")
        val (code, body) = when {
            x.requestMethod == "GET" && path == "/Devices" -> 200 to JSONArray().apply { if (printerAttached) put(JSONObject()
                .put("name", "DS620").put("printerType", 1).put("status", if (printing.isEmpty()) 1 else 17)
                .put("media", "6x4").put("mediaRemaining", sheets).put("lifeCounter", 1000).put("firmwareVersion", "1.20")
                .put("serialNumber", "WCM0001")) }.toString()
            x.requestMethod == "GET" && path == "/Devices/Settings" -> 200 to JSONArray().put(JSONObject().put("printSizeList",
                JSONArray(sizes.map { JSONObject().put("id", it.id).put("imageWidth", it.width).put("imageHeight", it.height)
                    .put("resolution", 300).put("enabled", true) }))).toString()
            x.requestMethod == "POST" && path == "/Print" -> print(x.requestHeaders.getFirst("Content-Type"), x.requestBody.readBytes())
            x.requestMethod == "GET" && path.endsWith("/Status") && path != "/Print/Status" ->
                jobs[path.removePrefix("/Print/").removeSuffix("/Status")]?.let { 200 to JSONObject().put("status", it).toString() } ?: (404 to "")
            x.requestMethod == "DELETE" && path == "/Print/Status" -> 204.also { jobs.clear() } to ""
            else -> 404 to ""
        }
        val bytes = body.toByteArray()
        x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.write(bytes)
        x.close()
    }

    private fun print(contentType: String?, body: ByteArray): Pair<Int, String> {
        val parts = labserver.multipart(contentType, body)?.mapValues { it.value.second }.orEmpty()
        fun refuse(field: String, why: String) = 400 to JSONObject().put("errors", JSONObject().put(field, JSONArray().put(why))).toString()
        val size = sizes.firstOrNull { it.id == parts["PrintSize"]?.toString(Charsets.UTF_8) } ?: return refuse("PrintSize", "Unknown print size.")
        val copies = parts["Copies"]?.toString(Charsets.UTF_8)?.toIntOrNull()?.takeIf { it >= 1 } ?: return refuse("Copies", "Copies must be 1 or more.")
        val jpeg = parts["ImageFile"] ?: return refuse("ImageFile", "No image.")
        val image = runCatching { ImageIO.read(ByteArrayInputStream(jpeg)) }.getOrNull()
        if (image == null || image.width != size.width || image.height != size.height) {
            return refuse("ImageFile", "The image must be a ${size.width} x ${size.height} JPEG.")
        }
        val id = UUID.randomUUID().toString()
        received += File(dir, "$id.jpg").apply { writeBytes(jpeg) }
        jobs[id] = 2
        val start = printing.lastOrNull()?.first ?: System.currentTimeMillis()
        printing.addLast(start + PRINT_MILLIS to (copies + size.perSheet - 1) / size.perSheet)
        return 200 to JSONObject().put("id", id).toString()
    }

    override fun close() = server.stop(0)

    companion object {
        const val PRINT_MILLIS = 3_000L
    }
}
