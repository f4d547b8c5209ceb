package com.soltelix.labscapture

/** Makes a JPEG copy of a photo's bytes, honouring [exifOrientation] and limiting the long side to [maxLongSide]. */
interface PixelCopier {
    /**
     * The result is nullable, so callers must handle getting no copy back.
     */
    fun makeCopy(original: ByteArray, exifOrientation: Int, maxLongSide: Int): PixelCopy?
}
