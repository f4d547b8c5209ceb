/*
 * Wraps a suspended face detection's continuation as a function that resumes it with the detected
 * face list.
 */
package com.soltelix.labscapture

import com.google.mlkit.vision.face.Face

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class FaceDetectResumeWithFacesClosure(private val cont: CancellableContinuation<List<Face>>) : (List<Face>) -> Unit {
    override fun invoke(faces: List<Face>) { cont.resume(faces) }
}
