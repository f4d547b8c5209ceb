package com.soltelix.labscapture

/** A JPEG copy of a photo together with its long side in pixels. */
class PixelCopy(val jpeg: ByteArray, val longSide: Int)
