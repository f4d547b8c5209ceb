/*
 * Description function that returns null for every status chip.
 */
package com.soltelix.labscapture

internal object CaptureStatusUiNoDescriptionClosure : Function1<StatusChip, String?> {
    override fun invoke(chip: StatusChip): String? = null
}
