package com.soltelix.labscapture

/** A photo's (or a container's) size in pixels. */
data class PhotoSize(val width: Float, val height: Float)
