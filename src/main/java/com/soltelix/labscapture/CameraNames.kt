package com.soltelix.labscapture

/**
 * The camera names the user hears — the kind of camera, never the model.
 */
object CameraNames {
    /** Label for the capture-source pill. */
    fun pill(source: CaptureSource): String = when (source) {
        // The when is exhaustive over CaptureSource, so a new source won't compile until it has a
        // label here.
        CaptureSource.PHONE -> tr("Phone camera", "Cámara del teléfono", "Appareil photo du téléphone", "Câmera do celular", "Handykamera")
        CaptureSource.TETHERED -> tr("Tethered", "Por cable", "Par câble", "Por cabo", "Per Kabel")
        CaptureSource.WIFI_CARD -> tr("SMP card", "Tarjeta SMP", "Carte SMP", "Cartão SMP", "SMP-Karte")
    }

    /**
     * Only ChipTone.OK reads as ready; every other tone reads as not ready.
     */
    fun description(name: String, tone: ChipTone): String = if (tone == ChipTone.OK)
        tr("Camera, $name, ready", "Cámara, $name, lista", "Appareil photo, $name, prêt", "Câmera, $name, pronta", "Kamera, $name, bereit")
    else
        tr("Camera, $name, not ready", "Cámara, $name, no lista", "Appareil photo, $name, pas prêt", "Câmera, $name, não pronta", "Kamera, $name, nicht bereit")
}
