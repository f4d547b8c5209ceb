package com.soltelix.labscapture

import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pure functions and constants behind the event gallery.
 */
internal object EventGalleryRules {

    /** Page size for each gallery request. */
    const val PAGE_SIZE = 60

    // Polling periods: 15 s list, 30 s chip, backing off to a two-minute cap.
    const val LIST_POLL_MILLIS = 15_000L
    const val CHIP_POLL_MILLIS = 30_000L
    const val BACKOFF_CAP_MILLIS = 2L * 60L * 1000L

    /**
     * True when [a] sorts after [b] in newest-first order: by capture
     * time, ties broken on photo id.
     */
    private fun olderThan(a: EventPhoto, b: EventPhoto): Boolean {
        // Older means an earlier createdAt; for equal times, the smaller id counts as older. This
        // is the reverse of the newest-first display order.
        val byTime = a.createdAt.compareTo(b.createdAt)
        return if (byTime != 0) byTime < 0 else a.id < b.id
    }

    /**
     * Merges a refresh of the newest page into the photos we already
     * hold, so a poll never discards pages the operator has scrolled to.
     *
     *  - Photos in the fresh page take the fresh version, in fresh order,
     *    de-duplicated by id.
     *
     *  - A held photo NOT in the fresh page but OLDER than its last
     *    photo is retained below it.
     *
     *  - A held photo NOT in the fresh page but at or above its last
     *    photo is dropped.
     *
     *  - The held cursor stays whenever something was retained and a
     *    cursor is held; otherwise the fresh page's cursor is used.
     */
    fun merge(
        current: List<EventPhoto>,
        currentCursor: String?,
        page1: EventGalleryPage,
    ): MergedGallery {
        // distinctBy keeps the first copy of a repeated id, so the fresh order decides which copy
        // wins.
        val fresh = page1.photos.distinctBy { it.id }
        // With no further cursor, held photos outside this page are discarded rather than
        // retained.
        if (page1.nextCursor == null) {
            // The backend reached the end: the fresh page is the whole truth.
            return MergedGallery(fresh, null)
        }
        // An empty first page that still has a cursor leaves nothing to compare against, so the
        // list and cursor are both cleared.
        val oldest = fresh.lastOrNull()
            ?: return MergedGallery(emptyList(), null)
        val freshIds = fresh.mapTo(HashSet()) { it.id }
        // Only photos strictly older than the fresh page's last photo are kept, in their held
        // order. A held photo that sorts level with or above that photo, but is absent from the
        // page, is treated as gone.
        val retained = current.filter { it.id !in freshIds && olderThan(it, oldest) }
        // Retained photos extend past the fresh page, so paging must continue from the held
        // cursor. Without retained photos, the fresh cursor starts right after the page.
        val nextCursor = when {
            retained.isEmpty() -> page1.nextCursor
            currentCursor != null -> currentCursor
            else -> page1.nextCursor
        }
        return MergedGallery(fresh + retained, nextCursor)
    }

    /**
     * Appends one more page of history. A photo already present keeps
     * its first version: appends do not carry corrections, only the
     * refresh merge above does.
     */
    fun append(current: List<EventPhoto>, page: EventGalleryPage): MergedGallery {
        val known = current.mapTo(HashSet()) { it.id }
        // Duplicates inside the page also keep their first copy.
        val added = page.photos.filter { it.id !in known }.distinctBy { it.id }
        // The cursor is always replaced, so a null here marks the end even if one was held before.
        return MergedGallery(current + added, page.nextCursor)
    }

    /**
     * Next poll delay after `failures` consecutive failures.
     * Doubles from `base`, capped at `cap` (two minutes by default).
     */
    fun delayAfter(failures: Int, base: Long, cap: Long = BACKOFF_CAP_MILLIS): Long {
        // Zero or negative counts also give the base delay.
        if (failures <= 1) return base
        // Capping the shift keeps base shl shift from overflowing. For example, 15 000 shl 20 is
        // about 15.7e9, still within Long.
        val shift = minOf(failures - 1, 20)
        // List delays run 15 s, 30 s, 60 s, then 120 s (15 000 shl 3 reaches the cap). Chip delays
        // run 30 s, 60 s, then 120 s.
        return minOf(cap, base shl shift)
    }

    /** List polling delay: 15 s doubling to a two-minute cap. */
    fun listDelay(failures: Int): Long = delayAfter(failures, LIST_POLL_MILLIS)

    /** Chip count polling delay: 30 s doubling to a two-minute cap. */
    fun chipDelay(failures: Int): Long = delayAfter(failures, CHIP_POLL_MILLIS)

