/*
 * Runs ML Kit QR detection on CameraX analysis frames and passes the first non-blank decoded value
 * to onDetected. The delivered flag is read on the analysis path and set in the scanner callback.
 * Once it is set, later frames are ignored until reset clears it.
 */
package com.soltelix.labscapture

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * ML Kit barcode analyzer, QR formats only.
 *
 * Fires [onDetected] once per instance; [reset] re-arms detection. Operates on
 * whole frames, without cropping.
 */
class QrFrameAnalyzer(private val onDetected: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build(),
    )

    @Volatile
    private var delivered = false

    fun reset() {
        delivered = false
    }

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        val media = imageProxy.image
        // Frames with no image, or frames that arrive after delivery, are closed at once so the
        // camera can supply the next one.
        if (media == null || delivered) {
            imageProxy.close()
            return
        }
        val image = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
        // The frame stays open until ML Kit finishes, then the complete listener closes it whether
        // detection succeeded or failed.
        scanner.process(image)
            .addOnSuccessListener { codes ->
                val raw = codes.firstNotNullOfOrNull { it.rawValue?.takeIf(String::isNotBlank) }
                // The flag is checked again here so a result that arrives after a code was already
                // reported is dropped.
                if (raw != null && !delivered) {
                    delivered = true
                    onDetected(raw)
                }
            }
            .addOnFailureListener { Tlog.w("qr scan: analyze failed", it) }
            .addOnCompleteListener { imageProxy.close() }
    }
}
