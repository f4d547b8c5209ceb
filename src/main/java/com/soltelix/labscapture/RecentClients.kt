package com.soltelix.labscapture

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.Locale

/** Recent client names, newest event first. */
object RecentClients {

    /**
     * The distinct client names of [events], most recent event first. Case and
     * surrounding spaces are ignored for de-duplication, so "acme" and "ACME"
     * count once. [last] is included even when [events] does not carry it.
     */
    fun names(events: List<EventDto>, last: EventDto?, limit: Int = 4): List<String> {
        if (limit <= 0) return emptyList()
        // Appending last only when its id is absent keeps the same event from being sorted in
        // twice.
        val source = if (last == null || events.any { it.id == last.id }) {
            events
        } else {
            events + last
        }
        // Stamps that fail to parse sort last; the sort is stable, so equal stamps keep their list
        // order.
        val newestFirst = source.sortedByDescending { dayInstant(it.firstDay) ?: Long.MIN_VALUE }
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        for (event in newestFirst) {
            val name = event.clientName.trim()
            if (name.isEmpty()) continue
            // The spelling kept is the trimmed one from the newest event.
            if (!seen.add(name.lowercase(Locale.ROOT))) continue
            out.add(name)
            if (out.size == limit) break
        }
        return out
    }

    /** Parses an event-day stamp to epoch millis for ordering; null when it does not parse. */
    private fun dayInstant(raw: String): Long? = try {
        OffsetDateTime.parse(raw).toInstant().toEpochMilli()
    } catch (_: DateTimeParseException) {
        null
    }
}
