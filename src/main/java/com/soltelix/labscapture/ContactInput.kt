/*
 * Checks contact text against a mode and returns either a stored form or a translated problem
 * message, all through validate. Text mode sends input to phone, which reduces it to a ten-digit
 * US or Canada number and formats it with nanp. Email mode first turns away input that looks like
 * a phone number, then checks the shape with isEmailAddress and lowercases it. any and destination
 * both call validate and read normalized from the result.
 */
package com.soltelix.labscapture

import java.util.Locale

// Checks what people type into the contact field and brings it into one stored form.
object ContactInput {
    val FOREIGN_NUMBER get() = tr(
        "Only US and Canada numbers for now.",
        "Por ahora solo números de EE. UU. y Canadá.",
        "Seulement les numéros des États-Unis et du Canada pour le moment.",
        "Por enquanto, só números dos EUA e do Canadá.",
        "Vorerst nur Nummern aus den USA und Kanada.",
    ); val NOT_A_FULL_NUMBER get() = tr(
        "That does not look like a full phone number.",
        "Eso no parece un número de teléfono completo.",
        "Cela ne ressemble pas à un numéro de téléphone complet.",
        "Isso não parece um número de celular completo.",
        "Das sieht nicht nach einer vollständigen Telefonnummer aus.",
    ); val NOT_AN_EMAIL get() = tr(
        "That does not look like an email address.",
        "Eso no parece una dirección de correo electrónico.",
        "Cela ne ressemble pas à une adresse courriel.",
        "Isso não parece um endereço de e-mail.",
        "Das sieht nicht nach einer E-Mail-Adresse aus.",
    ); val NUMBER_IN_EMAIL_MODE get() = tr(
        "That is a phone number. Switch to text.",
        "Eso es un número de teléfono. Cambie a mensaje de texto.",
        "C’est un numéro de téléphone. Passez à Texto.",
        "Isso é um número de celular. Mude para Texto.",
        "Das ist eine Telefonnummer. Wechseln Sie zu SMS.",
    ); val EMAIL_IN_TEXT_MODE get() = tr(
        "That is an email address. Switch to email.",
        "Eso es una dirección de correo electrónico. Cambie a correo.",
        "C’est une adresse courriel. Passez à Courriel.",
        "Isso é um endereço de e-mail. Mude para E-mail.",
        "Das ist eine E-Mail-Adresse. Wechseln Sie zu E-Mail.",
    ); val PHONE_PLACEHOLDER get() = tr(
        "US or Canada number", "Número de EE. UU. o Canadá",
        "Numéro des États-Unis ou du Canada", "Número dos EUA ou do Canadá",
        "Nummer aus den USA oder Kanada",
    ); val EMAIL_PLACEHOLDER get() = tr(
        "Email address", "Correo electrónico", "Adresse courriel",
        "Endereço de e-mail", "E-Mail-Adresse",
    )

    /**
     * Input is trimmed before any check, so surrounding spaces never cause a rejection or reach
     * the stored form.
     */
    fun validate(raw: String, mode: ContactMode): ContactResult {
        val v = raw.trim()
        return when (mode) {
            // An "@" is checked first, so an email typed in text mode gets the switch-mode hint
            // instead of a generic phone error.
            ContactMode.TEXT -> when {
                "@" in v -> ContactResult.Problem(EMAIL_IN_TEXT_MODE)
                else -> phone(v)
            }
            ContactMode.EMAIL -> when {
                "@" !in v && looksLikeANumber(v) -> ContactResult.Problem(NUMBER_IN_EMAIL_MODE)
                !isEmailAddress(v) -> ContactResult.Problem(NOT_AN_EMAIL)
                else -> ContactResult.Ok(v.lowercase(Locale.US))
            }
        }
    }

    // The normalized form as an email address, else as a phone number, else null.
    fun any(raw: String): String? =
        validate(raw, ContactMode.EMAIL).normalized ?: validate(raw, ContactMode.TEXT).normalized

    /**
     * The channel picks the mode, so the email channel checks an address and every other channel
     * checks a phone number.
     */
    fun destination(raw: String, channel: SpotChannel): String? =
        validate(raw, channel.contactMode).normalized

    private fun isAsciiDigit(c: Char): Boolean = c in '0'..'9'

    private fun looksLikeANumber(v: String): Boolean =
        v.isNotEmpty() && v.all { it in "0123456789 -().+" } && v.count(::isAsciiDigit) >= 7

    private fun phone(v: String): ContactResult {
        if (v.isEmpty()) return ContactResult.Problem(NOT_A_FULL_NUMBER)
        if (!v.all { it in "0123456789 -().+" }) return ContactResult.Problem(NOT_A_FULL_NUMBER)
        // A plus sign is allowed only as the first character; "1+212..." is rejected.
        if ('+' in v.drop(1)) return ContactResult.Problem(NOT_A_FULL_NUMBER)
        val digits = v.filter(::isAsciiDigit)
        val hasPlus = v.startsWith("+")
        // Without a plus, a leading "00" is treated as an international dialing prefix and
        // reported as foreign.
        if (!hasPlus && digits.startsWith("00")) return ContactResult.Problem(FOREIGN_NUMBER)
        // For example, "+1 (212) 555-0100" gives digits "12125550100", the country code '1' is
        // dropped, and "2125550100" remains.
        val national = when {
            hasPlus -> {
                val cc = digits.firstOrNull() ?: return ContactResult.Problem(NOT_A_FULL_NUMBER)
                if (cc != '1') return ContactResult.Problem(FOREIGN_NUMBER)
                digits.drop(1)
            }
            // Eleven digits starting with 1 are taken as country code plus number. Eleven or more
            // digits in any other form are too long, or foreign when they do not start with 1.
            digits.length == 11 && digits.startsWith("1") -> digits.drop(1)
            digits.length >= 11 -> return ContactResult.Problem(if (digits.startsWith("1")) NOT_A_FULL_NUMBER else FOREIGN_NUMBER)
            else -> digits
        }
        // Anything but exactly ten national digits, such as a seven-digit local number, is refused
        // here.
        if (national.length != 10) return ContactResult.Problem(NOT_A_FULL_NUMBER)
        // Area code and exchange cannot start with 0 or 1.
        if (national[0] !in '2'..'9' || national[3] !in '2'..'9') {
            return ContactResult.Problem(NOT_A_FULL_NUMBER)
        }
        return ContactResult.Ok(nanp(national))
    }

    /**
     * Expects exactly ten digits; "2125550100" becomes "(212) 555-0100".
     */
    private fun nanp(national: String): String =
        "(${national.substring(0, 3)}) ${national.substring(3, 6)}-${national.substring(6)}"

    // RFC shapes, not the full RFC: quoted local parts and address literals are rejected.
    fun isEmailAddress(v: String): Boolean {
        val parts = v.split("@")
        if (parts.size != 2) return false
        val (local, domain) = parts
        if (local.isEmpty() || local.length > 64 || domain.length > 253) return false
        if (!local.all { it in "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!#$%&'*+/=?^_`{|}~-" }) return false
        if (local.startsWith(".") || local.endsWith(".") || ".." in local) return false
        val labels = domain.split(".")
        // The domain needs at least one dot, so "user@localhost" is rejected.
        if (labels.size < 2) return false
        for (l in labels) {
            if (l.isEmpty() || !l.all { it in "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-" } || l.startsWith("-") || l.endsWith("-")) return false
        }
        return labels.last().length >= 2 && labels.last().all { it in 'a'..'z' || it in 'A'..'Z' }
    }
}
