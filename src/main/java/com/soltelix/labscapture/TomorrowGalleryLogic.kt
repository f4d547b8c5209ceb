package com.soltelix.labscapture

/**
 * Tomorrow gallery — PURE LOGIC.
 *
 * Kept free of Android / Compose / IO dependencies and of any ViewModel
 * type, so every filter, count, and status function can be driven directly
 * with plain inputs.
 */
object TomorrowGalleryLogic {

    /** One gallery filter. */
    enum class Filter {
        ALL,
        TO_SPOT,
        SPOTTED,
        HIGHLIGHTS,
        PROBLEMS;

        val label: String
            get() = when (this) {
                ALL -> TomorrowGalleryCopy.ALL
                // The bare label passes no count; chipLabel supplies the counted text for the chip
                // row.
                TO_SPOT -> TomorrowGalleryCopy.toSpot(null)
                SPOTTED -> TomorrowGalleryCopy.SPOTTED
                HIGHLIGHTS -> TomorrowGalleryCopy.HIGHLIGHTS
                PROBLEMS -> tr("Problems", "Problemas", "Problèmes", "Problemas", "Probleme")
            }
    }

    /** Counts shown above the grid and in the filter chips. */
    data class Counts(
        val photos: Int,
        val spotted: Int,
        val toSpot: Int,
        val highlights: Int,
        val notSent: Int,
        val waiting: Int,
    ) {
        /**
         * This is a sum, not a union. An id in both notSentIds and waitingIds adds 2 here but
         * appears once in the PROBLEMS filter.
         */
        val problems: Int get() = notSent + waiting
    }

    /**
     * Header status level. Drives BOTH the color pill and the icon+word
     * health dot, so the two can never disagree.
     */
    enum class Level { GOOD, WARN, BAD }

    /** Everything the header needs, as one coherent, testable value. */
    data class HeaderInfo(
        val subtitle: String,
        val level: Level,
        val description: String,
    )

    fun counts(
        items: List<RollItem>,
        notSentIds: Set<String>,
        waitingIds: Set<String>,
        highlighted: (RollItem) -> Boolean,
    ): Counts {
        /**
         * Items with negative spots match neither test, so spotted + toSpot equals photos only
         * when every spots value is 0 or more.
         */
        val spotted = items.count { it.spots > 0 }
        return Counts(
            photos = items.size,
            spotted = spotted,
            toSpot = items.count { it.spots == 0 },
            highlights = items.count(highlighted),
            notSent = items.count { it.id in notSentIds },
            waiting = items.count { it.id in waitingIds },
        )
    }

    /**
     * Each predicate matches the one used in counts, so a chip's number equals the length of the
     * list it selects, apart from the PROBLEMS sum noted on Counts.
     */
    fun apply(
        filter: Filter,
        items: List<RollItem>,
        notSentIds: Set<String>,
        waitingIds: Set<String>,
        highlighted: (RollItem) -> Boolean,
    ): List<RollItem> = when (filter) {
        Filter.ALL -> items
        Filter.TO_SPOT -> items.filter { it.spots == 0 }
        Filter.SPOTTED -> items.filter { it.spots > 0 }
        Filter.HIGHLIGHTS -> items.filter(highlighted)
        Filter.PROBLEMS -> items.filter { it.id in notSentIds || it.id in waitingIds }
    }

    fun chips(c: Counts): List<Filter> = buildList {
        add(Filter.ALL)
        add(Filter.TO_SPOT)
        add(Filter.SPOTTED)
        add(Filter.HIGHLIGHTS)
        // PROBLEMS is always last and appears only when problems > 0. The other four are always
        // present, in this order.
        if (c.problems > 0) add(Filter.PROBLEMS)
    }

    /**
     * ALL and SPOTTED fall through to their plain label with no count.
     */
    fun chipLabel(f: Filter, c: Counts): String = when (f) {
        Filter.TO_SPOT -> TomorrowGalleryCopy.toSpot(c.toSpot)
        Filter.HIGHLIGHTS -> TomorrowGalleryCopy.highlights(c.highlights)
        Filter.PROBLEMS -> TomorrowGalleryCopy.problems(c.problems)
        else -> f.label
    }

    /** Only the highlights chip renders an icon; every other label is text. */
    fun chipIsIcon(f: Filter): Boolean = f == Filter.HIGHLIGHTS

    /**
     * The filter row is hidden for the teammates' photos and when the phone
     * has no photos at all. (The "Problems" chip is already omitted by
     * [chips] when nothing needs attention.)
     */
    fun showFilterRow(c: Counts, everyone: Boolean): Boolean =
        !everyone && c.photos > 0

