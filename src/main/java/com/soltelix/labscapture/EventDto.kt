/*
 * Models one event read from JSON and derives display values from it: a readable day range, an
 * active/upcoming/past bucket against the current clock, and month groupings for lists. fromJson
 * and toJson use the same snake_case keys. All date logic goes through parseDay, which treats any
 * unparseable day as missing rather than failing.
 */
package com.soltelix.labscapture

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class EventDto(
    val id: String,
    val name: String,
    val clientName: String,
    val firstDay: String,
    val lastDay: String,
    val isLive: Boolean,
    val foldersEnabled: Boolean = false,
    val folders: List<FolderDto> = emptyList(),
    val photoCount: Int? = null,
    val toSpotCount: Int? = null,
    val heldCount: Int? = null,
    val salesEnabled: Boolean? = null,
    /** Whether the event takes print jobs for its print stations. */
    val printingEnabled: Boolean = false,
    /** Photo groups are on for this event; a group closes after [groupIdleMinutes] without photos. */
    val groupMode: Boolean = false,
    val groupIdleMinutes: Int? = null,
) {
    /**
     * Formats days in their own offset. A first and last day of 2024-03-05T09:00:00Z give "Tue 5
     * Mar 2024", a later parseable last day appends " to " and its date, and an unparseable first
     * day is returned raw.
     */
    val dayLabel: String
        get() {
            val start = parseDay(firstDay) ?: return firstDay
            val fmt = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.US)
            val first = fmt.format(start)
            val end = parseDay(lastDay)
            // Equality is exact, so a last day on the same date but at a later time still yields a
            // range.
            if (end == null || end == start) return first
            return "$first to ${fmt.format(end)}"
        }

    /**
     * Live overrides the dates, and any unparseable day also gives ACTIVE. Otherwise a start after
     * now is UPCOMING, an end before now is PAST, and an event spanning now is ACTIVE. It is
     * recomputed from the clock on each read.
     */
    val timeBucket: TimeBucket
        get() {
            if (isLive) return TimeBucket.ACTIVE
            val start = parseDay(firstDay) ?: return TimeBucket.ACTIVE
            val end = parseDay(lastDay) ?: return TimeBucket.ACTIVE
            val now = OffsetDateTime.now()
            return when {
                start.isAfter(now) -> TimeBucket.UPCOMING
                end.isBefore(now) -> TimeBucket.PAST
                else -> TimeBucket.ACTIVE
            }
        }

    enum class TimeBucket {
        ACTIVE,
        UPCOMING,
        PAST,
    }

    fun toJson(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("name", name)
            put("client_name", clientName)
            put("first_day", firstDay)
            put("last_day", lastDay)
            put("is_live", isLive)
            put("folders_enabled", foldersEnabled)
            put("folders", JSONArray(folders.map { it.toJson() }))
            // A null value makes put remove the key, so absent counts are left out and fromJson
            // reads them back as null.
            put("photo_count", photoCount); put("to_spot_count", toSpotCount)
            put("held_count", heldCount); put("sales_enabled", salesEnabled)
            put("printing_enabled", printingEnabled)
            put("group_mode", groupMode); put("group_idle_minutes", groupIdleMinutes)
        }

    companion object {
        /**
         * Accepts only full offset date-times such as 2024-03-05T09:00:00Z; a bare date like
         * 2024-03-05 fails and yields null.
         */
        private fun parseDay(raw: String): OffsetDateTime? =
            try {
                OffsetDateTime.parse(raw)
            } catch (_: DateTimeParseException) {
                null
            }

        /** Groups by calendar month (UTC), newest month first; events within a month newest first. */
        fun groupedByMonth(events: List<EventDto>): List<EventMonthGroup> {
            if (events.isEmpty()) return emptyList()
            // Events with an unparseable first day are placed as if they began at the epoch, so
            // they land in a January 1970 group at the end.
            val epoch = OffsetDateTime.parse("1970-01-01T00:00:00Z")
            val monthLabel = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)
            data class YM(val y: Int, val m: Int)
            val buckets = linkedMapOf<YM, MutableList<EventDto>>()
            for (e in events) {
                val d = (parseDay(e.firstDay) ?: epoch).withOffsetSameInstant(java.time.ZoneOffset.UTC)
                val key = YM(d.year, d.monthValue)
                buckets.getOrPut(key) { mutableListOf() }.add(e)
            }
            return buckets.keys
                .sortedWith(compareByDescending<YM> { it.y }.thenByDescending { it.m })
                .map { ym ->
                    val monthStart = OffsetDateTime.of(ym.y, ym.m, 1, 0, 0, 0, 0, ZoneOffset.UTC)
                    // The month is not zero-padded, so March 2024 gives id "2024-3" and label
                    // "MARCH 2024".
                    val id = "${ym.y}-${ym.m}"
                    val label = monthLabel.format(monthStart).uppercase(Locale.US)
                    val sorted = buckets[ym]!!.sortedWith(
                        compareByDescending<EventDto> { (parseDay(it.firstDay) ?: epoch).toInstant() },
                    )
                    EventMonthGroup(id, label, sorted)
                }
        }

        /**
         * Only id is required: a missing id throws, while other absent fields take defaults. A
         * count not stored as an Int, such as a string or a decimal, becomes null.
         */
        fun fromJson(o: JSONObject): EventDto {
            val folders = o.optJSONArray("folders")?.let { arr ->
                (0 until arr.length()).map { FolderDto.fromJson(arr.getJSONObject(it)) }
            } ?: emptyList()
            return EventDto(
                id = o.getString("id"),
                name = o.optString("name"),
                clientName = o.optString("client_name"),
                firstDay = o.optString("first_day"),
                lastDay = o.optString("last_day"),
                isLive = o.optBoolean("is_live"),
                foldersEnabled = o.optBoolean("folders_enabled", false),
                folders = folders,
                photoCount = o.opt("photo_count") as? Int,
                toSpotCount = o.opt("to_spot_count") as? Int,
                heldCount = o.opt("held_count") as? Int,
                salesEnabled = o.opt("sales_enabled") as? Boolean,
                printingEnabled = o.optBoolean("printing_enabled", false),
                groupMode = o.optBoolean("group_mode", false),
                groupIdleMinutes = o.opt("group_idle_minutes") as? Int,
            )
        }
    }
}
