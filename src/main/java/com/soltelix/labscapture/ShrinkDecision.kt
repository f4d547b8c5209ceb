package com.soltelix.labscapture

/** The decision for pictures which may not be sent unchanged. */
sealed class ShrinkDecision {
  object SendOriginal : ShrinkDecision()
  /**
   * A plain class holding a ByteArray: two copies compare equal only when they are the same
   * object.
   */
  class SendCopy(
    val jpeg: ByteArray,
    val longSide: Int,
    /** "6.2 MB → 2.4 MB", one decimal, 1 MB = 1,048,576 bytes. */
    val sizeText: String,
    /** The record's note: made on-device, original untouched. */
    val note: String,
  ) : ShrinkDecision()
  /** Could neither be sent unchanged nor shrunk. */
  object TooBigNoCopy : ShrinkDecision()
}
