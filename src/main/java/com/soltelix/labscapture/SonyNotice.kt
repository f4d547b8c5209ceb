package com.soltelix.labscapture

// What the capture bar shows. `healthy` means nothing need be done, so no
// message is shown (the `val x get()` shape is a computed property — Kotlin's
// getter, treated like a field).
data class SonyNotice(
    val kind: SonyNoticeKind,
    val text: String,
    // An optional line shown under the text.
    val secondLine: String? = null,
    // Whether the notice offers importing the card's photos.
    val canImport: Boolean = false,
) {
    /**
     * Only READY is healthy; every other kind, including CARD_ALL_IN and CARD_DONE, shows the
     * capture bar.
     */
    val healthy: Boolean get() = kind == SonyNoticeKind.READY
    val tone: SonyTone get() = kind.tone
}
