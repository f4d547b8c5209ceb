package com.soltelix.labscapture

/**
 * Never adopt a key the server reports as not bound. Only an explicit false
 * drops the key; null keeps the sent key.
 */
object SignInKeys {
  /**
   * Null keeps sentKey; a null sentKey gives null either way.
   */
  fun keyToAdopt(sentKey: String?, keyBound: Boolean?): String? =
    if (keyBound == false) null else sentKey
}
