package com.soltelix.labscapture

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes at 2400px (falling back to the second file) and fills the cache on the main thread. */
internal class RollBeginDecodeClosure(
    private val file: File,
    private val fallback: File,
    private val roll: Roll,
    private val id: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs on the caller's dispatcher. The fallback file is decoded only when the first decode
        // returns null.
        val image = Roll.decode(file, 2400) ?: Roll.decode(fallback, 2400)
        withContext(Dispatchers.Main) {
            // The id is cleared even when both decodes fail. The tick moves only when an image was
            // stored.
            roll.decoding.remove(id)
            if (image != null) {
                roll.remember(id, image)
                roll.cacheTick++
            }
        }
    }
}
