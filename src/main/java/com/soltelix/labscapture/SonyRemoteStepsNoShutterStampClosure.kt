/*
 * Singleton function object; its Nothing? result lets it fit wherever a nullable-returning lambda
 * is expected.
 */
package com.soltelix.labscapture

/** Always answers null. */
internal object SonyRemoteStepsNoShutterStampClosure : () -> Nothing? {
    /**
     * Null is the only value of type Nothing?, so no other result can compile.
     */
    override fun invoke(): Nothing? = null
}
