package com.soltelix.labscapture

/**
 * One command for the printer: its 32-byte [frame] and the [payload] sent after it
 * (empty for a query). [label] names it in logs and reports, e.g. "STATUS" or "INFO MQTY".
 */
class DnpCommand(val label: String, val frame: ByteArray, val payload: ByteArray = ByteArray(0)) {
    val totalBytes: Int get() = frame.size + payload.size
}
