/*
 * Implemented as a suspend function value taking a CoroutineScope, so an instance can be passed
 * wherever such a block is expected; invoking it runs prepare, then either open or the toast.
 */
package com.soltelix.labscapture

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * Prepares the photo for sharing and opens the share sheet; if preparing fails, a toast
 * says so.
 */
internal class SpotChromeSharePhotoClosure(
    private val context: Context,
    private val bitmap: Bitmap,
    private val fileName: String?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Only a failure thrown by prepare reaches onFailure; an exception from open inside
        // onSuccess is not caught here and propagates to the caller.
        runCatching {
            QuickShare.prepare(context, bitmap, fileName)
        }.onSuccess { uri ->
            QuickShare.open(context, uri)
        }.onFailure {
            Toast.makeText(
                context,
                tr(
                    "The photo could not be prepared for sharing.",
                    "No se pudo preparar la foto para compartirla.",
                    "La photo n’a pas pu être préparée pour le partage.",
                    "Não foi possível preparar a foto para compartilhar.",
                    "Das Foto konnte nicht zum Teilen vorbereitet werden.",
                ),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
