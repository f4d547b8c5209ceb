package com.soltelix.labscapture

import java.util.Locale
import kotlin.math.roundToInt

/**
 * The single-file shrink rule: most frames travel as an unmodified
 * original; a picture that is too large in bytes or whose long side is
 * above [COPY_ABOVE_LONG_SIDE] gets an on-device copy.
 * Pure so the capture service and its tests share one definition.
 */
object ShrinkRule {
  const val SERVER_MAX_BYTES = 50L * 1024 * 1024
  /** Event size: long side of the copy at most this. */
  const val COPY_LONG_SIDE = 4_500
  /** Beyond this long side a copy is produced even under the byte cap. */
  const val COPY_ABOVE_LONG_SIDE = 9_000
  const val JPEG_QUALITY = 92
  /** Above this size in bytes a copy is produced. */
  const val COPY_ABOVE_BYTES = 16L * 1024 * 1024

  /** Does this original travel as a copy instead? */
  fun needsCopy(sizeBytes: Long, longSide: Int?): Boolean =
    sizeBytes > COPY_ABOVE_BYTES || (longSide ?: 0) > COPY_ABOVE_LONG_SIDE

  /** Copy dimensions: long side at most [COPY_LONG_SIDE], aspect kept. */
  fun copySize(width: Int, height: Int): Pair<Int, Int> {
    val longSide = maxOf(width, height)
    // Already within the cap: returned unchanged, never enlarged.
    if (longSide <= COPY_LONG_SIDE) return width to height
    // 6000×4000 gives scale 0.75, so the copy is 4500×3000.
    val scale = COPY_LONG_SIDE.toDouble() / longSide
    // maxOf(1, …) keeps a very thin side from rounding to zero pixels.
    return maxOf(1, (width * scale).roundToInt()) to maxOf(1, (height * scale).roundToInt())
  }

  /**
   * Locale.US keeps a dot as the decimal sign in every device locale; 6,500,000 bytes gives "6.2
   * MB".
   */
  fun formatMb(bytes: Long): String =
    String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)

  fun sizeChange(before: Long, after: Long): String = "${formatMb(before)} → ${formatMb(after)}"

  fun note(longSide: Int): String =
    "Sent an event-size copy ($longSide px). Original untouched."
}
