package com.soltelix.labscapture

// Whether to stay on the current server address or switch to another one, and if so why.
interface AddressDecision {
  /** Stay on the current address. */
  object Keep : AddressDecision

  /** Switch to another address, for the given [reason]. */
  data class Switch(val reason: String) : AddressDecision
}
