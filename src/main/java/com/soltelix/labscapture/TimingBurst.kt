package com.soltelix.labscapture

/** Timing summary of an import burst. */
data class TimingBurst(
    val seen: Int, val imported: Int, val durationMs: Long,
    val peakQueueDepth: Int, val heapPeakMb: Long, val plugInToFirstPhotoMs: Long?,
)
