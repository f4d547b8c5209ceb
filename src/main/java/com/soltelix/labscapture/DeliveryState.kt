package com.soltelix.labscapture

/** Delivery progress of the event in the current session. */
sealed class DeliveryState {
  data object Waiting : DeliveryState()
  /**
   * Only Sending carries data; the other states hold nothing.
   */
  data class Sending(val fraction: Double) : DeliveryState()
  data object Sent : DeliveryState()
  data object Stranded : DeliveryState()
}
