package com.soltelix.labscapture

/**
 * The words for "the camera is shooting but nothing will come through": a RAW-only
 * camera should be set to RAW + JPEG (or JPEG), a HEIF one to JPEG.
 */
object RawOnlyCopy {
    /**
     * These are getters, so the text is built on each read. RAW offers two settings that work;
     * HEIF offers only JPEG.
     */
    val RAW: String get() = tr(
        "The camera is shooting RAW only. Set it to RAW + JPEG (or JPEG) so photos come through.",
        "La cámara está disparando solo en RAW. Configúrela en RAW + JPEG (o JPEG) para que las fotos lleguen.",
        "L’appareil photo ne prend des photos qu’en RAW. Réglez-le sur RAW + JPEG (ou JPEG) pour que les photos arrivent.",
        "A câmera está fotografando só em RAW. Configure-a para RAW + JPEG (ou JPEG) para que as fotos cheguem.",
        "Die Kamera nimmt nur RAW auf. Stellen Sie sie auf RAW + JPEG (oder JPEG), damit Fotos ankommen.")
    val HEIF: String get() = tr(
        "The camera is saving HEIF. Set it to JPEG.",
        "La cámara está guardando en HEIF. Configúrela en JPEG.",
        "L’appareil photo enregistre en HEIF. Réglez-le sur JPEG.",
        "A câmera está salvando em HEIF. Configure-a para JPEG.",
        "Die Kamera speichert HEIF. Stellen Sie sie auf JPEG.")
}
