/*
 * Holds one face key together with its FaceBox as an immutable value.
 */
package com.soltelix.labscapture

data class SelectedFamilyFace(
    val faceKey: String,
    val box: FaceBox
)
