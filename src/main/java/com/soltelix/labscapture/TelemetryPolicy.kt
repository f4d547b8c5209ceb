package com.soltelix.labscapture

import kotlin.text.Regex

/** Rules for which telemetry kinds are reported, how often, and PII scrubbing. */
object TelemetryPolicy {
    const val NORMAL_INTERVAL_MS = 30_000L
    const val LIVE_INTERVAL_MS = 5_000L
    /** Kinds still reported with the switch off when essentials are always on. */
    val essentialKinds: Set<String> = setOf("session_hello","camera_event","camera_timing","previous_session_tail")
    val compactKinds: Set<String> = setOf("session_hello","camera_timing")
    /** Kinds never held back waiting for an unmetered network. */
    val skipExemptKinds: Set<String> = setOf("camera_event","previous_session_tail","session_hello","camera_timing")
    /** Diagnostics remain off unless switched on; a locked tester forces them on. */
    fun isEnabled(stored: Boolean?, locked: Boolean = Telemetry.DEFAULT_ON_FOR_TESTERS): Boolean = locked || (stored ?: false)
    /** The switch allows every kind; otherwise only essential kinds when essentials are always on. */
    fun mayReport(kind: String, switchOn: Boolean, essentialsAlwaysOn: Boolean): Boolean =
        switchOn || (essentialsAlwaysOn && kind in essentialKinds)
    fun intervalMs(cameraConnected: Boolean, diagnosticsOpen: Boolean): Long =
        if (cameraConnected || diagnosticsOpen) LIVE_INTERVAL_MS else NORMAL_INTERVAL_MS

    /**
     * Exempt kinds are never skipped; other kinds are skipped while a backlog is pending
     * and the network is neither wifi nor wired.
     */
    fun shouldSkip(queuePending: Int, network: String?, kind: String = "state"): Boolean {
        // Exempt kinds go out even with a backlog on a metered network.
        if (kind in skipExemptKinds) return false
        if (queuePending <= 0) return false
        // A null network counts as neither wifi nor wired, so it is skipped.
        return network != "wifi" && network != "wired"
    }

    /** The actionable wait reason only; a healthy path reports null. */
    fun blockReason(hasClient: Boolean, queuePending: Int, network: String?, kind: String = "state"): ReportNote? = when {
        // A missing client outranks waiting for wifi.
        !hasClient -> ReportNote.NO_DEVICE_KEY
        shouldSkip(queuePending, network, kind) -> ReportNote.WAITING_FOR_WIFI
        else -> null
    }

    /** A camera counts as connected when the snapshot names one other than "none". */
    fun cameraConnected(snapshot: Map<String, Any>): Boolean =
        (snapshot["camera"] as? String)?.let { it.isNotEmpty() && it != "none" } == true
    private val email = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    /**
     * Matches forms like (555) 123-4567 or +1 555.123.4567. The digit lookarounds stop it matching
     * inside longer digit runs.
     */
    private val phone = Regex("(?<![0-9])(\\+?1[\\s.-]?)?\\(?[0-9]{3}\\)?[\\s.-]?[0-9]{3}[\\s.-]?[0-9]{4}(?![0-9])")
    /**
     * A plus, then 8 to 15 digits with optional separators and parentheses.
     */
    private val phoneIntl = Regex("\\+[0-9](?:[ .-]?\\(?[0-9]\\)?){7,14}(?![0-9])")
    fun scrub(line: String): String {
        // Emails go first. The number patterns could rewrite digits before the @, and the email
        // pattern would then no longer match.
        val noEmail = email.replace(line, "[email]")
        // Numbers with a + prefix are replaced whole before the ten-digit pattern can match only
        // their tail.
        val noIntl = phoneIntl.replace(noEmail, "[number]")
        return phone.replace(noIntl, "[number]")
    }
}
