package com.soltelix.labscapture

/**
 * Display names for groups, in the language being used.
 */
object GroupNames {

    /**
     * The name to show for a group: "Group <code>" when [code] is not blank,
     * otherwise "Group <seqNo>".
     */
    fun groupName(code: String?, seqNo: Int): String {
        // Null and whitespace-only codes both count as blank and fall back to the sequence number.
        // A code of " A7 " shows as "Group A7", without the spaces.
        val named = code?.trim().orEmpty()
        return if (named.isNotEmpty()) tr(
            en = "Group $named", es = "Grupo $named", fr = "Groupe $named",
            pt = "Grupo $named", de = "Gruppe $named",
        )
        else tr(
            en = "Group $seqNo", es = "Grupo $seqNo", fr = "Groupe $seqNo",
            pt = "Grupo $seqNo", de = "Gruppe $seqNo",
        )
    }

    /** Plural-aware: "1 photo" / "3 photos". Negative counts show as zero. */
    fun countText(n: Int): String {
        // The count is clamped before the form is chosen, so -2 reads the same as 0.
        val safe = maxOf(0, n)
        return plural(
            n = safe,
            one = tr(
                en = "1 photo", es = "1 foto", fr = "1 photo",
                pt = "1 foto", de = "1 Foto",
            ),
            other = tr(
                en = "$safe photos", es = "$safe fotos", fr = "$safe photos",
                pt = "$safe fotos", de = "$safe Fotos",
            ),
        )
    }
}
