@file:JvmName("PhotoLibrarySaverKt")

package com.soltelix.labscapture

import android.content.Context
import android.os.Environment
import android.os.StatFs

/**
 * Free space on the external-storage volume the shared photo library lives on, falling back
 * to the volume of the app's own files dir. Null when neither can be read.
 */
fun photoVolumeFreeBytes(context: Context): Long? = try {
    StatFs(Environment.getExternalStorageDirectory().absolutePath).availableBytes
} catch (e: Exception) {
    try {
        StatFs(context.filesDir.absolutePath).availableBytes
    } catch (e2: Exception) {
        Tlog.w("library copy: could not read free space", e2)
        null
    }
}
