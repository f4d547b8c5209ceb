package com.soltelix.labscapture

/**
 * How the camera toggle chip behaves: "tap to turn on, tap again to go back".
 *
 * Pure logic (no Android classes) so it is unit-testable without a device. One source has no
 * second view: a Wi-Fi card shows its gallery only.
 */
object CameraToggle {

    /**
     * Only a Wi-Fi card lacks the live view; every other source can toggle.
     */
    fun canToggle(source: CaptureSource): Boolean = source != CaptureSource.WIFI_CARD

    /** Whether the live camera view is what is on screen. */
    fun liveViewOn(showGallery: Boolean, source: CaptureSource): Boolean =
        canToggle(source) && !showGallery

    /**
     * The next value of `showGallery` for a tap on the current source's chip. A source with no second view
     * can only show one thing, so for it the result echoes [showGallery] — the caller must not assume a
     * tap always flips it.
     */
    fun nextShowGallery(showGallery: Boolean, source: CaptureSource): Boolean =
        if (canToggle(source)) !showGallery else showGallery

    /**
     * Spoken description for the chip, followed by whether the live camera is on and what a tap does.
     */
    fun description(name: String, tone: ChipTone, on: Boolean): String {
        val state = CameraNames.description(name, tone)
        // Each phrase starts with ", " so it reads on from the chip description; both branches
        // list the same five languages in the same order.
        return state + if (on) {
            tr(
                ", live camera on. Tap to go back to the gallery.",
                ", cámara en vivo activada. Toque para volver a la galería.",
                ", caméra en direct activée. Touchez pour revenir à la galerie.",
                ", câmera ao vivo ligada. Toque para voltar à galeria.",
                ", Live-Kamera an. Tippen, um zur Galerie zurückzukehren.",
            )
        } else {
            tr(
                ", live camera off. Tap to open the live camera.",
                ", cámara en vivo desactivada. Toque para abrir la cámara en vivo.",
                ", caméra en direct désactivée. Touchez pour ouvrir la caméra en direct.",
                ", câmera ao vivo desligada. Toque para abrir a câmera ao vivo.",
                ", Live-Kamera aus. Tippen, um die Live-Kamera zu öffnen.",
            )
        }
    }
}
