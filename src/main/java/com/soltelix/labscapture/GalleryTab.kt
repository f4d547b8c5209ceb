package com.soltelix.labscapture

/** Which set the gallery is showing. */
enum class GalleryTab { MINE, EVERYONE }