    /**
     * Everyone list polling runs only while the switch is on, the
     * Everyone list is visible and the screen is in the foreground.
     */
    fun shouldPollList(switchOn: Boolean, everyoneVisible: Boolean, foreground: Boolean): Boolean =
        switchOn && everyoneVisible && foreground

    /**
     * Chip count polling runs only while the switch is on, the capture
     * panel is visible and the screen is in the foreground.
     */
    fun shouldPollChip(
        switchOn: Boolean,
        captureVisible: Boolean,
        foreground: Boolean,
    ): Boolean = switchOn && captureVisible && foreground

    // ---- contributor badge --------------------------------------------------

    /** Up to two initials: first letter or digit of the first and last words, upper case. */
    fun initials(uploader: String?): String? {
        // Words with no letter or digit are dropped, so the first { } calls below always find a
        // match. For example, "studio  9 -" gives "S9", and null or blank input gives null.
        val words = uploader?.trim()?.split(Regex("\\s+"))
            ?.filter { it.any { c -> c.isLetterOrDigit() } }
            ?: emptyList()
        return when {
            words.isEmpty() -> null
            words.size == 1 -> words[0].first { it.isLetterOrDigit() }.uppercaseChar().toString()
            else -> "${words.first().first { it.isLetterOrDigit() }.uppercaseChar()}" +
                "${words.last().first { it.isLetterOrDigit() }.uppercaseChar()}"
        }
    }

    /**
     * Plain FNV-1a, 64-bit. Not for security: this only spreads
     * uploader names over the badge palette with a hash that stays
     * the same between runs, so a contributor keeps their colour.
     */
    fun fnv1a(text: String): Long {
        // The 64-bit offset basis is above Long.MAX_VALUE, so it is written unsigned and
        // reinterpreted bit for bit.
        var h = 0xcbf29ce484222325uL.toLong()
        for (b in text.toByteArray(Charsets.UTF_8)) {
            // Bytes are signed, so masking with 0xff feeds 0..255 into the hash.
            h = h xor (b.toLong() and 0xff)
            // Long multiplication wraps, which gives the modulo 2^64 that FNV expects.
            h *= 0x100000001b3L
        }
        return h
    }

    /** Index into [BADGE_PALETTE] for the trimmed, lower-cased uploader name. */
    fun badgeColourIndex(uploader: String): Int =
        (fnv1a(uploader.trim().lowercase())
            .toULong() % BADGE_PALETTE.size.toULong()).toInt()

    /** Four stable badge colours. */
    val BADGE_PALETTE: List<Color> = listOf(
        Color(0xFFC97B4A),
        Color(0xFF8B7FD1),
        Color(0xFF5FA8D3),
        Color(0xFFD1A15F),
    )

    /** Dark initials on every palette colour. */
    val BADGE_TEXT: Color = Color(0xFF0B1418)

    // ---- scrolling ----------------------------------------------------------

    /**
     * True when a next page should be fetched: the visible window is
     * within two rows of the bottom, a cursor exists, and no page is in
     * flight.
     */
    fun shouldLoadMore(
        lastVisibleIndex: Int,
        itemCount: Int,
        columns: Int,
        nextCursor: String?,
        loading: Boolean,
    ): Boolean {
        // A negative index means nothing is visible yet.
        if (nextCursor == null || loading || itemCount <= 0 || lastVisibleIndex < 0) return false
        // Columns below 1 count as 1. For example, with 3 columns and 30 items, loading starts
        // once index 24 is visible.
        val margin = maxOf(columns, 1) * 2
        return lastVisibleIndex >= itemCount - margin
    }

    // ---- strings ------------------------------------------------------------

    fun chipText(total: Int?): String = when (total) {
        // A null total hides the number, while 0 shows "0 in event". Each tr call lists its
        // languages in the same order.
        null -> tr("In event", "En el evento", "Dans l\u2019\u00e9v\u00e9nement", "No evento", "Im Event")
        else -> tr(
            "$total in event", "$total en el evento",
            "$total dans l\u2019\u00e9v\u00e9nement", "$total no evento", "$total im Event",
        )
    }

