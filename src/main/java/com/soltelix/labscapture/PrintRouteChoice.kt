package com.soltelix.labscapture

import org.json.JSONObject

/**
 * A print-route selection: a choice stays pending until the server echoes it
 * back, and only then becomes confirmed. A failed send keeps the pending value.
 *
 * [state] is PENDING while a choice awaits the echo, SYNCED otherwise.
 * [shown] is the pending choice while there is one, otherwise the confirmed one.
 */
data class PrintRouteChoice(
    /** What the server last confirmed; null until first contact. */
    val confirmed: String? = null,
    /** A choice sent but not yet echoed by the server. */
    val hasPending: Boolean = false,
    /** The choice itself (only meaningful while [hasPending]). */
    val pendingStation: String? = null,
) {
    enum class State { SYNCED, PENDING }

    /**
     * A pending null station still counts as PENDING. Choosing no station awaits its echo like any
     * other choice.
     */
    val state: State get() = if (hasPending) State.PENDING else State.SYNCED

    /** The station to show: the pending one while there is one, otherwise the confirmed one. */
    val shown: String? get() = if (hasPending) pendingStation else confirmed

    /** The tap. With nothing pending, selecting the confirmed station again is a no-op. */
    fun choose(station: String?): PrintRouteChoice =
        if (!hasPending && station == confirmed) this
        else copy(hasPending = true, pendingStation = station)

    /** The echo: the server kept [kept], which becomes confirmed. The pending
     *  choice clears only when it is the one that was [asked]. */
    fun confirmed(asked: String?, kept: String?): PrintRouteChoice =
        if (hasPending && pendingStation == asked) PrintRouteChoice(confirmed = kept)
        else copy(confirmed = kept)

    /** A failure changes nothing about the pending choice: it stays put, shown. */
    fun failed(): PrintRouteChoice = this

    /** A route from the server: adopted as confirmed unless a choice is pending. */
    fun adoptServer(route: String?): PrintRouteChoice =
        if (hasPending) this else copy(confirmed = route)

    /**
     * Keys must match fromJson. Nulls are written as JSON null so that isNull reads them back as
     * null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("confirmed", confirmed ?: JSONObject.NULL)
        .put("hasPending", hasPending)
        .put("pending", pendingStation ?: JSONObject.NULL)

    companion object {
        /** Null or unreadable text gives an empty choice. */
        fun fromJson(text: String?): PrintRouteChoice {
            if (text == null) return PrintRouteChoice()
            return try {
                val o = JSONObject(text)
                // A missing key reads as null too, since isNull is true for it, and hasPending
                // falls back to false.
                PrintRouteChoice(
                    confirmed = if (o.isNull("confirmed")) null else o.getString("confirmed"),
                    hasPending = o.optBoolean("hasPending", false),
                    pendingStation = if (o.isNull("pending")) null else o.getString("pending"),
                )
            } catch (_: Throwable) {
                // Any parse failure drops a pending choice as well, leaving a synced, empty
                // choice.
                PrintRouteChoice()
            }
        }
    }
}
