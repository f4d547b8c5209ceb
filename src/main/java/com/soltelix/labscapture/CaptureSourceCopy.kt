package com.soltelix.labscapture

/**
 * What to call each capture source, in the language the user is reading.
 *
 * [subtitle] is an extra hint for the source, and null means none to give.
 * [testTag] is the tag used to find that source's button.
 */
object CaptureSourceCopy {
    /**
     * This when has no else, so a new CaptureSource value fails to compile until it gets a title
     * here and in the other two functions.
     */
    fun title(source: CaptureSource): String = when (source) {
        // Every tr call passes its strings in the same order: English, Spanish, French,
        // Portuguese, German.
        CaptureSource.PHONE -> tr(
            "Phone camera",
            "Cámara del teléfono",
            "Appareil photo du téléphone",
            "Câmera do celular",
            "Handykamera",
        )
        CaptureSource.TETHERED -> tr(
            "Tethered camera",
            "Cámara conectada por cable",
            "Appareil photo relié par câble",
            "Câmera por cabo",
            "Angeschlossene Kamera",
        )
        CaptureSource.WIFI_CARD -> tr(
            "SolteLix WiFi card",
            "Tarjeta Wi-Fi de SolteLix",
            "Carte Wi-Fi SolteLix",
            "Cartão Wi-Fi do SolteLix",
            "WLAN-Karte von SolteLix",
        )
    }

    fun subtitle(source: CaptureSource): String? = when (source) {
        // Null here means no hint is shown for the phone camera.
        CaptureSource.PHONE -> null
        CaptureSource.TETHERED -> tr(
            "A camera on the USB port",
            "Una cámara en el puerto USB",
            "Un appareil photo sur le port USB",
            "Uma câmera na porta USB",
            "Eine Kamera am USB-Anschluss",
        )
        CaptureSource.WIFI_CARD -> tr(
            "Join the card's WiFi first",
            "Primero conéctese al Wi-Fi de la tarjeta",
            "Joignez d’abord le Wi-Fi de la carte",
            "Entre primeiro no Wi-Fi do cartão",
            "Verbinden Sie sich zuerst mit dem WLAN der Karte",
        )
    }

    /** The test tag for this source's button. */
    fun testTag(source: CaptureSource): String = when (source) {
        // The tests find the buttons by these strings, so renaming one breaks the lookup.
        CaptureSource.PHONE -> "settings.source.phone"
        CaptureSource.TETHERED -> "settings.source.tethered"
        CaptureSource.WIFI_CARD -> "settings.source.wificard"
    }
}
