/*
 * Keeps a shared, size-capped thumbnail cache. Its access-order LinkedHashMap drops the least
 * recently used entry once more than MAX are held, and load fills it from decodes on the IO
 * dispatcher.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GroupDetailThumbs {

    private val cache = object : LinkedHashMap<String, android.graphics.Bitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, android.graphics.Bitmap>?): Boolean =
            size > MAX
    }

    fun peek(id: String): android.graphics.Bitmap? = synchronized(cache) { cache[id] }

    suspend fun load(store: AppStore, id: String): android.graphics.Bitmap? {
        peek(id)?.let { return it }
        // A failed decode returns null and is not cached, so later loads try again.
        val image = withContext(Dispatchers.IO) { store.roll.decodeThumbUncached(id) } ?: return null
        synchronized(cache) { cache[id] = image }
        return image
    }

    fun size(): Int = synchronized(cache) { cache.size }

    const val MAX = 150
}
