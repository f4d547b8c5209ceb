package com.soltelix.labscapture

import java.util.HashMap

/**
 * Memoizes ObjectInfo datasets per object handle, so a lookup only runs the
 * fetch for handles it has not seen since the last [clear].
 */
class ObjectInfoCache {
    /**
     * Holds only successful fetches. Entries stay until clear() and are never refreshed.
     */
    private val known = HashMap<Long, Ptp.ObjectInfo>()

    val size: Int get() = known.size

    /**  Returns the cached info, otherwise runs [fetch] and caches a non-null result. */
    fun get(handle: Long, fetch: (Long) -> Ptp.ObjectInfo?): Ptp.ObjectInfo? {
        known[handle]?.let { return it }
        // A null fetch is not cached, so the next lookup for that handle fetches again.
        val fresh = fetch(handle) ?: return null
        known[handle] = fresh
        return fresh
    }

    /**  Non-fetching lookup: null if this handle is not cached. */
    fun peek(handle: Long): Ptp.ObjectInfo? = known[handle]

    fun clear() = known.clear()
}
