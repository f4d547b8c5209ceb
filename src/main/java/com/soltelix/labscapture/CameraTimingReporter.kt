package com.soltelix.labscapture

import android.os.Handler
import android.os.Looper

/**
 * The session every plug-in on this device reports into, held
 * process-wide.
 *
 * Injected seams: the timer goes through Handler(mainLooper), and the
 * camera facts come from [LastCamera]'s memory.
 */
object CameraTimingReporter {
    /**
     * Each scheduled action runs on the main thread, and its cancel removes only that runnable.
     * Identity is read when asked, and a missing or non-String value becomes null.
     */
    val session =
        CameraTimingSession(
            schedule = { delayMs, action ->
                val handler = Handler(Looper.getMainLooper())
                val runnable = Runnable { action() }
                handler.postDelayed(runnable, delayMs)
                // Returns a cancel callback for the scheduled action.
                val cancel = { handler.removeCallbacks(runnable) }
                cancel
            },
            identity = {
                val last = LastCamera.memory.fact(System.currentTimeMillis())
                Pair(last?.get("name") as? String, last?.get("cameraModelName") as? String)
            },
        )
}
