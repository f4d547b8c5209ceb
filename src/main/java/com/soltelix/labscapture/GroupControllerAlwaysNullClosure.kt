package com.soltelix.labscapture

/** Callback that always returns null. */
internal object GroupControllerAlwaysNullClosure : () -> Void? {
    override fun invoke(): Void? = null
}
