/*
 * Adapts a suspended face detection to a Tasks API failure listener, resuming its coroutine by
 * throwing the reported exception.
 */
package com.soltelix.labscapture

import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.face.Face

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class FaceDetectResumeWithErrorClosure(private val cont: CancellableContinuation<List<Face>>) : OnFailureListener {
    override fun onFailure(it: Exception) { cont.resumeWithException(it) }
}
