package com.soltelix.labscapture

import androidx.compose.ui.graphics.Color

internal object CameraButton {
    /** The button's label, localized. */
    val LABEL: String get() = tr("Take photos", "Tomar fotos", "Prendre des photos", "Tirar fotos", "Fotos aufnehmen")

    /** The prompt shown on a zero-photo event (see [emptyPromptShown]), localized. */
    val FIRST_PHOTO: String
        get() = tr("Take your first photo", "Tome su primera foto", "Prenez votre première photo",
            "Tire sua primeira foto", "Nehmen Sie Ihr erstes Foto auf")

    /** The line under [FIRST_PHOTO] saying where the photos go, localized. */
    val FIRST_PHOTO_LINE: String
        get() = tr("Photos you take here go straight into this event.",
            "Las fotos que tome aquí van directo a este evento.",
            "Les photos que vous prenez ici vont directement dans cet événement.",
            "As fotos que você tirar aqui vão direto para este evento.",
            "Fotos, die Sie hier aufnehmen, gehen direkt in dieses Event.")

    val TEAL = Color(0xFF0EA5B4)

    /** The button shows only for the phone source, while the gallery is showing, with no photo
     *  open and no selection in progress. */
    fun shown(source: CaptureSource, galleryShowing: Boolean, photoOpen: Boolean, selecting: Boolean = false): Boolean =
        source == CaptureSource.PHONE && galleryShowing && !photoOpen && !selecting

    /** The first-photo prompt shows for the phone source when the event has neither photos nor
     *  folders. */
    fun emptyPromptShown(source: CaptureSource, noPhotos: Boolean, noFolders: Boolean): Boolean =
        source == CaptureSource.PHONE && noPhotos && noFolders
}
