package com.soltelix.labscapture

import java.io.IOException

/**
 * Formats a shown sender for display.
 *
 * A phone number is arranged for the eye: only its digits are kept, a
 * redundant leading 1 is dropped, and the rest gains a display shape.
 * Emails and numbers that are not NANP-shaped pass through untouched, so this
 * function is safe to apply to anything already promised to be shown.
 *
 * Up to three digits stay bare, so `212` stays `212`; from the fourth digit
 * the area code is set off in parentheses, and from the seventh the line
 * number is set off with a dash.
 */
object PhoneFormat {

    /**
     * The phone number as it should be read, `(NNN) NNN-NNNN`, built as it is
     * typed, digit by digit.
     */
    fun live(raw: String): String {
        if (raw.contains("@")) return raw // an email address reads as the network gave it
        val hasCountryCode = raw.startsWith("+")
        var digits = raw.filter { it.isDigit() }
        if (hasCountryCode) {
            // With a "+", a country code other than 1 returns the input unchanged, e.g. "+44 20
            // 7946 0000".
            if (!digits.startsWith("1")) return raw // not NANP; leave it alone
            digits = digits.drop(1)
        } else if (digits.startsWith("1")) {
            // "1 212 555 0100" and "+1 212 555 0100" both become the digits 2125550100.
            digits = digits.drop(1) // NANP's redundant leading 1
        }
        // Checked after the leading 1 is dropped, so eleven digits beginning with 1 still format.
        if (digits.length > 10) return raw // too long to be NANP; show as received
        return when {
            digits.isEmpty() -> ""
            digits.length <= 3 -> digits
            // A partly typed "21255" becomes "(212) 55"; the full "2125550100" becomes "(212)
            // 555-0100".
            digits.length <= 6 -> "(${digits.substring(0, 3)}) ${digits.substring(3)}"
            else -> "(${digits.substring(0, 3)}) ${digits.substring(3, 6)}-${digits.substring(6)}"
        }
    }

    /** The three-digit area code, or null when it cannot be read. */
    @Throws(IOException::class)
    fun areaCode(raw: String): String? {
        if (raw.contains("@")) return null
        var digits = raw.filter { it.isDigit() }
        // A leading 1 is NANP's country code — spelled out when prefixed with
        // "+", and equally redundant in a bare 11-digit number — but a bare
        // 10-digit number is the area code itself and is never stripped.
        if ((digits.length > 10 || raw.startsWith("+")) && digits.startsWith("1")) digits = digits.drop(1)
        if (digits.length < 3) return null
        return digits.take(3)
    }

    /** A place an area code describes: its flag and its name. */
    data class Place(val flag: String, val name: String)

    /**
     * The place a shown sender came from, or null when the place is not knowable
     * from what is shown.
     *
     * The lookup runs on the shown area code and nothing else, and its table
     * fails closed — an area code with no known place names nothing rather than
     * guessing.
     */
    fun place(raw: String): Place? {
        // A "+" number is only NANP when its country code is 1. A bare number
        // has no country code to check, so this check fails open for it, and
        // the lookup's own table is what fails closed on a non-NANP number. An
        // email address has no country code to check; areaCode() rejects it itself.
        if (raw.startsWith("+")
            && !raw.filter { it.isDigit() }.startsWith("1")
        ) {
            // Another country code: no NANP place to name.
            return null
        }
        val area = areaCode(raw) ?: return null
        /**
         * An area code missing from the table yields null rather than a guessed place.
         */
        return NanpAreas.table[area]
    }
}
