// Part of the stand-in LabServer: the Help manual, the latest app build and problem reports.
// The Help book lives in help-book/ in the store's folder: version.txt, each page path P as the file
// P.html (/help-app → help-app.html, /help-app/es/start → help-app/es/start.html) and the images
// under help/; a language's manifest lists its pages (a two-letter folder under help-app is a
// language) and every image, with their sizes and sha256. The latest build is app-latest.json
// ({version, build, url}); problem reports are kept in problem-reports.json by client_report_id.
package labserver

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

fun LabServer.supportRoutes() {
    val book = File(store.dir, "help-book")
    fun sha256(f: File) = sha256Hex(f.readBytes())
    fun pathOf(f: File) = "/" + f.relativeTo(book).invariantSeparatorsPath.removeSuffix(".html")
    fun manifest(lang: String): Reply {
        val version = File(book, "version.txt").takeIf { it.isFile }?.readText()?.trim() ?: return Reply.error(404, "not_found")
        val language = Regex("/help-app/([a-z]{2})(/.*)?")
        val pages = File(book, "help-app").walk().plus(File(book, "help-app.html")).filter { it.isFile && it.name.endsWith(".html") }
            .filter { (language.matchEntire(pathOf(it))?.groupValues?.get(1) ?: "en") == lang }.toList()
        val images = File(book, "help").walk().filter { it.isFile }.toList()
        val files = pages + images
        return Reply.json(JSONObject().put("version", version)
            .put("pages", JSONArray(pages.map { pathOf(it) }))
            .put("images", JSONArray(images.map { JSONObject().put("path", pathOf(it)).put("bytes", it.length()) }))
            .put("totalBytes", files.sumOf { it.length() })
            .put("hashes", JSONObject(files.associate { pathOf(it) to sha256(it) })))
    }
    route("GET", "api/help-app/manifest", keyed = false) { manifest("en") }
    route("GET", "api/help-app/manifest/{lang}", keyed = false) { call -> manifest(call.params.getValue("lang")) }
    val pagePatterns = listOf("help-app", "help-app/{a}", "help-app/{a}/{b}", "help-app/{a}/{b}/{c}")
    for (pattern in pagePatterns + listOf("help/{a}", "help/{a}/{b}")) {
        route("GET", pattern, keyed = false) { call ->
            val path = listOf(pattern.substringBefore('/')) + listOf("a", "b", "c").mapNotNull { call.params[it] }
            if (path.any { it.startsWith(".") }) return@route Reply.error(404, "not_found")
            val page = pattern in pagePatterns
            val file = File(book, path.joinToString("/") + if (page) ".html" else "")
            if (!file.isFile) return@route Reply.error(404, "not_found")
            val type = if (page) "text/html; charset=utf-8" else "image/" + file.extension.lowercase().replace("jpg", "jpeg")
            Reply(200, file.readBytes(), mapOf("content-type" to type))
        }
    }

    route("GET", "api/v1/app/latest") { call ->
        val latest = File(store.dir, "app-latest.json").takeIf { it.isFile && call.query["platform"] == "android" }
        Reply.json(JSONObject().apply { latest?.let { put("latest", JSONObject(it.readText())) } })
    }

    val reports = File(store.dir, "problem-reports.json")
    route("POST", "api/v1/problem-reports") { call ->
        val body = call.json()
        val id = body.optString("client_report_id")
        if (id.isBlank() || body.optString("message").isBlank()) return@route Reply.error(400, "invalid_report")
        val kept = if (reports.exists()) JSONObject(reports.readText()) else JSONObject()
        reports.writeText(kept.put(id, body.put("device_key", call.apiKey)).toString(2))
        Reply.json(JSONObject().put("id", id), 201)
    }
}
