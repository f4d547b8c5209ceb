package com.soltelix.labscapture

import java.util.concurrent.ConcurrentHashMap

/**
 * Which server `version` each photo is currently at, learned from every
 * [EventPhoto] list this app has recorded.
 *
 * In-memory only: after a process death the table starts empty until the
 * next recorded list re-learns the versions.
 */
internal object ServerPhotoVersions {
    /**
     * Concurrent map, so record and version can run on different threads without a lock.
     */
    private val versions = ConcurrentHashMap<String, Int>()

    /** Fold every photo in [photos] that carries a version into the table. */
    fun record(photos: List<EventPhoto>) {
        // A photo with no version keeps its old entry, and a later list overwrites an id even with
        // a lower number.
        for (p in photos) p.version?.let { versions[p.id] = it }
    }

    /** The last-known version for a photo, or null. */
    fun version(photoId: String): Int? = versions[photoId]

    /** Start from nothing. */
    fun clear() = versions.clear()
}
