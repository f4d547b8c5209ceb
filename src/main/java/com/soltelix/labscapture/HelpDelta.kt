package com.soltelix.labscapture

/**
 * What a refresh can skip fetching.
 *
 * A path whose hash did not change between the held manifest and the new one still
 * names the same bytes, so what we already hold stands in.
 */
object HelpDelta {

    /** Every page or image path of [new] whose hash matches the one in [held]. */
    fun reusable(new: HelpManifest, held: HelpManifest?): Set<String> {
        // Without a held manifest nothing is reusable.
        if (held == null) return emptySet()
        val out = HashSet<String>()
        for (path in new.pages + new.images.map { it.path }) {
            // A path with no hash in the new manifest is never reused, so it is always fetched.
            val hash = new.hashes[path] ?: continue
            if (hash == held.hashes[path]) out.add(path)
        }
        return out
    }
}
