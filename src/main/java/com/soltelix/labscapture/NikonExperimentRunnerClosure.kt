package com.soltelix.labscapture

internal object NikonExperimentRunnerClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
