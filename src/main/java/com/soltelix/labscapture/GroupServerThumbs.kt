package com.soltelix.labscapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Miniaturas de las fotos ya subidas, bajadas del endpoint de media del evento.
 *
 * Cache LRU en memoria de hasta 60 miniaturas.
 */
object GroupServerThumbs {

    private val cache = object : LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?) = size > 60
    }

    /** La miniatura de esta foto, o null si no se pudo bajar o decodificar. */
    suspend fun image(store: AppStore, photoId: String): Bitmap? {
        synchronized(cache) { cache[photoId]?.let { return it } }
        val bytes = GroupNet.orNull {
            store.eventMediaBytes("/api/media/$photoId?size=thumb")
        } ?: return null
        val bitmap = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } ?: return null
        synchronized(cache) { cache[photoId] = bitmap }
        return bitmap
    }
}
