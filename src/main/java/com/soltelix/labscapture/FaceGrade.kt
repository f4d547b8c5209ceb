package com.soltelix.labscapture

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The on-phone face-quality grade. The eye distance drives the verdict; head
 * pose adds reasons.
 */
object FaceGrade {
    /** Inter-eye distance (image px) at which a face recognition-matches. */
    const val MATCH_INTER_EYE_PX = 24f
    /** Inter-eye distance (image px) at which a face is good enough to enrol as a new identity. */
    const val ENROL_INTER_EYE_PX = 80f

    /**
     * Head turn (yaw or pitch), in degrees, past which a face counts as turned away.
     */
    const val TURNED_AWAY_DEGREES = 34.377f

    /**
     * A face's recognition grade and the reasons why.
     *
     *  - "reject":  too small to recognise.
     *  - "match":   big enough to recognise, but too small or too turned to enrol.
     *  - "enroll":  big enough and facing the camera; good enough to enrol.
     */
    data class Verdict(
        val grade: String,
        val reasons: List<String>,
    )

    /**
     * Inter-eye pixel distance, estimated from the face bounding box when the detector gave no
     * eye landmarks: a face's eye separation runs roughly 0.4 of its width.
     */
    fun interEyeOrEstimate(face: DetectedFace): Float =
        face.interEyePx ?: (face.box.w * 0.4f)

    /** Grades one face from its pose and its eye size. */
    fun grade(face: DetectedFace): Verdict {
        val reasons = mutableListOf<String>()
        /**
         * Without eye landmarks the size comes from the box width, e.g. a 100 px wide box gives
         * 40.
         */
        val ied = interEyeOrEstimate(face)
        /**
         * A missing yaw or pitch adds no reason.
         */
        face.yawDegrees?.let {
            if (abs(it) > TURNED_AWAY_DEGREES) reasons += "turned away from the camera"
        }
        face.pitchDegrees?.let {
            if (abs(it) > TURNED_AWAY_DEGREES) reasons += "looking up or down"
        }
        /**
         * Size decides first, so pose only turns an enrol-sized face into "match". A "reject"
         * still lists any pose reasons.
         */
        val grade = when {
            ied < MATCH_INTER_EYE_PX -> { reasons += "too small to recognise"; "reject" }
            ied < ENROL_INTER_EYE_PX -> { reasons += "small, good enough to deliver this photo"; "match" }
            else -> if (reasons.isEmpty()) "enroll" else "match"
        }
        return Verdict(grade, reasons)
    }

    /**
     * How identifiable a face is, 0 to 100. Size (inter-eye distance) weighs most;
     * head turn lowers the score smoothly up to [TURNED_AWAY_DEGREES].
     */
    fun score(face: DetectedFace): Int {
        // Size saturates at 160 px. Pitch is ignored here, and a missing yaw scores as fully
        // facing.
        val size = min(1f, interEyeOrEstimate(face) / 160f)
        val turn = 1f - min(1f, abs(face.yawDegrees ?: 0f) / TURNED_AWAY_DEGREES)
        val raw = 55f * size + 25f * turn
        // The raw maximum is 80, hence the division. Example: 80 px eyes facing straight gives 44
        // + 25 = 69 → 86.
        return (raw / 80f * 100f).roundToInt().coerceIn(0, 100)
    }
}
