package com.soltelix.labscapture

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Pure view-model logic for the Tomorrow events screen: searches, groups, sorts and builds the
 * status bullets for [EventDto] rows. Kept free of Android types so it is unit-testable on the JVM.
 */
object TomorrowEventsLogic {

    /** Number of finished events shown while the finished list is collapsed. */
    const val FINISHED_SHOWN = 2

    /** Structured stats for event status copy. */
    data class Stats(
        val photos: Int? = null,
        val toSpot: Int? = null,
        val held: Int? = null,
        val notSent: Int? = null,
        val waiting: Int? = null,
        val sales: Boolean = false
    )

    /** Attention tone of an event row. RED outranks AMBER. */
    enum class Attention { NONE, AMBER, RED }

    /** Case-insensitive, trimmed substring match over name + client. */
    fun matches(ev: EventDto, query: String): Boolean {
        // Lowercasing with a fixed locale keeps matching the same on every device locale. A blank
        // query matches every event.
        val q = query.trim().lowercase(Locale.US)
        if (q.isEmpty()) return true
        // Name and client are joined with a space, so one query can span the end of the name and
        // the start of the client.
        return "${ev.name} ${ev.clientName}".lowercase(Locale.US).contains(q)
    }

    /** Best-effort parse of an ISO offset date-time. Unparseable → null. */
    private fun parse(raw: String): OffsetDateTime? = runCatching { OffsetDateTime.parse(raw) }
        .getOrNull()

    private val ES_MONTHS_SHORT = listOf(
        "ene",
        "feb",
        "mar",
        "abr",
        "may",
        "jun",
        "jul",
        "ago",
        "sept",
        "oct",
        "nov",
        "dic"
    )

    /**
     * Shape of the home screen. hero is the continue event (refreshed from [events] when present)
     * as long as it matches the current search query; live/soon/done exclude it; soon ascends by
     * first day (soonest first); done descends by last day (most recently ended first) and shows
     * only FINISHED_SHOWN unless opened or searching.
     */
    data class Home(
        val hero: EventDto?,
        val live: List<EventDto>,
        val soon: List<EventDto>,
        val done: List<EventDto>,
        val doneTotal: Int
    ) {
        /** The show-all control must appear iff finished events exist beyond the shown slice. */
        val showAllOffered: Boolean get() = doneTotal > done.size
        val empty: Boolean get() = hero == null && live.isEmpty() && soon.isEmpty() && done.isEmpty()
    }

    fun home(
        events: List<EventDto>,
        continueEvent: EventDto?,
        query: String,
        showAllFinished: Boolean
    ): Home {
        // The hero is the fresh copy from events with the same id, or continueEvent itself when
        // events has none. It is then dropped if it fails the query.
        val hero = continueEvent
            ?.let { ce -> events.firstOrNull { it.id == ce.id } ?: ce }
            ?.takeIf { matches(it, query) }
        // Filtering by id keeps the hero out of the live, soon and done lists.
        val rest = events.filter { it.id != continueEvent?.id && matches(it, query) }
        val live = rest.filter { it.timeBucket == EventDto.TimeBucket.ACTIVE }
        // Kotlin sorts null keys first, so upcoming events with an unparseable first day come
        // first.
        val soon = rest.filter { it.timeBucket == EventDto.TimeBucket.UPCOMING }.sortedBy { parse(it.firstDay) }
        // Descending order puts null keys last, so finished events with an unparseable last day
        // come last.
        val finished = rest.filter { it.timeBucket == EventDto.TimeBucket.PAST }.sortedByDescending { parse(it.lastDay) }
        // doneTotal is always the full finished count, even when only FINISHED_SHOWN are kept, so
        // showAllOffered can compare against it. A non-blank query lists every finished match.
        return Home(hero, live, soon, if (showAllFinished || query.isNotBlank()) finished else finished.take(FINISHED_SHOWN), finished.size)
    }

