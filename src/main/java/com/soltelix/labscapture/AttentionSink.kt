package com.soltelix.labscapture

/**
 * Receiver for attention items raised and resolved during capture.
 */
interface AttentionSink {
    fun raise(item: AttentionItem)
    fun resolve(key: String)
    /** Every spot of this photo has a disposition: confirmed or refused. */
    fun spotsSettled(photoId: String, confirmed: Int, refused: Int)
}
