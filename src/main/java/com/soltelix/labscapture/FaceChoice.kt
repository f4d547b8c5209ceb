package com.soltelix.labscapture

/**
 * What the operator decided for one face.
 */
sealed interface FaceChoice {
    /** A known person, by id. */
    data class Person(val personId: String) : FaceChoice
    /** A face not matched to a known person. */
    object New : FaceChoice
    /** The operator is unsure about this face. */
    object Unsure : FaceChoice
}
