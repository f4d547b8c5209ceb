// Part of the stand-in LabServer: printing through print stations (the SpotStation laptops at an
// event). The app turns printing on for an event, lists the event's stations, picks the one for this
// phone (per device key) and sends print jobs; a station checks in to be listed. Stations, routes and
// jobs live in memory and in print-jobs.json.
package labserver

import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal fun LabServer.printRoutes() {
    class Station(val name: String, var lastSeen: Long)

    val stations = HashMap<String, LinkedHashMap<String, Station>>()
    val routes = HashMap<Pair<String, String?>, String>()
    val jobs = ArrayList<JSONObject>()
    val jobsFile = File(store.dir, "print-jobs.json")

    fun health(s: Station): String = (System.currentTimeMillis() - s.lastSeen).let {
        if (it < 60_000) "healthy" else if (it < 300_000) "stale" else "offline"
    }

    route("PUT", "api/v1/events/{id}/printing") { call ->
        val event = store.events[call.params["id"]] ?: return@route Reply.error(404, "event_not_found")
        store.putEvent(event.put("printing_enabled", call.json().getBoolean("printing_enabled")))
        Reply.json(event)
    }
    // The station's own call, made by SpotStation every few seconds.
    route("POST", "api/v1/events/{id}/print-stations") { call ->
        val eventId = call.params.getValue("id")
        if (store.events[eventId] == null) return@route Reply.error(404, "event_not_found")
        val name = call.json().optString("station").trim().ifEmpty { return@route Reply.error(400, "station_required") }
        stations.getOrPut(eventId) { LinkedHashMap() }.getOrPut(name) { Station(name, 0) }.lastSeen = System.currentTimeMillis()
        Reply.empty()
    }
    route("GET", "api/v1/events/{id}/print-stations") { call ->
        val eventId = call.params.getValue("id")
        val event = store.events[eventId] ?: return@route Reply.error(404, "event_not_found")
        val listed = stations[eventId].orEmpty().values
        val waiting = jobs.count { job -> job.getString("event_id") == eventId && listed.none { it.name == job.getString("station") && health(it) == "healthy" } }
        Reply.json(JSONObject()
            .put("stations", JSONArray(listed.map { JSONObject().put("station", it.name).put("last_seen", Instant.ofEpochMilli(it.lastSeen).toString()).put("health", health(it)) }))
            .put("route", routes[eventId to call.apiKey] ?: JSONObject.NULL)
            .put("default_station", event.optString("default_station").ifEmpty { null } ?: JSONObject.NULL)
            .put("waiting", waiting))
    }
    route("PUT", "api/v1/events/{id}/print-route") { call ->
        val eventId = call.params.getValue("id")
        if (store.events[eventId] == null) return@route Reply.error(404, "event_not_found")
        val body = call.json()
        val station = if (body.isNull("station")) null else body.getString("station")
        when {
            station == null -> routes.remove(eventId to call.apiKey)
            stations[eventId]?.containsKey(station) != true -> return@route Reply.error(404, "station_not_found")
            else -> routes[eventId to call.apiKey] = station
        }
        Reply.json(JSONObject().put("route", station ?: JSONObject.NULL))
    }
    route("POST", "api/v1/print-jobs") { call ->
        val body = call.json()
        val eventId = body.optString("event_id")
        val event = store.events[eventId] ?: return@route Reply.error(404, "event_not_found")
        val photo = store.photos[body.optString("photo_id")]?.takeIf { it.eventId == eventId }
            ?: return@route Reply.error(404, "photo_not_found")
        jobs.firstOrNull { it.getString("request_id") == body.optString("request_id") }
            ?.let { return@route Reply.json(JSONObject().put("job", JSONObject().put("id", it.getString("id")))) }
        if (!event.optBoolean("printing_enabled")) return@route Reply.error(409, "printing_disabled")
        val copies = body.optInt("copies", 0)
        if (copies !in 1..20) return@route Reply.error(400, "copies_out_of_range")
        val station = body.optString("station").ifEmpty { null } ?: routes[eventId to call.apiKey]
            ?: event.optString("default_station").ifEmpty { null } ?: stations[eventId]?.keys?.singleOrNull()
            ?: return@route Reply.error(409, "no_station")
        val job = JSONObject().put("id", UUID.randomUUID().toString()).put("event_id", eventId).put("photo_id", photo.id)
            .put("copies", copies).put("branded", body.optBoolean("branded")).put("request_id", body.optString("request_id"))
            .put("station", station).put("file", store.photoFile(photo).name)
        jobs += job
        jobsFile.writeText(JSONArray(jobs).toString(2))
        Reply.json(JSONObject().put("job", JSONObject().put("id", job.getString("id"))), 201)
    }
}
