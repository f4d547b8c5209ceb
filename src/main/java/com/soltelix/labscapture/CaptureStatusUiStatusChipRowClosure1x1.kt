package com.soltelix.labscapture

internal object CaptureStatusUiStatusChipRowClosure1x1 : Function1<StatusChip, Void?> {
    override fun invoke(chip: StatusChip): Void? = null
}
