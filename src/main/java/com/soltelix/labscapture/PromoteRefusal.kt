package com.soltelix.labscapture

/**
 * What the server can answer instead of a promoted reference face. Each
 * reason is a different failure, so callers can tell the shooter the next step.
 *
 * [wire] is the server's token for the refusal. Unknown tokens map to null
 * and the caller decides how to degrade.
 */
enum class PromoteRefusal(val wire: String) {
    /**
     * Each wire value must stay unique and match the server's token exactly, because fromWire
     * returns the first entry that matches.
     */
    NO_BIOMETRIC_CONSENT("no_biometric_consent"),
    DOES_NOT_RESEMBLE("does_not_resemble"),
    NOT_SPOTTED("not_spotted"),
    /** The face-matching vendor is unavailable. */
    VENDOR_UNAVAILABLE("vendor_unavailable"),
    /** No usable face (`face_unusable`). */
    FACE_UNUSABLE("face_unusable"),
    /** The original photo is missing. */
    ORIGINAL_MISSING("original_missing"),
    /** The reference limit has been reached. */
    REFERENCE_LIMIT("reference_limit"),
    /** Another promotion is in progress. */
    BUSY("busy"),
    /** Face matching is not available on the server. */
    FACE_MATCHING_UNAVAILABLE("face_matching_unavailable");

    /**
     * The comparison is exact and case-sensitive, so "BUSY" or " busy" map to null.
     */
    companion object {
        /** Unknown token → null. */
        fun fromWire(value: String): PromoteRefusal? = entries.firstOrNull { it.wire == value }
    }
}
