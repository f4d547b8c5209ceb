package com.soltelix.labscapture

internal object CaptureStatusUiStatusChipRowClosure1x1 : Function1<StatusChip, String?> {
    override fun invoke(chip: StatusChip): String? = null
}
