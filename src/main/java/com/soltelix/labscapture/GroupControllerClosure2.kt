package com.soltelix.labscapture

/** Callback that always returns null. */
internal object GroupControllerClosure2 : () -> Void? {
    override fun invoke(): Void? = null
}
