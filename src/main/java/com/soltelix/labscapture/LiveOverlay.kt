package com.soltelix.labscapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The event's overlays so the live host screen can composite the real frames
 * over its preview. The landscape slot is fetched first, then the portrait
 * slot. A missing or undecodable overlay leaves its slot null.
 */
class LiveOverlay {
    /**
     * Compose state, so readers recompose as each fetch lands; only load changes them.
     */
    var landscape by mutableStateOf<Bitmap?>(null)
        private set
    var portrait by mutableStateOf<Bitmap?>(null)
        private set

    // Last (eventId, folderId) loaded — re-entering the screen re-derives the
    // same key, so the overlays aren't dropped and refetched per visit.
    private var loadedFor: String? = null

    fun load(scope: CoroutineScope, client: ApiClient?, eventId: String?, folderId: String?) {
        // Returns without touching loadedFor, so a later call with a client and event still loads.
        if (client == null || eventId == null) return
        // A null folder keys as an empty string after the separator.
        val key = eventId + "|" + (folderId ?: "")
        if (loadedFor == key) return
        // Recorded before fetching, so a failed fetch is not retried for the same key.
        loadedFor = key
        // Cleared so the previous key's overlays never show under the new one.
        landscape = null
        portrait = null
        scope.launch {
            // The fetches run in sequence: portrait starts only after landscape finishes.
            landscape = fetch(client, eventId, folderId, "overlay_3x2")
            portrait = fetch(client, eventId, folderId, "overlay_2x3")
        }
    }

    private suspend fun fetch(
        client: ApiClient,
        eventId: String,
        folderId: String?,
        slot: String,
    ): Bitmap? = withContext(Dispatchers.IO) {
        // Any failure fetching yields null instead of throwing. decodeByteArray itself returns
        // null for bytes it can't decode.
        val jpeg = runCatching { client.fetchOverlay(eventId, folderId, slot) }.getOrNull()
            ?: return@withContext null
        runCatching { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) }.getOrNull()
    }
}
