package com.soltelix.labscapture

/**
 * A one-time UI gate over two injected primitives: a flag read and a flag
 * write.
 */
class ShownOnce(
  private val read: () -> Boolean,
  private val write: () -> Unit,
) {
  /**
   * True the first time it is called after the flag is read false.
   *
   * Synchronised so that read-then-write is atomic: concurrent callers
   * cannot all win.
   */
  @Synchronized
  fun take(): Boolean {
    // The lock makes read and write one step; write runs only after a false read.
    if (read()) return false
    write()
    return true
  }
}
