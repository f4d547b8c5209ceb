package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/** The photo laid out on the [width] x [height] page, as ARGB pixels; null when it does not decode. */
class UsbPrintBoxPixelsForPxClosure(
    private val source: PrintBox.Source,
    private val width: Int,
    private val height: Int,
    private val item: UsbPrintBox.Queued,
) : suspend (CoroutineScope) -> IntArray? {
    override suspend fun invoke(scope: CoroutineScope): IntArray? {
        val decoded = PrintPrep.decodeUpright(source.data) ?: return null
        val page = PrintPrep.render(decoded, width, height, item.rotate)
        decoded.recycle()
        page ?: return null
        val pixels = IntArray(width * height)
        page.getPixels(pixels, 0, width, 0, 0, width, height)
        page.recycle()
        return pixels
    }
}