    /**
     * Screen reader description of the chip: the count when known,
     * followed by where the chip leads.
     */
    fun chipDescription(total: Int?): String {
        val where = tr(
            "Opens the gallery on Everyone.", "Abre la galer\u00eda en Todos.",
            "Ouvre la galerie sur Tout le monde.", "Abre a galeria em De todos.",
            "\u00d6ffnet die Galerie bei Jeder.",
        )
        return when (total) {
            // Only 1 takes the singular; 0 uses the plural form.
            null -> tr(
                "Photos in this event. $where", "Fotos en este evento. $where",
                "Photos de cet \u00e9v\u00e9nement. $where", "Fotos deste evento. $where",
                "Fotos in diesem Event. $where",
            )
            1 -> tr(
                "1 photo in this event. $where", "1 foto en este evento. $where",
                "1 photo dans cet \u00e9v\u00e9nement. $where", "1 foto neste evento. $where",
                "1 Foto in diesem Event. $where",
            )
            else -> tr(
                "$total photos in this event. $where", "$total fotos en este evento. $where",
                "$total photos dans cet \u00e9v\u00e9nement. $where", "$total fotos neste evento. $where",
                "$total Fotos in diesem Event. $where",
            )
        }
    }

    /** Tab labels carry counts once known; without a count they show no number. */
    fun tabLabel(tab: GalleryTab, count: Int?): String {
        val name = when (tab) {
            GalleryTab.MINE -> tr("Mine", "M\u00edas", "Mes photos", "Minhas", "Meine")
            else -> tr("Everyone", "Todos", "Tout le monde", "De todos", "Jeder")
        }
        return if (count == null) name else "$name \u00b7 $count"
    }

    /** The Everyone headline: exact count once known, a generic headline otherwise. */
    fun everyoneHeadline(total: Int?): String = when (total) {
        null -> tr(
            "Photos in this event", "Fotos en este evento", "Photos de cet \u00e9v\u00e9nement",
            "Fotos deste evento", "Fotos in diesem Event",
        )
        1 -> tr(
            "1 photo in this event", "1 foto en este evento", "1 photo dans cet \u00e9v\u00e9nement",
            "1 foto neste evento", "1 Foto in diesem Event",
        )
        else -> tr(
            "$total photos in this event", "$total fotos en este evento", "$total photos dans cet \u00e9v\u00e9nement",
            "$total fotos neste evento", "$total Fotos in diesem Event",
        )
    }

    /**
     * Offline banner with the age of the photos being shown: the time
     * when fetched today, the date and time otherwise.
     */
    fun offlineBanner(
        fetchedAtMillis: Long?,
        nowMillis: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
    ): String {
        // A null time means nothing has been fetched, so there is no age to show.
        if (fetchedAtMillis == null) return tr(
            "Offline. These show once the phone is back online.",
            "Sin conexi\u00f3n. Se mostrar\u00e1n cuando el tel\u00e9fono vuelva a estar en l\u00ednea.",
            "Hors ligne. Elles s\u2019afficheront quand le t\u00e9l\u00e9phone sera de nouveau en ligne.",
            "Offline. Elas aparecer\u00e3o quando o celular voltar a ficar online.",
            "Offline. Sie erscheinen, sobald das Handy wieder online ist.",
        )
        // Both instants are formatted in the same zone, so "today" follows that zone's calendar. A
        // fetch at 23:50 seen at 00:10 counts as another day.
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = zone }
        val sameDay = dayFormat.format(Date(fetchedAtMillis)) == dayFormat.format(Date(nowMillis))
        val cal = Calendar.getInstance(zone).apply { timeInMillis = fetchedAtMillis }
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        val t = L10n.clockTime(hour, minute)
        return if (sameDay) {
            tr(
                "Offline. Showing photos from $t.",
                "Sin conexi\u00f3n. Mostrando fotos de ${L10n.timeArticle(hour)} $t.",
                "Hors ligne. Affichage des photos de $t.",
                "Offline. Mostrando fotos de $t.",
                "Offline. Es werden Fotos von $t Uhr angezeigt.",
            )
        } else {
            val day = cal.get(Calendar.DAY_OF_MONTH)
            // Calendar months are 0-based. They index the arrays directly, and monthShort gets
            // month + 1.
            val month = cal.get(Calendar.MONTH)
            val enMonth = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")[month]
            val esMonth = arrayOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sept", "oct", "nov", "dic")[month]
            tr(
                "Offline. Showing photos from $enMonth $day, $t.",
                "Sin conexi\u00f3n. Mostrando fotos del $day $esMonth, $t.",
                "Hors ligne. Affichage des photos du $day ${L10n.monthShort(Lang.FR, month + 1)}, $t.",
                "Offline. Mostrando fotos de $day ${L10n.monthShort(Lang.PT, month + 1)}, $t.",
                "Offline. Es werden Fotos vom $day. ${L10n.monthShort(Lang.DE, month + 1)}, $t Uhr angezeigt.",
            )
        }
    }
}
