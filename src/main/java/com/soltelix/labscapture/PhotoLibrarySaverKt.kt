@file:JvmName("PhotoLibrarySaverKt")

package com.soltelix.labscapture

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore

/**
 * Free space on the external-storage volume the shared photo library lives on, falling back
 * to the volume of the app's own files dir. Null when neither can be read.
 */
fun photoVolumeFreeBytes(context: Context): Long? = try {
    // Any failure on the shared volume falls back to the files dir, which may sit on a different
    // volume.
    StatFs(Environment.getExternalStorageDirectory().absolutePath).availableBytes
} catch (e: Exception) {
    try {
        StatFs(context.filesDir.absolutePath).availableBytes
    } catch (e2: Exception) {
        Tlog.w("library copy: could not read free space", e2)
        null
    }
}

/** The phone's own photo library through MediaStore: each copy lands in [SaveToPhone.RELATIVE_DIR]. */
class MediaStorePhotoLibrarySaver(private val context: Context) : PhotoLibrarySaver {
    override suspend fun save(jpeg: ByteArray, displayName: String): LibrarySaveResult {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is set only from Android Q on, so older versions put the copy in the
            // default images location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, SaveToPhone.RELATIVE_DIR)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return LibrarySaveResult.Failed("the library gave no place for $displayName")
        return try {
            checkNotNull(resolver.openOutputStream(uri)) { "no stream for $uri" }.use { it.write(jpeg) }
            LibrarySaveResult.Saved
        } catch (e: Exception) {
            // Drop the half-written entry. A failed delete is ignored so that the write error is
            // the one reported.
            runCatching { resolver.delete(uri, null, null) }
            LibrarySaveResult.Failed(e.toString())
        }
    }
}
