package com.soltelix.labscapture

/**
 * The commands of one print job, in the order the printer takes them: copies,
 * cutter, overcoat, multicut, print speed when set, the Y, M and C planes, then
 * [START].
 */
object DnpJob {
    /** Starts the print; sent last, once the planes are in. */
    val START: DnpCommand = DnpFrame.query("CNTRL", "START")

    fun commands(settings: DnpJobSettings, planes: DnpPlanes): List<DnpCommand> = buildList {
        add(DnpFrame.numeric("CNTRL", "QTY", settings.copies))
        add(DnpFrame.numeric("CNTRL", "CUTTER", DnpTuning.CUTTER))
        add(DnpFrame.numeric("CNTRL", "OVERCOAT", settings.finish.overcoat))
        add(DnpFrame.numeric("IMAGE", "MULTICUT", settings.multicut))
        if (DnpTuning.PRINT_SPEED >= 0) add(DnpFrame.numeric("CNTRL", "PRINTSPEED", DnpTuning.PRINT_SPEED))
        for (plane in DnpTuning.PLANE_ORDER) {
            val bytes = DnpFrame.plane(planes.plane(plane), planes.width, planes.height)
            val length = if (DnpTuning.LENGTH_COUNTS_TRAILER) bytes.size else bytes.size - DnpTuning.TRAILER_ZERO_BYTES
            add(DnpFrame.command("IMAGE", plane.commandArg, bytes, length))
        }
        add(START)
    }
}
