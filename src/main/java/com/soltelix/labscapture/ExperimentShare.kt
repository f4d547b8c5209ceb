package com.soltelix.labscapture

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlin.io.extension

/**
 * Hand files to the share sheet over the app's FileProvider. A failure is
 * logged, not thrown.
 */
fun shareExperimentFiles(
    context: Context,
    subject: String,
    files: List<File>,
    chooserTitle: String = "Share",
) {
    // An empty list returns before any intent or chooser is built.
    if (files.isEmpty()) return
    runCatching {
        val authority = "${context.packageName}.fileprovider"
        // getUriForFile throws for a file outside the provider's configured paths; runCatching
        // turns that into the warning below.
        val uris = ArrayList(files.map { FileProvider.getUriForFile(context, authority, it) })
        val intent =
            if (uris.size == 1) {
                Intent(Intent.ACTION_SEND).apply {
                    type = experimentMimeType(files[0])
                    putExtra(Intent.EXTRA_STREAM, uris[0])
                }
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                    type = "*/*"
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                }
            }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // Without this flag the receiving app could not read the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets this start from a context that is not an activity.
        context.startActivity(
            Intent.createChooser(intent, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure { Tlog.w("camera experiments: could not share", it) }
}

/** The MIME type the share sheet offers [file] as. */
fun experimentMimeType(file: File): String = when (file.extension.lowercase()) {
    "txt" -> "text/plain"
    "jpg", "jpeg" -> "image/jpeg"
    "bin" -> "application/octet-stream"
    else -> "*/*"
}