    /** The status line under the scope toggle. */
    fun subtitle(c: Counts, everyone: Boolean, everyoneTotal: Int?, eventHasPhotos: Boolean): String =
        if (everyone) {
            // A null total means the total is unknown. No number is shown, rather than a
            // misleading 0.
            when (everyoneTotal) {
                null -> tr(
                    "Photos in the event",
                    "Fotos del evento",
                    "Photos de l’événement",
                    "Fotos do evento",
                    "Fotos im Event",
                )
                0 -> tr(
                    "No photos in the event yet",
                    "Todavía no hay fotos en el evento",
                    "Pas encore de photos dans l’événement",
                    "Ainda não há fotos no evento",
                    "Noch keine Fotos im Event",
                )
                1 -> tr(
                    "1 photo in the event",
                    "1 foto en el evento",
                    "1 photo dans l’événement",
                    "1 foto no evento",
                    "1 Foto im Event",
                )
                else -> tr(
                    "$everyoneTotal photos in the event",
                    "$everyoneTotal fotos en el evento",
                    "$everyoneTotal photos dans l’événement",
                    "$everyoneTotal fotos no evento",
                    "$everyoneTotal Fotos im Event",
                )
            }
        } else if (c.photos == 0) {
            // Nothing on this phone: say "0" when the event has photos elsewhere.
            if (eventHasPhotos) {
                // This "0" separates "none on this phone" from "none anywhere" when the event has
                // photos elsewhere.
                tr("0 photos", "0 fotos", "0 photo", "0 foto", "0 Fotos")
            } else {
                tr(
                    "No photos yet",
                    "Aún no hay fotos",
                    "Pas encore de photos",
                    "Ainda não há fotos",
                    "Noch keine Fotos",
                )
            }
        } else TomorrowGalleryCopy.summary(
            photos = c.photos,
            spotted = c.spotted,
            toSpot = null,
        )

    /** Accessibility text for the health dot: a "Status:" prefix plus the pill text. */
    fun dotDescription(pillText: String): String =
        tr("Status: ", "Estado: ", "Statut : ", "Status: ", "Status: ") +
            pillText.replaceFirstChar { it.lowercase() }

    /** The scope toggle label, with the matching photo count. */
    fun scopeLabel(everyone: Boolean, mineCount: Int, everyoneTotal: Int?): String =
        if (everyone) {
            val total = everyoneTotal
            // A null total drops the "· n" suffix, so the toggle never shows a guessed count.
            if (total == null) {
                tr("Whole event", "Todo el evento", "Tout l’événement", "Evento todo", "Ganzes Event")
            } else {
                tr(
                    "Whole event \u00b7 $total",
                    "Todo el evento \u00b7 $total",
                    "Tout l’événement \u00b7 $total",
                    "Evento todo \u00b7 $total",
                    "Ganzes Event \u00b7 $total",
                )
            }
        } else {
            tr(
                "On this phone \u00b7 $mineCount",
                "En este teléfono \u00b7 $mineCount",
                "Sur ce téléphone \u00b7 $mineCount",
                "Neste celular \u00b7 $mineCount",
                "Auf diesem Handy \u00b7 $mineCount",
            )
        }

    /** The legend is shown only when the event actually has teammate photos. */
    fun showLegend(teammatePhotos: Int): Boolean = teammatePhotos > 0

    /**
     * One consistent status model. `notSent + waiting` and the phone's
     * readiness decide state; the subtitle counts alone never do.
     */
    fun level(c: Counts, readiness: Preflight.Level): Level =
        if (c.notSent > 0 || readiness == Preflight.Level.STOP) Level.BAD
        else if (c.waiting > 0 || readiness == Preflight.Level.WARN) Level.WARN
        else Level.GOOD

    /**
     * The pill text. Unsent photos outrank waiting ones; a weak link changes
     * the waiting wording; a problem with no count-level explanation gets a
     * generic nudge rather than a false "ready".
     */
    fun pillText(c: Counts, level: Level, weak: Boolean): String = when {
        // Unsent is checked first, so with notSent=2 and waiting=3 the pill reports the 2 unsent.
        c.notSent > 0 -> TomorrowGalleryCopy.notSent(c.notSent)
        c.waiting > 0 -> if (weak) TomorrowGalleryCopy.waitingWeak(c.waiting)
        else TomorrowGalleryCopy.waiting(c.waiting)
        // This is reached only when both counts are 0. A non-GOOD level here comes from readiness
        // alone, which the else branch covers.
        level == Level.GOOD -> TomorrowGalleryCopy.ALL_GOOD
        else -> tr(
            "Check this phone",
            "Revise este teléfono",
            "Vérifiez ce téléphone",
            "Verifique este celular",
            "Prüfen Sie dieses Handy",
        )
    }
}
