/*
 * Decodes the resolved data upright and renders it as a JPEG at the print size's image width and
 * height, rotated by the item's rotate value. It returns null when decoding fails.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

internal class PrintBoxSubmitRenderJpegClosure(
    private val resolved: PrintBox.Source,
    private val size: WcmPrintSize,
    private val item: PrintBox.QueuedPrint,
) : suspend (CoroutineScope) -> ByteArray? {
    override suspend fun invoke(scope: CoroutineScope): ByteArray? {
        val bitmap = PrintPrep.decodeUpright(resolved.data) ?: return null
        val jpeg = PrintPrep.renderJpeg(bitmap, size.imageWidth, size.imageHeight, item.rotate)
        // The bitmap is freed only after the JPEG bytes exist, because renderJpeg still reads it.
        bitmap.recycle()
        return jpeg
    }
}
