package com.soltelix.labscapture

import java.util.Locale

/** Pure camera-identity helpers: cleaning names, formatting ids and choosing
 *  a display name from the device's own PTP device info. */
object CameraIdentities {
    const val MAX = 64

    /** Drops control characters and trims; null when empty or longer than MAX. */
    fun clean(s: String?): String? {
        // Null becomes empty and then null. An over-long name is rejected, not truncated.
        val out = (s ?: "").filterNot { it.isISOControl() }.trim()
        return out.takeIf { it.isNotEmpty() && it.length <= MAX }
    }

    /**
     * Masks to 16 bits: -1 gives "ffff", 0x12345 gives "2345".
     */
    fun hex4(v: Int): String = "%04x".format(v and 0xFFFF)

    /**
     * Example: "Nikon Corp." gives "nikon".
     */
    private fun firstWord(s: String?): String = s.orEmpty().trim().substringBefore(' ').trim(',', '.').lowercase()

    /** A USB product string counts as GENERIC when it names nothing cameras
     *  differ by: empty, "Digital Camera", or "<Make> Camera"/"<MAKE> Camera". */
    fun isGeneric(productName: String?, usbMake: String?, infoMake: String?): Boolean {
        val name = productName.orEmpty().trim().lowercase()
        if (name.isEmpty()) return true
        // A substring match, so any name containing "digital camera" is generic.
        if ("digital camera" in name) return true
        for (make in listOf(usbMake, infoMake)) {
            val word = firstWord(make)
            if (word.isNotEmpty() && (name == "$word camera" || name == "${make.orEmpty().trim()} camera".lowercase())) return true
        }
        return false
    }

    /** What the inventory shows: the device's OWN model beats a generic
     *  transport name; a proper product name stands untouched. */
    fun displayName(oldName: String, productName: String?, usbMake: String?, info: NikonExperiments.DeviceInfo?): String {
        // Without a readable model, the existing name stands.
        val model = clean(info?.model) ?: return oldName
        if (!isGeneric(productName, usbMake, info?.manufacturer)) return oldName
        val make = clean(info?.manufacturer)?.let(::firstWord).orEmpty()
        // Avoids doubling the make: model "Z 6" becomes "Nikon Z 6", while model "Nikon Z 6" stays
        // as is.
        val name = if (make.isNotEmpty() && !model.lowercase().startsWith(make)) {
            "${clean(info?.manufacturer)!!.substringBefore(' ').trim(',', '.')} $model"
        } else {
            model
        }
        // The joined name can exceed MAX, in which case the old name is kept.
        return clean(name) ?: oldName
    }

    /** Defensive reader wrapper: nothing thrown inside the codec escapes —
     *  garbage in, nothing out. */
    fun parse(bytes: ByteArray?): NikonExperiments.DeviceInfo? = runCatching { bytes?.let(NikonExperiments::parseDeviceInfo) }.getOrNull()
}
