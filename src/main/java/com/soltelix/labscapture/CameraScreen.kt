/*
 * Builds the phone's capture screen in Compose. It binds a CameraX preview and an in-memory
 * ImageCapture to the composition's lifecycle owner for the lens that the availability check and
 * the remembered facing resolve to. It lays the preview, the overlay and the control band inside
 * the frame CaptureFrame computes from the available size. An orientation listener writes
 * deviceAngle, which both the capture use case and the overlay's rotation read. A shutter tap
 * stamps the tap time, names the file from it and hands a CameraScreenDeliverJpegClosure to
 * takePicture on a single-thread executor. toJpegBytes copies an in-memory capture's JPEG out of
 * its plane.
 */
package com.soltelix.labscapture

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The phone camera: the live preview framed as the photo will be, the event's overlay over the
 * frame, and a band below with the gallery button, the shutter and (with two lenses) the lens flip.
 * A shutter tap hands the JPEG to [onCaptured] on the camera's own thread, with the tap instant
 * stamped for [PhoneShutterTap].
 */
@Composable
fun CameraScreen(
    galleryThumb: Bitmap?,
    onOpenGallery: () -> Unit,
    onCaptured: (ByteArray, String) -> Unit,
    liveOverlay: LiveOverlay,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One single-thread executor per visit receives the capture callbacks; the effect keyed on it
    // returns CameraScreenShutdownExecutorClosure as its dispose step, which runs when the screen
    // leaves composition.
    val executor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(executor) { CameraScreenShutdownExecutorClosure(executor) }
    val imageCapture = remember {
        // Remembered so the same use case survives recompositions and lens flips; each rebinding
        // below reattaches this instance alongside a fresh Preview.
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
    }
    // Starts at 0 until the orientation listener reports; the overlay reads intValue, so each new
    // angle recomposes the overlay box and its rotation.
    val deviceAngle = remember { mutableIntStateOf(0) }
    DisposableEffect(imageCapture) {
        // The listener is enabled as the effect starts, and the returned
        // CameraScreenDisableOrientationClosure is the dispose step that runs when imageCapture's
        // effect leaves.
        val listener = CameraScreenTrackOrientationClosure(context, imageCapture, deviceAngle)
        listener.enable()
        CameraScreenDisableOrientationClosure(listener)
    }
    val lenses by rememberLensAvailability()
    // Taken from CameraLens.remembered, so the facing chosen on an earlier visit is where this one
    // starts.
    var facing by remember { mutableStateOf(CameraLens.remembered) }
    // Stays null until the lens availability is known, and no camera is bound while it is null.
    val lens = lenses?.let { (hasBack, hasFront) -> CameraLens.resolve(facing, hasBack, hasFront) }
    val previewView = remember { PreviewView(context) }
    // Keyed on lens, so a flip disposes the old binding and binds again; the listener runs on the
    // main executor because CameraX binding must happen on the main thread.
    DisposableEffect(lens) {
        val future = ProcessCameraProvider.getInstance(context)
        if (lens != null) future.addListener({
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val provider = future.get()
            // Unbinding everything first keeps a previous lens's use cases from staying attached
            // when the new selector binds.
            provider.unbindAll()
            try {
                provider.bindToLifecycle(lifecycleOwner, lens.selector(), preview, imageCapture)
            } catch (e: Exception) {
                // A failed bind is logged rather than thrown, so the screen stays up with no live
                // preview.
                Tlog.w("camera: could not open the ${lens.name.lowercase(Locale.ROOT)} lens", e)
            }
        }, ContextCompat.getMainExecutor(context))
        // Unbinds through the same provider future, again on the main thread; skipped when lens
        // was null since nothing was bound then.
        onDispose { if (lens != null) future.addListener({ future.get().unbindAll() }, ContextCompat.getMainExecutor(context)) }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // The frame is computed in dp from the constraints, and both the preview box and the
        // overlay box are placed from it.
        val frame = CaptureFrame.frame(maxWidth.value, maxHeight.value, CaptureFrame.screenAspect(null, null))
        Box(
            Modifier.offset(frame.left.dp, frame.top.dp).size(frame.width.dp, frame.height.dp),
            contentAlignment = Alignment.Center,
        ) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            // The guide picks landscape or portrait artwork and its rotation; when the chosen
            // bitmap is null no overlay is drawn, and FillBounds stretches it to the box.
            val guide = CaptureOrientation.guide(deviceAngle.intValue)
            val overlay = if (guide.usesLandscapeArtwork) liveOverlay.landscape else liveOverlay.portrait
            if (overlay != null) {
                val (boxWidth, boxHeight) = CaptureFrame.overlayBox(frame, guide)
                Image(
                    overlay.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.size(boxWidth.dp, boxHeight.dp).rotate(guide.rotationDegrees)
                        .testTagId("camera.overlay"),
                    contentScale = ContentScale.FillBounds,
                )
            }
        }

        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(CaptureFrame.CONTROL_BAND_DP.dp)
                .padding(horizontal = 28.dp),
        ) {
            Box(
                Modifier.align(Alignment.CenterStart).size(56.dp).clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF222B31)).clickable(onClick = onOpenGallery)
                    .testTagId("camera.gallery"),
            ) {
                if (galleryThumb != null) Image(
                    galleryThumb.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
            }
            Box(
                Modifier.align(Alignment.Center).size(76.dp).border(4.dp, Color.White, CircleShape)
                    .padding(8.dp).clip(CircleShape).background(Color.White)
                    .clickable {
                        // The time is read once so the file name and PhoneShutterTap share one
                        // instant; the milliseconds in the name keep two taps within one second
                        // apart, and Locale.US keeps the digits ASCII.
                        val tapAt = System.currentTimeMillis()
                        val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(tapAt)) + ".jpg"
                        // Delivery runs on the executor, so onCaptured is called on that thread,
                        // wrapped in PhoneShutterTap.during with the tap time.
                        imageCapture.takePicture(executor, CameraScreenDeliverJpegClosure(
                            { bytes, shot -> PhoneShutterTap.during(tapAt) { onCaptured(bytes, shot) } }, name))
                    }
                    .semantics { contentDescription = CameraButton.LABEL }
                    .testTagId("camera.shutter"),
            )
            // While availability is unknown, both lenses count as absent, so the switch stays
            // hidden.
            val (hasBack, hasFront) = lenses ?: (false to false)
            if (CameraLens.showSwitch(hasBack, hasFront)) Box(
                Modifier.align(Alignment.CenterEnd).size(56.dp).clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.2f))
                    .clickable { facing = facing.flipped(); CameraLens.remembered = facing }
                    .semantics { contentDescription = CameraLens.SWITCH_LABEL }
                    .testTagId("camera.flip"),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Cameraswitch, contentDescription = null, tint = Color.White) }
        }
    }
}

/** The JPEG of an in-memory capture: the bytes of its one plane. */
fun ImageProxy.toJpegBytes(): ByteArray {
    // Working on a duplicate leaves the proxy's own buffer position alone; rewind reads from the
    // start whatever position it held.
    val buffer = planes[0].buffer.duplicate()
    buffer.rewind()
    return ByteArray(buffer.remaining()).also { buffer.get(it) }
}
