package com.soltelix.labscapture

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * A fixed-budget append-only log. Once the file grows past [maxBytes] it is cut
 * down to about half, keeping the newest whole lines, and swapped in with a
 * single move.
 */
class TailFile(
    val file: File,
    private val maxBytes: Long = 64 * 1024,
) {
    /** Append whole lines, shrinking with the oldest first once over budget. */
    @Synchronized
    fun append(lines: List<String>) {
        // An empty list would otherwise append a lone blank line.
        if (lines.isEmpty()) return
        file.parentFile?.mkdirs()
        file.appendText(lines.joinToString("\n", postfix = "\n"), Charsets.UTF_8)
        // The file can exceed the budget until this check runs after the write.
        if (file.length() > maxBytes) shrink()
    }

    private fun shrink() {
        val target = maxBytes / 2
        val whole = file.readBytes()
        // For example, with a 65536 budget the target is 32768, and a 70000-byte file gives a cut
        // of 37232.
        val cut = (whole.size - target).toInt().coerceAtLeast(0)
        // Skip forward to the start of a whole line.
        val from = if (cut == 0) 0 else {
            var i = cut
            // This stops once the previous byte is a newline, so the kept part starts a whole
            // line. With no newline after cut, nothing is kept.
            while (i < whole.size && whole[i - 1] != NEWLINE) i++
            i
        }
        // The staged file sits in the same directory, so the move stays on one filesystem.
        val staged = File(file.parentFile, "${file.name}.tmp")
        try {
            staged.writeBytes(whole.copyOfRange(from, whole.size))
            // Atomic where the filesystem allows it.
            try {
                Files.move(
                    staged.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(staged.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // Leaves no staged file behind if the move did not happen.
            staged.delete()
        }
    }

    private companion object {
        private const val NEWLINE: Byte = '\n'.code.toByte()
    }
}
