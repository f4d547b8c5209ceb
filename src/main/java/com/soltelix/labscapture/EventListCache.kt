package com.soltelix.labscapture

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Codec for the cached event list, one snapshot per (account, workspace) slot,
 * plus the note shown when that snapshot is served instead of a live list.
 *
 * Malformed or missing entries decode to null and never throw.
 */
object EventListCache {

    /** A cached snapshot plus its fetch instant (epoch millis). */
    data class Cached(val events: List<EventDto>, val fetchedAtMillis: Long)

    /** The per-(account, workspace) slot key. */
    fun key(account: String, workspaceId: String?): String = "eventList|${account.trim()}|${workspaceId.orEmpty()}"

    /** Serialize a snapshot together with its fetch instant. */
    fun encode(events: List<EventDto>, fetchedAtMillis: Long): String = JSONObject()
        .put("fetchedAt", fetchedAtMillis)
        .put("events", JSONArray(events.map { it.toJson() }))
        .toString()

    /** Parse a snapshot, or `null` for absent / malformed data. */
    fun decode(text: String?): Cached? {
        // Null or blank text is rejected before parsing, so no JSON error is raised for an empty
        // slot.
        if (text.isNullOrBlank()) return null
        // Any exception inside, including one from EventDto.fromJson, makes the whole snapshot
        // null rather than a partial list.
        return runCatching {
            val obj = JSONObject(text)
            val arr = obj.getJSONArray("events")
            val events = (0 until arr.length()).map { EventDto.fromJson(arr.getJSONObject(it)) }
            // getLong throws when fetchedAt is missing, so a snapshot without its instant is
            // rejected.
            Cached(events = events, fetchedAtMillis = obj.getLong("fetchedAt"))
        }.getOrNull()
    }

    /**
     * The note shown when the cached snapshot is served. A snapshot fetched
     * today reads as a clock time; an older one as day + time, both via [L10n].
     */
    fun staleNote(fetchedAtMillis: Long, nowMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // Both instants use the same zone, so "today" means the same calendar date there, not
        // within 24 hours: fetched 23:50, shown at 00:10, reads as day + time.
        val fetchedAt = Instant.ofEpochMilli(fetchedAtMillis).atZone(zone)
        val now = Instant.ofEpochMilli(nowMillis).atZone(zone)
        val whenText = if (fetchedAt.toLocalDate() == now.toLocalDate()) {
            L10n.clockTimeWithUhr(fetchedAt.hour, fetchedAt.minute)
        } else {
            L10n.dayAndTime(fetchedAt)
        }
        return tr(
            "No connection. Showing the list from $whenText. It may be out of date.",
            "Sin conexión. Se muestra la lista de $whenText. Puede estar desactualizada.",
            "Aucune connexion. Affichage de la liste de $whenText. Elle est peut-être périmée.",
            "Sem conexão. Mostrando a lista de $whenText. Ela pode estar desatualizada.",
            "Keine Verbindung. Angezeigt wird die Liste von $whenText. Sie ist möglicherweise veraltet.",
        )
    }
}
