package com.soltelix.labscapture

/**
 * Measurement bookkeeping: the tester stamps the wall-clock instant they
 * pressed the shutter, and the capture path reports the instant it first
 * reacted to each *new* object handle.
 */
class ShutterTracker {
  /**
   * Volatile, so a stamp written on one thread is seen by sinceStamp and firstSight on another.
   */
  @Volatile
  private var lastStamp: Long? = null
  /**
   * Never cleared: a handle reported once stays silent for the rest of the run.
   */
  private val sighted = HashSet<Long>()

  /** Stamp the shutter press, to the millisecond, for the event log. */
  fun stamp(nowMillis: Long): String {
    lastStamp = nowMillis
    return "shutter stamp: the tester pressed the shutter now"
  }

  /** The gap since the last stamp, or null when there is none. */
  fun sinceStamp(nowMillis: Long): Long? = lastStamp?.let { nowMillis - it }

  /**
   * The report for a handle this path reacts to, or null once it has
   * been reported already. Handles are reported once each for the whole
   * run.
   */
  @Synchronized
  fun firstSight(source: String, handle: Long, nowMillis: Long): String? {
    // A repeat handle returns null here; a new one is recorded even when there is no stamp.
    if (!sighted.add(handle)) return null
    val object_ = NikonExperiments.hex32(handle)
    val stamp = lastStamp ?: return "$source first saw new object $object_ " +
        "(no shutter stamp to measure from)"
    return "$source first saw new object $object_ ${nowMillis - stamp} ms after the shutter stamp"
  }
}