    /**
     * Relative day label of an event: Today for live events; Tomorrow, short weekday or weekday + day
     * for upcoming ones; Yesterday, Last week or day + month for finished ones. Event dates are taken
     * in UTC and compared against the injected [today]. Unparseable first day → "".
     */
    fun when_(ev: EventDto, today: LocalDate = LocalDate.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        // This returns "" before the bucket is checked, so even an ACTIVE event with an
        // unparseable first day gets no label.
        val start = parse(ev.firstDay)?.atZoneSameInstant(ZoneOffset.UTC)?.toLocalDate() ?: return ""
        return when (ev.timeBucket) {
            EventDto.TimeBucket.ACTIVE -> tr("Today", "Hoy", "Aujourd’hui", "Hoje", "Heute")
            EventDto.TimeBucket.UPCOMING -> {
                val d = ChronoUnit.DAYS.between(today, start)
                when {
                    // Any gap of one day or less gives "Tomorrow", including 0 or negative gaps.
                    d <= 1 -> tr("Tomorrow", "Mañana", "Demain", "Amanhã", "Morgen")
                    // Gaps of 2 to 6 days give the weekday alone. Gaps of 7 or more add the day of
                    // month, e.g. "Mon 14".
                    d < 7 -> tr(
                        DateTimeFormatter.ofPattern("EEE", Locale.US).format(start),
                        esWeekday(start.dayOfWeek),
                        L10n.weekdayShort(Lang.FR, start.dayOfWeek),
                        L10n.weekdayShort(Lang.PT, start.dayOfWeek),
                        L10n.weekdayShort(Lang.DE, start.dayOfWeek)
                    )
                    else -> tr(
                        DateTimeFormatter.ofPattern("EEE d", Locale.US).format(start),
                        "${esWeekday(start.dayOfWeek)} ${start.dayOfMonth}",
                        "${L10n.weekdayShort(Lang.FR, start.dayOfWeek)} ${start.dayOfMonth}",
                        "${L10n.weekdayShort(Lang.PT, start.dayOfWeek)} ${start.dayOfMonth}",
                        "${L10n.weekdayShort(Lang.DE, start.dayOfWeek)} ${start.dayOfMonth}."
                    )
                }
            }
            EventDto.TimeBucket.PAST -> {
                // A missing or unparseable last day falls back to the first day.
                val end = parse(ev.lastDay)?.atZoneSameInstant(ZoneOffset.UTC)?.toLocalDate() ?: start
                val d = ChronoUnit.DAYS.between(end, today)
                when {
                    // Gaps of 2 to 6 days, and of 14 or more, fall through to the day + month
                    // label.
                    d <= 1 -> tr("Yesterday", "Ayer", "Hier", "Ontem", "Gestern")
                    d in 7..13 -> tr("Last week", "La semana pasada", "La semaine dernière", "Semana passada", "Letzte Woche")
                    else -> tr(
                        DateTimeFormatter.ofPattern("MMM d", Locale.US).format(end),
                        "${end.dayOfMonth} ${ES_MONTHS_SHORT[end.monthValue - 1]}",
                        "${end.dayOfMonth} ${L10n.monthShort(Lang.FR, end.monthValue)}",
                        "${end.dayOfMonth} ${L10n.monthShort(Lang.PT, end.monthValue)}",
                        "${end.dayOfMonth}. ${L10n.monthShort(Lang.DE, end.monthValue)}"
                    )
                }
            }
        }
    }

    /** Lowercase ES weekday abbreviation (vie, sáb, …). */
    private fun esWeekday(d: DayOfWeek) = listOf("lun", "mar", "mié", "jue", "vie", "sáb", "dom")[d.value - 1]

    /**
     * Structured photo counts. Total comes from EventDto.photoCount; to-spot, held, not-sent and
     * waiting counts are kept only when positive.
     */
    fun stats(ev: EventDto, waiting: Int = 0, notSent: Int = 0): Stats = Stats(
        photos = ev.photoCount,
        toSpot = ev.toSpotCount?.takeIf { it > 0 },
        held = ev.heldCount?.takeIf { it > 0 },
        notSent = notSent.takeIf { it > 0 },
        waiting = waiting.takeIf { it > 0 },
        sales = ev.salesEnabled == true
    )

    /** The locale-aware status bullets for an event; "waiting" is shown only when nothing is "not sent". */
    fun bits(s: Stats): List<String> = buildList {
        // photoCount is not filtered for zero, so "0 photos" can appear.
        s.photos?.let { add(plural(it, tr("1 photo", "1 foto", "1 photo", "1 foto", "1 Foto"), tr("$it photos", "$it fotos", "$it photos", "$it fotos", "$it Fotos"))) }
        s.toSpot?.let { add(toSpotBit(it)) }
        s.held?.let { add(plural(it, tr("$it held", "$it retenida", "$it retenue", "$it retida", "$it zurückgehalten"), tr("$it held", "$it retenidas", "$it retenues", "$it retidas", "$it zurückgehalten"))) }
        // "Not sent" replaces "waiting" when both are set.
        if (s.notSent != null) {
            add(notSentBit(s.notSent))
        } else {
            s.waiting?.let { add(tr("$it waiting", "$it en espera", "$it en attente", "$it aguardando", "$it wartend")) }
        }
        if (s.sales) add(tr("Sales on", "Ventas activadas", "Ventes activées", "Vendas ativadas", "Verkäufe aktiv"))
    }

    /**
     * The to-spot bullet has one form for every count.
     */
    fun toSpotBit(n: Int) = tr("$n to spot", "$n por identificar", "$n à identifier", "$n para identificar", "$n zuzuordnen")
    fun notSentBit(n: Int) = plural(n, tr("$n not sent", "$n no enviada", "$n non envoyée", "$n não enviada", "$n nicht gesendet"), tr("$n not sent", "$n no enviadas", "$n non envoyées", "$n não enviadas", "$n nicht gesendet"))

    /** Joined " · " line for an event row, or the not-started copy for upcoming events with nothing to show. */
    fun line(ev: EventDto, s: Stats): String? {
        val b = bits(s)
        // null means the row shows no status line. Only upcoming events get the not-started copy.
        return if (b.isNotEmpty()) b.joinToString(" · ") else if (ev.timeBucket == EventDto.TimeBucket.UPCOMING) TomorrowCopy.NOT_STARTED else null
    }

    /** Tone of a stats line. Any "not sent" → RED; else "waiting" or "held" → AMBER; else NONE. */
    fun attention(s: Stats): Attention = when {
        // RED is checked first, so any not-sent count outranks held or waiting. stats() leaves
        // these fields null unless they are positive.
        s.notSent != null -> Attention.RED
        s.waiting != null || s.held != null -> Attention.AMBER
        else -> Attention.NONE
    }

    /** First letters of up to two space-separated name tokens that start with an uppercase letter. */
    fun initials(name: String): String = name.split(' ')
        .filter { it.firstOrNull()?.isUpperCase() == true }
        .take(2)
        .map { it.first() }
        .joinToString("")
}
