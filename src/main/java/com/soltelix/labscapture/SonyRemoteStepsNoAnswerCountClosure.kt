package com.soltelix.labscapture

/** Int addition, used as a reducer. */
internal object SonyRemoteStepsNoAnswerCountClosure : (Int, Int) -> Int {
    /**
     * Int overflow wraps silently; for example, Int.MAX_VALUE plus 1 gives Int.MIN_VALUE.
     */
    override fun invoke(first: Int, second: Int): Int = first + second
}
