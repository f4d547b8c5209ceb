package com.soltelix.labscapture.redesign

import com.soltelix.labscapture.L10n
import com.soltelix.labscapture.Lang
import com.soltelix.labscapture.plural
import com.soltelix.labscapture.tr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Output text functions whose values are computed at runtime (time of day,
 * hour article, ago, offset), plus a runtime plural over the catalog's own
 * Text variants.
 */
object RedesignText {
    /** Runtime time of day, in the active language; EN uses a 12h US clock. */
    fun clockTime(epochSeconds: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val at = Instant.ofEpochSecond(epochSeconds).atZone(zone)
        // Only EN uses the 12-hour formatter; every other language builds the time from the hour
        // and minute through L10n.
        if (L10n.lang != Lang.EN) return L10n.clockTimeWithUhr(at.hour, at.minute)
        return clockFormat.format(at)
    }

    /** The article that goes before the hour, in the active language. */
    fun hourArticle(epochSeconds: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        L10n.timeArticle(Instant.ofEpochSecond(epochSeconds).atZone(zone).hour)

    /** "N seconds ago" under a minute, else "M min ago". */
    fun ago(deltaSeconds: Long): String {
        // A timestamp later than now gives a negative delta, which is clamped so the text never
        // shows a negative count.
        val s = maxOf(0L, deltaSeconds)
        // Minutes are floored, so 119 s reads "1 min ago".
        return if (s < 60) plural(
            s,
            tr("1 second ago", "hace 1 segundo", "il y a 1 seconde", "há 1 segundo", "vor 1 Sekunde"),
            tr(
                "$s seconds ago", "hace $s segundos", "il y a $s secondes",
                "há $s segundos", "vor $s Sekunden",
            ),
        )
        else tr(
            "${s / 60} min ago",
            "hace ${s / 60} min",
            "il y a ${s / 60} min",
            "há ${s / 60} min",
            "vor ${s / 60} Min.",
        )
    }

    /** Clock offset magnitude as a duration, the unit changing with size. */
    fun offset(seconds: Int): String {
        // The sign is dropped, so clocks ahead and behind read the same.
        val s = abs(seconds)
        return when {
            s < 60 -> tr(
                "$s seconds", "$s segundos", "$s secondes", "$s segundos", "$s Sekunden",
            )
            s < 3600 -> tr(
                "${s / 60} min", "${s / 60} min", "${s / 60} min", "${s / 60} min",
                "${s / 60} Min.",
            )
            // Each unit is floored, so 7_300 s reads "2 hours".
            s < 86_400 -> tr(
                "${s / 3600} hours", "${s / 3600} horas", "${s / 3600} heures",
                "${s / 3600} horas", "${s / 3600} Stunden",
            )
            else -> tr(
                "${s / 86_400} days", "${s / 86_400} días", "${s / 86_400} jours",
                "${s / 86_400} dias", "${s / 86_400} Tage",
            )
        }
    }

    /** The runtime values each runtime-keyed string needs, from [f]. */
    fun argsFor(key: String, f: ClaimFacts): Map<String, String> = buildMap {
        // These keys count cameras not online and failed ones together as a single number.
        val bad = f.notOnlineCount + f.failedCount
        // A key not listed here gets an empty map. A null fact leaves its slot out, so render
        // keeps that literal "{k}" in the text.
        when (key) {
            "dx.cable", "sw.what.cable", "src.line.cable", "su.found" ->
                f.cameraName?.let { put("model", it) }
            "src.line.wifi", "src.line.wifinot", "su.joined" ->
                f.wifiCardName?.let { put("card", it) }
            "x.untested", "su.readyu" -> f.cameraMake?.let { put("brand", it) }
            "pk.yesall", "en.p", "c.online" -> put("n", f.onlineCount.toString())
            "l.lastago" -> f.lastPhotoAt?.let {
                put("time", clockTime(it)); put("ago", ago(f.now - it))
            }
            "l.lastarr" -> f.lastPhotoAt?.let {
                put("time", clockTime(it)); put("art", hourArticle(it))
            }
            "x.failedn" -> put("n", f.failedCount.toString())
            "lv.maybe", "r.unsent", "ev.unsent", "lv.only" -> put("n", bad.toString())
            "c.since" -> f.disconnectedAt?.let {
                put("time", clockTime(it)); put("art", hourArticle(it))
            }
            "x.clock" -> f.clockOffsetSeconds?.let { put("offset", offset(it)) }
        }
    }

    /** Plain-text render of a catalog string, {k} slots filled. */
    fun render(key: String, args: Map<String, String> = emptyMap()): String {
        // An unknown key renders as an empty string rather than failing.
        val t = RedesignGenerated.strings[key] ?: return ""
        val form = when (t) {
            is RedesignGenerated.Text.Plain -> t.text
            is RedesignGenerated.Text.Plural ->
                if (args["n"] == "1") t.one else t.other
        }
        // Args with no matching slot are ignored. Slots with no arg stay in the text as "{k}".
        return args.entries.fold(form) { s, (k, v) -> s.replace("{$k}", v) }
    }

    fun render(b: Block): String = render(b.key, b.args)

    /**
     * A non-breaking space keeps the time and AM/PM together on one line.
     */
    private val clockFormat = DateTimeFormatter.ofPattern("h:mm\u00A0a", Locale.US)
}
