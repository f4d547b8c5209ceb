package com.soltelix.labscapture

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hands one photo to another app via the system share sheet: an image [Intent.EXTRA_STREAM]
 * plus a ClipData. Nothing here touches the network; the photo is written as a JPEG to a
 * cache file and shared through the FileProvider.
 */
object QuickShare {
    private const val DIR = "quick-share"

    /**
     * The cache filename for a shared photo: only letters, digits, `-` and `_` from the
     * photo's own name (without its extension) survive, everything else becomes `_`.
     * Outer underscores are trimmed, the result is capped at 60 characters, and an empty
     * result falls back to "photo".
     */
    fun safeBase(name: String?): String {
        // Only the last dot splits off the extension, so "a.b.jpg" keeps "a.b", which becomes
        // "a_b". A name with no dot is kept whole.
        val base = (name ?: "").substringBeforeLast('.')
        // isLetterOrDigit also accepts non-ASCII letters, so those stay in the name.
        val clean = base.map { c -> if (c.isLetterOrDigit() || c == '-' || c == '_') c else '_' }
            .joinToString("")
            .trim('_')
            .take(60)
        // This covers a null name, an empty name, and a name with no usable characters: "???.jpg"
        // gives "photo".
        return clean.ifEmpty { "photo" }
    }

    /** Writes [bitmap] to a cache file and returns a FileProvider [Uri] to share. */
    suspend fun prepare(context: Context, bitmap: Bitmap, name: String?): Uri =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, DIR).apply { mkdirs() }
            // keep only the latest share's photo
            dir.listFiles()?.forEach { it.delete() }
            val file = File(dir, safeBase(name) + ".jpg")
            FileOutputStream(file).use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out))
                    // This throws IllegalStateException, and the partly written file is left in
                    // the directory.
                    error("The photo could not be written for sharing.")
            }
            // The authority has to match the FileProvider declared for this app, or getUriForFile
            // throws.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }

    fun open(context: Context, uri: Uri) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // ClipData as well as the read grant flag
            clipData = ClipData.newRawUri("photo", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, null).apply {
            // The read grant is set on the chooser as well as the inner send intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Outside an Activity the chooser needs a new task.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
