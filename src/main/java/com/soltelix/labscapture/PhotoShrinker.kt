package com.soltelix.labscapture

/**
 * Decides whether a photo is sent untouched, as a smaller copy, or not at all.
 *
 * The actual resize is handed in as [PixelCopier], so the decision itself works on plain
 * byte arrays.
 */
object PhotoShrinker {

    /**
     * @param original the exact bytes the owner sent.
     */
    fun decide(original: ByteArray, copier: PixelCopier): ShrinkDecision = try {
        val dims = JpegMeta.readDimensions(original)
        // Null when the dimensions cannot be read, and ShrinkRule receives that null as is.
        val longSide = dims?.let { maxOf(it.first, it.second) }
        when {
            // Needs no copy: the original goes up untouched.
            !ShrinkRule.needsCopy(original.size.toLong(), longSide) -> ShrinkDecision.SendOriginal
            // A JPEG that does not reach its end cannot be decoded into a copy.
            JpegMeta.isJpeg(original) && !JpegMeta.reachesItsEnd(original) -> noCopyDecision(original)
            else -> {
                val orientation = JpegMeta.readOrientation(original)
                // The copy's long side is 4,500 px.
                val made = copier.makeCopy(original, orientation, 4500)
                    ?: return noCopyDecision(original)
                val output = JpegMeta.readDimensions(made.jpeg)
                // The original's metadata segments are built against the copy's own dimensions,
                // which may be null, and are then spliced into the copy's JPEG.
                val tagged = JpegMeta.spliceMetadata(
                    made.jpeg,
                    JpegMeta.metadataSegments(original, output),
                )
                // A copy that is no smaller than the original is still sent when the original is
                // over 50 MiB (52,428,800 bytes).
                when {
                    // The copy is not smaller and the original is within 50 MiB: the original
                    // goes up untouched.
                    tagged.size >= original.size && original.size <= 52_428_800L -> ShrinkDecision.SendOriginal
                    else -> ShrinkDecision.SendCopy(
                        tagged,
                        made.longSide,
                        ShrinkRule.sizeChange(original.size.toLong(), tagged.size.toLong()),
                        ShrinkRule.note(made.longSide),
                    )
                }
            }
        }
    } catch (e: Exception) {
        // Any failure while reading, copying or splicing falls back to the same rule as having no
        // copy.
        noCopyDecision(original)
    } catch (e: OutOfMemoryError) {
        // Not an Exception. A failed allocation fails this one photo only.
        noCopyDecision(original)
    }

    /**
     * Without a copy, the original is sent unless it is over 50 MiB, in which case it is
     * flagged [ShrinkDecision.TooBigNoCopy].
     */
    private fun noCopyDecision(original: ByteArray): ShrinkDecision =
        if (original.size > 52_428_800L) ShrinkDecision.TooBigNoCopy
        else ShrinkDecision.SendOriginal
}
