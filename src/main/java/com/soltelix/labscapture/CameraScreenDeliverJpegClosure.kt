package com.soltelix.labscapture

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy

/**
 * Passes the JPEG bytes of an in-memory CameraX capture to [onCapture], together with [name]. If the frame cannot
 * be read, it is dropped and the app keeps running.
 */
class CameraScreenDeliverJpegClosure internal constructor(
    private val onCapture: (ByteArray, String) -> Unit,
    private val name: String,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        try {
            // The bytes are copied before close() runs, so onCapture never sees a buffer that has
            // been released.
            onCapture(image.toJpegBytes(), name)
        } catch (e: Throwable) {
            // A read/encode failure just drops this one frame; never crash the capture view.
            Tlog.w("camera: could not read the captured frame", e)
        } finally {
            // The proxy is closed on every path. CameraX delivers no further images while captured
            // ones stay open.
            image.close()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        // A failed capture only logs; onCapture is never called for it.
        Tlog.w("camera: capture failed", exception)
    }
}
