// Stand-in for ML Kit barcode scanning (its model lives in the phone's native libraries): the QR
// codes in a picture are read with ZXing, the served decoder.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0
        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = more.fold(format) { a, b -> a or b } }
        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    /**
     * The task is already complete when returned, whereas ML Kit finishes its scan in the
     * background.
     */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        Tasks.forResult(read(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun read(image: InputImage): List<Barcode> {
        // Only QR codes are read, and at most one per picture, whereas ML Kit decodes every
        // requested format and can return several.
        if (options.formats and Barcode.FORMAT_QR_CODE == 0) return emptyList()
        val source = luminance(image) ?: return emptyList()
        return try {
            listOf(Barcode(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text))
        } catch (_: NotFoundException) {
            emptyList()
        } catch (_: com.google.zxing.ChecksumException) {
            emptyList()
        } catch (_: com.google.zxing.FormatException) {
            emptyList()
        }
    }

    private fun luminance(image: InputImage): LuminanceSource? {
        image.bitmap?.let { b ->
            val argb = IntArray(b.width * b.height)
            b.getPixels(argb, 0, b.width, 0, 0, b.width, b.height)
            return RGBLuminanceSource(b.width, b.height, argb)
        }
        val media = image.mediaImage ?: return null
        val plane = media.planes[0]
        val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.duplicate().get(it) }
        return PlanarYUVLuminanceSource(bytes, plane.rowStride, media.height, 0, 0, media.width, media.height, false)
    }
}

object BarcodeScanning {
    @JvmStatic fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
