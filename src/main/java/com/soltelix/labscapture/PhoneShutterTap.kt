package com.soltelix.labscapture

/**
 * The instant the phone's shutter button was pressed, stamped on the current
 * thread so code running while it is stamped can read it.
 */
object PhoneShutterTap {
    /** Thread-confined: a stamp is only seen by the thread that set it. */
    private val current = ThreadLocal<Long?>()

    /** The tap instant stamped on this thread, or null when none is stamped. */
    fun atMillis(): Long? = current.get()

    /** Stamps [tapAtMillis] for the duration of [block], then clears it. */
    fun <T> during(tapAtMillis: Long, block: () -> T): T {
        publish(tapAtMillis)
        // The finally clears the stamp even when block throws, so it never outlives the block.
        try {
            return block()
        } finally {
            publish(null)
        }
    }

    /** Stamps [tapAtMillis] until cleared; null clears the stamp. */
    fun publish(tapAtMillis: Long?) {
        if (tapAtMillis == null) {
            // remove() drops this thread's entry instead of keeping a null value.
            current.remove()
        } else {
            current.set(tapAtMillis)
        }
    }
}
