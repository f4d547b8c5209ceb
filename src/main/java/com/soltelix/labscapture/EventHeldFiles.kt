/*
 * Indexes held files by the frame id taken from each name, skipping names without one, into size
 * sets split by the removed flag. holds checks a name and size against the kept set, and isRemoved
 * checks the removed set only when holds fails.
 */
package com.soltelix.labscapture

internal class EventHeldFiles(files: Collection<HeldFile>) {
    private val sizesById = HashMap<String, HashSet<Long?>>()
    private val removedSizesById = HashMap<String, HashSet<Long?>>()

    init {
        files.forEach { file ->
            val id = Ptp.sonyFrameId(file.name) ?: return@forEach
            (if (file.removed) removedSizesById else sizesById)
                .getOrPut(id) { HashSet() }
                .add(file.size)
        }
    }

    fun holds(name: String, size: Long): Boolean {
        val id = Ptp.sonyFrameId(name) ?: return false
        val sizes = sizesById[id] ?: return false
        // A file with no recorded size matches any size at that frame id.
        return size in sizes || null in sizes
    }

    /**
     * A file that matches both sets counts as held, not removed, because the held set wins. A null
     * recorded size matches any size here too.
     */
    fun isRemoved(name: String, size: Long): Boolean {
        return !holds(name, size) && Ptp.sonyFrameId(name)
            ?.let { id -> removedSizesById[id]?.let { size in it || null in it } }
            ?: false
    }
}
