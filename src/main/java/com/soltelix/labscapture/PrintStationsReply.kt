/*
 * Converts a print stations reply between JSON text and this data class. fromJson reads the body
 * into the station list, route, default station and waiting count, and toJson writes the same
 * fields back under the same keys. Entries that are not objects or have no name are dropped when
 * reading, so the list toJson writes can be shorter than the one that came in.
 */
package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONObject

/**
 * A print stations reply, reduced to what the app keeps.
 */
data class PrintStationsReply(
    val stations: List<PrintStation>,
    val route: String?,
    val defaultStation: String?,
    val waiting: Int,
) {
    /**
     * Absent route, default station or last seen are written as JSON null rather than left out, so
     * fromJson reads them back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put(
            "stations",
            JSONArray(
                stations.map { station ->
                    JSONObject()
                        .put("station", station.name)
                        .put("last_seen", station.lastSeen ?: JSONObject.NULL)
                        .put("health", station.health)
                },
            ),
        )
        .put("route", route ?: JSONObject.NULL)
        .put("default_station", defaultStation ?: JSONObject.NULL)
        .put("waiting", waiting)

    companion object {
        /**
         * Reads a reply, or returns null when the body is not one.
         */
        fun fromJson(body: String): PrintStationsReply? = runCatching {
            // Any exception thrown inside is caught by runCatching, and the whole reply becomes
            // null.
            val root = JSONObject(body)
            val arr = root.optJSONArray("stations")
            // A missing or non-array stations field gives an empty list instead of a failure.
            val stations = if (arr == null) {
                emptyList()
            } else {
                (0 until arr.length()).mapNotNull { i ->
                    val item = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Checking isNull first keeps a JSON null name from being read as text; a null
                    // or blank name then skips the entry.
                    val name = if (item.has("station") && !item.isNull("station")) item.getString("station") else null
                    // Stations without a name are skipped.
                    if (name.isNullOrBlank()) return@mapNotNull null
                    // A station without a health field is kept with health "offline".
                    PrintStation(
                        name = name,
                        lastSeen = if (item.has("last_seen") && !item.isNull("last_seen")) item.getString("last_seen") else null,
                        health = item.optString("health", "offline"),
                    )
                }
            }
            // Waiting falls back to 0 when missing, and a negative count is raised to 0, so -3
            // becomes 0.
            PrintStationsReply(
                stations = stations,
                route = if (root.has("route") && !root.isNull("route")) root.getString("route") else null,
                defaultStation = if (root.has("default_station") && !root.isNull("default_station")) {
                    root.getString("default_station")
                } else {
                    null
                },
                waiting = root.optInt("waiting", 0).coerceAtLeast(0),
            )
        }.getOrNull()
    }
}
