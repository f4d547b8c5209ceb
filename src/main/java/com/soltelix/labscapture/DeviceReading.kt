package com.soltelix.labscapture

/**
 * One device reading: free storage, power-save state and free space where
 * the library lives.
 */
private class DeviceReading(
    val freeBytes: Long?,
    val powerSave: Boolean,
    val libraryFreeBytes: Long?,
)
