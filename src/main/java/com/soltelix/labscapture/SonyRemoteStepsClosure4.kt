package com.soltelix.labscapture

/** Always answers null. */
internal object SonyRemoteStepsClosure4 : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
