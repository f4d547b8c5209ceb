package com.soltelix.labscapture

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes experiment files into a given folder.
 */
object ExperimentFiles {

    private const val MAX_NAMES = 1000

    /**
     * Write [bytes] under [dir]/[name], verified against the file length.
     *
     * Never overwrites: if "DSC_1234.JPG" exists, this returns "DSC_1234-2.JPG"
     * (then -3, ...). The reservation is made by creating the file before
     * writing, which also makes concurrent writes safe.
     */
    fun write(dir: File, name: String, bytes: ByteArray): File {
        // The second isDirectory check covers the folder appearing between the first check and
        // mkdirs(), which then returns false.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
            throw IOException("the experiment folder could not be created")
        }
        val target = reserve(dir, safeName(name))
        target.outputStream().use { out ->
            out.write(bytes)
            out.flush()
            // fsync before the caller logs a path that must exist afterwards.
            out.fd.sync()
        }
        if (target.length() != bytes.size.toLong()) {
            throw IOException(
                "the file on the phone is ${target.length()} bytes, not the ${bytes.size} that were written"
            )
        }
        return target
    }

    /** A filesystem-safe file name: letters, digits, dot, dash, underscore,
     *  with leading and trailing dots trimmed; "file" if nothing is left. */
    fun safeName(name: String): String {
        // For example, "../a b.jpg" becomes ".._a_b.jpg", and trimming the dots gives "_a_b.jpg".
        val cleaned = name.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('.')
        return cleaned.ifEmpty { "file" }
    }

    private fun reserve(dir: File, name: String): File {
        // "DSC_1234.JPG" splits into "DSC_1234" and ".JPG". A name with no dot gets suffixes at
        // its end, for example "file-2".
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        for (n in 1..MAX_NAMES) {
            val candidate =
                File(dir, if (n == 1) name else "$base-$n$ext")
            // createNewFile claims the name atomically and returns false if it exists. Two writers
            // therefore never get the same file.
            if (candidate.createNewFile()) return candidate
        }
        throw IOException("there are already $MAX_NAMES files called $name")
    }
}
