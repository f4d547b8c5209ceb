package com.soltelix.labscapture

// A phone-side capture event; extra() flattens it into event fields,
// optionally including the camera identity.
data class CameraEvent(
    val name: String,
    val camera: String,
    val state: String,
    val reason: String,
    val unreadable: Int,
    val suspiciouslySmall: Int,
    val identity: CameraIdentity? = null
) {
    fun extra(dropped: Int): Map<String, Any> {
        // linkedMapOf keeps insertion order, so fixed fields come first and optional ones follow.
        val extra = linkedMapOf<String, Any>(
            "eventName" to name,
            "cameraName" to camera,
            "stateLabel" to state,
            "reason" to reason,
            "unreadableCount" to unreadable,
            "smallCount" to suspiciouslySmall
        )
        // A count of zero or less leaves the key out instead of writing zero.
        if (dropped > 0) extra["droppedBefore"] = dropped
        // Identity fields are best effort; a failure leaves them out.
        runCatching { identity?.eventFields() }.getOrNull()?.let(extra::putAll)
        return extra
    }
}
