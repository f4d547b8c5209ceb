package com.soltelix.labscapture

/**
 * Pure policy for reconnect card recovery: which candidates on the card are at or above the
 * session's watermark for this card and event, and when to look for gaps in received frames.
 */
object CardRecovery {

  /** How long delivery must be quiet before holes are checked. */
  const val HOLE_QUIET_MILLIS = 8_000L

  /**
   * Frame number from the trailing digits of the file name (extension dropped): the last four of
   * them, or null when there are fewer than four.
   */
  fun frameNumber(fileName: String?): Int? {
    // A name without a dot is its own stem; a null or empty stem gives null.
    val stem = fileName?.substringBeforeLast('.')?.takeIf { it.isNotEmpty() } ?: return null
    val digits = stem.takeLastWhile { it.isDigit() }
    if (digits.length < 4) return null
    // Example: "DSC_01234.JPG" gives digits "01234", last four "1234", frame 1234; leading zeros
    // drop, so "0042" gives 42.
    return digits.takeLast(4).toIntOrNull()
  }

  /** Frames seen under this card and event: the lowest and the highest. */
  data class Watermark(
    val card: CardIdentity,
    val eventId: String,
    val firstFrame: Int,
    val lastFrame: Int,
  )

  /** Card identity: camera plus card capacity. */
  data class CardIdentity(val camera: String, val capacity: String) {
    /** An `unknown` capacity on either side matches any capacity of the same camera. */
    fun matches(other: CardIdentity): Boolean {
      if (camera != other.camera) return false
      if (capacity != UNKNOWN_CAPACITY && other.capacity != UNKNOWN_CAPACITY) {
        return capacity == other.capacity
      }
      return true
    }

    companion object {
      const val UNKNOWN_CAPACITY = "unknown"
    }
  }

  /** What connect may do without asking. */
  sealed class Verdict {
    /**
     * The same card reconnected under the same event: [sinceDisconnect] are the candidates at or
     * above the watermark's first frame, [olderOnCard] the rest.
     */
    data class Recover(
      val sinceDisconnect: List<Candidate>,
      val olderOnCard: Int,
    ) : Verdict()
    /** No usable watermark, or nothing at or above it: the number of candidates. */
    data class Ask(
      val unimported: Int,
    ) : Verdict()
    /** No candidates at all. */
    data object Nothing : Verdict()
  }

  data class Candidate(
    val handle: Long,
    val name: String,
    val frame: Int?,
    val capturedMillis: Long?,
  )

  /** Missing frame numbers strictly between the lowest and highest received, at most [limit]. */
  fun holes(received: Set<Int>, limit: Int = 500): List<Int> {
    val low = received.minOrNull() ?: return emptyList()
    val high = received.maxOrNull() ?: return emptyList()
    /**
     * A single frame, or a span over 10,000, gives no holes. Example: {5, 7, 9} gives [6, 8].
     */
    if (high <= low || high - low > 10_000) return emptyList()
    val out = ArrayList<Int>()
    var n = low + 1
    /**
     * Stops at limit, so holes past the first limit missing frames go unreported.
     */
    while (n < high && out.size < limit) {
      if (n !in received) out.add(n)
      n++
    }
    return out
  }

  /**
   * True only with no fetch outstanding and delivery quiet for at least quietMillis.
   */
  fun shouldCheckForHoles(
    millisSinceLastFrame: Long,
    fetchesInFlight: Int,
    quietMillis: Long = HOLE_QUIET_MILLIS,
  ): Boolean = fetchesInFlight == 0 && millisSinceLastFrame >= quietMillis

  fun verdict(
    candidates: List<Candidate>,
    card: CardIdentity?,
    watermark: Watermark?,
    eventId: String?,
  ): Verdict {
    if (candidates.isEmpty()) return Verdict.Nothing
    // Without an identified card and a watermark for this card and event, the engine asks.
    if (card == null || watermark == null || eventId == null ||
      !card.matches(watermark.card) || watermark.eventId != eventId) {
      return Verdict.Ask(candidates.size)
    }
    // Only candidates with a frame at or above the watermark's first frame are recovered.
    val since = candidates.filter { c -> c.frame != null && c.frame >= watermark.firstFrame }
    // Candidates without a frame never qualify; when none qualify, all candidates are asked about.
    if (since.isEmpty()) return Verdict.Ask(candidates.size)
    // Example: 10 candidates, 3 at or above firstFrame, gives Recover with those 3 and olderOnCard
    // 7.
    return Verdict.Recover(since, candidates.size - since.size)
  }

  /**
   * Widens the watermark to include [frame] when it belongs to the same card and event; otherwise
   * starts a new one at [frame]. A null frame leaves [existing] unchanged.
   */
  fun advance(
    existing: Watermark?,
    card: CardIdentity,
    eventId: String,
    frame: Int?,
  ): Watermark? {
    if (frame == null) return existing
    // Any other event or a non-matching card discards the existing watermark.
    if (existing != null && existing.eventId == eventId && card.matches(existing.card)) {
      // The existing card is kept, so an unknown capacity stays unknown.
      return existing.copy(
        firstFrame = minOf(existing.firstFrame, frame),
        lastFrame = maxOf(existing.lastFrame, frame),
      )
    }
    return Watermark(card, eventId, frame, frame)
  }
}
