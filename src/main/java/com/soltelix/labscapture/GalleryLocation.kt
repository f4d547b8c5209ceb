package com.soltelix.labscapture

/** Where the gallery is: the event's root or one of its folders. */
sealed class GalleryLocation {
    object Root : GalleryLocation()
    data class Folder(val id: String, val name: String) : GalleryLocation()
}
