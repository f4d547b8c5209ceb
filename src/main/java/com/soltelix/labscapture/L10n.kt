package com.soltelix.labscapture

import java.time.DayOfWeek
import java.time.Month
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale

/**
 * The app's current language and the dates and clock times spoken in it. The language is the
 * one the app runs under (its per-app locale, else the phone's).
 */
object L10n {
    /** The current app language; English when the locale is not one of ours. */
    val lang: Lang
        get() = Locale.getDefault().language.let { code -> Lang.entries.firstOrNull { it.code == code } } ?: Lang.EN

    /** The locale numbers and dates are formatted in. */
    fun displayLocale(): Locale = Locale.forLanguageTag(lang.code)

    /** A clock time: "2:05 PM" in English, "14:05" elsewhere. */
    fun clockTime(hour: Int, minute: Int): String =
        if (lang == Lang.EN) "${(hour + 11) % 12 + 1}:%02d %s".format(minute, if (hour < 12) "AM" else "PM")
        else "$hour:%02d".format(minute)

    /** [clockTime], with German's "Uhr" after it. */
    fun clockTimeWithUhr(hour: Int, minute: Int): String =
        clockTime(hour, minute) + if (lang == Lang.DE) " Uhr" else ""

    /** Spanish's article before an hour ("la una", "las 14:05"); empty in the other languages. */
    fun timeArticle(hour: Int): String = if (lang != Lang.ES) "" else if (hour == 1) "la" else "las"

    /** The short month name in [lang], [month] counted from 1. */
    fun monthShort(lang: Lang, month: Int): String =
        Month.of(month).getDisplayName(TextStyle.SHORT, Locale.forLanguageTag(lang.code))

    /** The short weekday name in [lang]. */
    fun weekdayShort(lang: Lang, day: DayOfWeek): String =
        day.getDisplayName(TextStyle.SHORT, Locale.forLanguageTag(lang.code))

    /** Day, month and clock time, e.g. "Jan 5, 2:05 PM" or "5. Jan., 14:05 Uhr". */
    fun dayAndTime(at: ZonedDateTime): String {
        val day = at.dayOfMonth
        val month = monthShort(lang, at.monthValue)
        val time = clockTimeWithUhr(at.hour, at.minute)
        // Each form has its own day, month and time order. timeArticle is empty outside Spanish,
        // so only Spanish gets an article there.
        return tr("$month $day, $time", "$day $month, ${timeArticle(at.hour)} $time", "$day $month, $time", "$day $month, $time", "$day. $month, $time")
    }
}
