// Stand-in for the lab's server, which does not exist here: a small working replacement on the JDK's
// HttpServer, on 127.0.0.1 at a port chosen at start. Its data lives in a LabStore (memory plus a
// folder) and every answer comes from what was stored. Routes are a table: each area adds its own
// with route(...) in its own file (CaptureRoutes.kt: events, sessions, photos, media). Calls need a
// device key the server was started with; any other key gets 401 {"error":"invalid_api_key"}.
package labserver

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class LabServer(val store: LabStore, deviceKeys: Collection<String>, port: Int = 0) {
    /** The device keys this server knows. */
    val deviceKeys: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(deviceKeys) }

    private class Route(val method: String, val segments: List<String>, val keyed: Boolean, val handler: (Call) -> Reply)

    private val routes = CopyOnWriteArrayList<Route>()
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> answer(exchange) }
        executor = pool
    }

    /** The address the app is pointed at, e.g. http://127.0.0.1:40123. */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        captureRoutes()
        printRoutes()
        accountRoutes()
        galleryRoutes()
        supportRoutes()
        groupRoutes()
    }

    fun start(): LabServer = apply { http.start() }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /**
     * Answer [method] calls to [pattern], e.g. "api/v1/events/{id}/photos" ({name} takes one path
     * segment into [Call.params]). [keyed] calls need a known x-api-key.
     */
    fun route(method: String, pattern: String, keyed: Boolean = true, handler: (Call) -> Reply) {
        routes += Route(method, pattern.trim('/').split('/'), keyed, handler)
    }

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: JSONException) {
            Reply.error(400, "invalid_json")
        } catch (e: Exception) {
            Reply.error(500, e.toString())
        }
        exchange.use {
            reply.headers.forEach { (k, v) -> it.responseHeaders.set(k, v) }
            val length = if (reply.body.isEmpty()) -1L else reply.body.size.toLong()
            it.sendResponseHeaders(reply.code, length)
            if (length > 0) it.responseBody.write(reply.body)
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        // Read the request before any answer: a client still sending its body would miss a 401 or 404.
        val body = exchange.requestBody.readBytes()
        val segments = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        val onPath = routes.mapNotNull { route -> match(route.segments, segments)?.let { route to it } }
        if (onPath.isEmpty()) return Reply.error(404, "not_found")
        val (route, params) = onPath.firstOrNull { it.first.method == exchange.requestMethod }
            ?: return Reply.error(405, "method_not_allowed")
        val key = exchange.requestHeaders.getFirst("x-api-key")
        if (route.keyed && (key == null || key !in deviceKeys)) return Reply.error(401, "invalid_api_key")
        val call = Call(params, query(exchange.requestURI.rawQuery), exchange.requestHeaders, body, key)
        return synchronized(store) { route.handler(call) }
    }

    private fun match(pattern: List<String>, path: List<String>): Map<String, String>? {
        if (pattern.size != path.size) return null
        val params = HashMap<String, String>()
        for ((p, s) in pattern.zip(path)) {
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = s
            else if (p != s) return null
        }
        return params
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { pair ->
            val (k, v) = (pair.split('=', limit = 2) + "").take(2).map { URLDecoder.decode(it, Charsets.UTF_8) }
            k to v
        }
}

/** One request: path [params], [query], [headers], the raw [body] and the device key sent. */
class Call(
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Headers,
    val body: ByteArray,
    val apiKey: String?,
) {
    fun json(): JSONObject = JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" })
}

/** One answer. */
class Reply(val code: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(obj: JSONObject, code: Int = 200) =
            Reply(code, obj.toString().toByteArray(), mapOf("content-type" to "application/json"))

        /** An error as the app reads it: {"error": word, ...more}. */
        fun error(code: Int, word: String, more: JSONObject = JSONObject()) = json(more.put("error", word), code)

        fun empty() = Reply(204)
    }
}
