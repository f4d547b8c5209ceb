@file:JvmName("PhotoShrinkerKt")

package com.soltelix.labscapture

/**
 * Run [decode] with [startSample], doubling the sample size after each OutOfMemoryError, for
 * at most four attempts, and return the first result that succeeds.
 *
 * [decode] may throw OutOfMemoryError; anything else propagates. `null` means every attempt
 * failed.
 */
fun <T> decodeWithRetry(startSample: Int, decode: (Int) -> T): T? {
    var sample = startSample
    // The samples tried are startSample times 1, 2, 4 and 8. For example, a start of 2 tries 2, 4,
    // 8 and 16.
    for (attempt in 0 until 4) {
        try {
            return decode(sample)
        } catch (e: OutOfMemoryError) {
            sample *= 2
        }
    }
    return null
}

/**
 * What one picked photo comes to, from its source bytes.
 *
 * A copy made by [PhotoShrinker] is used as it is. When the original is to be sent, a JPEG is
 * kept as-is and anything else is handed to [reEncode]; if that yields null the result is
 * [LibraryPhoto.Failed].
 */
fun libraryPhotoResult(
    bytes: ByteArray,
    copier: PixelCopier,
    reEncode: (ByteArray) -> ByteArray?,
): LibraryPhoto {
    // decide turns any Exception or OutOfMemoryError into a decision, so those never surface from
    // it. An exception thrown by reEncode still propagates.
    val decision = PhotoShrinker.decide(bytes, copier)
    return when (decision) {
        is ShrinkDecision.SendCopy -> LibraryPhoto.Bytes(decision.jpeg)
        // TooBig carries no bytes, so libraryPhotoBytes gives null for it just as for Failed.
        ShrinkDecision.TooBigNoCopy -> LibraryPhoto.TooBig
        ShrinkDecision.SendOriginal -> {
            // A JPEG original goes as-is; anything else is re-encoded.
            (if (JpegMeta.isJpeg(bytes)) bytes else reEncode(bytes))?.let { LibraryPhoto.Bytes(it) }
                ?: LibraryPhoto.Failed
        }
    }
}

/** The bytes of [libraryPhotoResult], or null when it gave none. */
fun libraryPhotoBytes(
    bytes: ByteArray,
    copier: PixelCopier,
    reEncode: (ByteArray) -> ByteArray?,
): ByteArray? = (libraryPhotoResult(bytes, copier, reEncode) as? LibraryPhoto.Bytes)?.bytes
