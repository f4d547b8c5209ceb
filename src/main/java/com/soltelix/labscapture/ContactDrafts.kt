package com.soltelix.labscapture

// The contact field, kept per mode, so switching modes does not lose what was typed.
class ContactDrafts {
    private val texts = HashMap<ContactMode, String>()
    fun store(value: String, mode: ContactMode) { texts[mode] = value }
    /**
     * A mode that was never stored gives an empty string.
     */
    fun value(mode: ContactMode): String = texts[mode].orEmpty()

    // Saves the text shown for the old mode and returns the one kept for the new mode.
    fun switching(from: ContactMode, to: ContactMode, current: String): String {
        // For the same mode, nothing is stored and the shown text stays.
        if (from == to) return current
        store(current, from)
        return value(to)
    }

}
