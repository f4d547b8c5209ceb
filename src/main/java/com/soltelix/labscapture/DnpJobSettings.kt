package com.soltelix.labscapture

/** What to print and how. */
data class DnpJobSettings(
    val copies: Int,
    val finish: DnpFinish = DnpFinish.GLOSSY,
    /** Frame pixels. */
    val width: Int = 1266,
    val height: Int = 1836,
    /** The job's multicut setting. */
    val multicut: Int = 48,
)
