package com.soltelix.labscapture

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Which lens the phone camera's viewfinder uses.
 *
 * The choice is kept for the process lifetime and starts at the back lens
 * on each cold launch.
 */
object CameraLens {
    /** Label for the lens-flip control. */
    val SWITCH_LABEL: String
        get() = tr(
            "Switch camera",
            "Cambiar de cámara",
            "Changer de caméra",
            "Trocar de câmera",
            "Kamera wechseln"
        )

    /** The switch shows only where it can do something: a device with both
     *  lenses. */
    fun showSwitch(hasBack: Boolean, hasFront: Boolean): Boolean =
        hasBack && hasFront

    enum class Facing {
        BACK, FRONT;

        fun flipped(): Facing = if (this == BACK) FRONT else BACK

        fun selector(): CameraSelector =
            if (this == BACK) CameraSelector.DEFAULT_BACK_CAMERA
            else CameraSelector.DEFAULT_FRONT_CAMERA
    }

    /**
     * The lens the viewfinder should actually open: the user's choice when
     * this device has it, the other one when it doesn't (never open a
     * black viewfinder), otherwise the choice unchanged.
     */
    fun resolve(preferred: Facing, hasBack: Boolean, hasFront: Boolean): Facing = when {
        // Falls back only when the other lens exists.
        preferred == Facing.FRONT && !hasFront && hasBack -> Facing.BACK
        // With neither lens, the else branch keeps the choice.
        preferred == Facing.BACK && !hasBack && hasFront -> Facing.FRONT
        else -> preferred
    }

    /** Back until the user has flipped within this app launch. */
    var remembered: Facing = Facing.BACK
}

/** Which lenses (back, front) this device has. Unknown (null) until the
 *  camera provider answers. */
@Composable
fun rememberLensAvailability(): State<Pair<Boolean, Boolean>?> {
    val context = LocalContext.current
    val state = remember { mutableStateOf<Pair<Boolean, Boolean>?>(null) }
    // Keyed on Unit, so the provider is queried once while this stays in composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val future = ProcessCameraProvider.getInstance(context)
        // The main executor makes the state write happen on the main thread.
        future.addListener({
            try {
                val provider = future.get()
                // The first value is the back lens, the second the front; callers destructure in
                // that order.
                state.value = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) to
                    provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            } catch (_: Throwable) { /* leave availability unknown */ }
        }, ContextCompat.getMainExecutor(context))
    }
    return state
}
