package com.soltelix.labscapture

// The reasons a status report goes unsent that the photographer can act
// on. Each line says what is happening, so it reads as a message rather
// than a symptom.
enum class ReportNote(val line: String) {
    WAITING_FOR_WIFI("Last report skipped: waiting for Wi-Fi while photos are queued"),
    NO_DEVICE_KEY("Last report skipped: this phone is not signed in to the server yet"),
    /**
     * Ongoing, not "Last report skipped": while off, no report goes out at all.
     */
    SWITCHED_OFF("Reports are switched off, so none are being sent"),
}
