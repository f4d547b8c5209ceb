package com.soltelix.labscapture

/**
 * The kind of a guardian sample dot, each with the tag it is known by.
 */
enum class SpotDotKind(val tag: String) {
    SPOTTED("spotted"),
    SUGGESTED("suggested"),
    PENDING("pending"),
    GRAY("gray"),
    ;

    /**
     * PICKED_DP is 3 dp larger than DOT_DP, marking the picked dot among the others.
     */
    companion object {
        /** The dot's diameter. */
        const val DOT_DP = 8

        /** The picked dot is drawn larger than the others. */
        const val PICKED_DP = 11
    }
}
