package com.soltelix.labscapture

import kotlin.math.roundToLong

/**
 * Keeps the best estimate the **arrivals alone** can give of the camera's
 * one-second-quantised clock ([GroupMembership] offset): the lowest lag
 * seen over successive camera-path deliveries.
 *
 * Input is the row fields rebased to UTC ([GroupMembership.asUtcMillis]).
 */
class ShotClockEstimator {

  /** Lowest per-file lag observed so far (+ this run's seed). */
  var minLagSeconds: Double? = null
    private set

  /** The seed the current run started from, if any. */
  var seedLagSeconds: Double? = null
    private set

  fun reset() {
    minLagSeconds = null
    seedLagSeconds = null
  }

  /**
   * Seed the estimate. A re-seed with the same value does not reset the
   * run. The seed becomes the running minimum immediately, so there is an
   * answer before any camera file has landed.
   */
  fun seed(lagSeconds: Double) {
    // An equal re-seed returns here, so lags observed since the first seed keep their lower
    // minimum.
    if (seedLagSeconds == lagSeconds) return
    seedLagSeconds = lagSeconds
    // A different seed replaces the running minimum, even one lower than it.
    minLagSeconds = lagSeconds
  }

  /**
   * Fold one camera-path delivery into the estimate. [exifAsUtcMillis] is
   * the row's EXIF instant pinned as UTC ([GroupMembership.asUtcMillis]);
   * [arrivedAtMillis] the app-side arrival stamp.
   *
   * The seed is a *bound*, not just a starting value: a lag more than
   * [MAX_LOWERING_SECONDS] below it is refused and returns false. Any
   * accepted lag returns true.
   */
  fun observe(exifAsUtcMillis: Long, arrivedAtMillis: Long): Boolean {
    // Seconds, positive when the file arrived after its EXIF instant: EXIF 12:00:00.000 arriving
    // 12:00:03.400 gives 3.4.
    val lag = (arrivedAtMillis - exifAsUtcMillis) / 1_000.0
    val seed = seedLagSeconds
    // With seed 5.0 the floor is -55.0: a lag of -55.0 is accepted, -55.5 refused. With no seed
    // every lag is accepted.
    if (seed != null && lag < seed - MAX_LOWERING_SECONDS) return false
    val current = minLagSeconds
    minLagSeconds = minOf(current ?: lag, lag)
    return true
  }

  /** Current estimate of the camera's whole-second clock lead. */
  val offsetSeconds: Int? get() = minLagSeconds?.roundToLong()?.toInt()

  /**
   * A file's shot instant under the current estimate, or null while there
   * is none. Pure [GroupMembership.shotInstant].
   */
  fun shotInstant(exifAsUtcMillis: Long): Long? =
    offsetSeconds?.let { GroupMembership.shotInstant(exifAsUtcMillis, it) }

  companion object {
    /** The tolerated shortfall of a single measured lag below the seed. */
    const val MAX_LOWERING_SECONDS = 60.0
  }
}
