package com.soltelix.labscapture

/**
 * Sony setup advice: the checklist built from a [SonyReading], and the monitoring chip.
 */
object SonySetup {
    /** The checklist lines for a reading. */
    fun items(r: SonyReading): List<SonySetupItem> {
        // Transfer/Remote "PC Remote On".
        val pcRemoteState = when {
            // A reading that never saw PC Remote (null) is NOT_CHECKED, not FIX.
            r.pcRemote == true && !r.handshakeFailed -> SonySetupItem.State.OK
            r.pcRemote == true -> SonySetupItem.State.FIX   // seen, but the handshake broke
            r.pcRemote == false -> SonySetupItem.State.FIX
            else -> SonySetupItem.State.NOT_CHECKED
        }

        // Still image save destination: only PC+Camera is OK.
        val saveState = when (r.save) {
            SonySave.PC_CAMERA -> SonySetupItem.State.OK
            SonySave.PC_ONLY -> SonySetupItem.State.FIX
            SonySave.OTHER -> SonySetupItem.State.FIX
            SonySave.UNREADABLE -> SonySetupItem.State.FIX
            SonySave.UNKNOWN -> SonySetupItem.State.NOT_CHECKED
        }

        // File format.
        val formatState = when {
            // Checked first, so a dropped HEIF is FIX even when a JPEG also arrived.
            r.heifDropped -> SonySetupItem.State.FIX
            r.jpegArrived -> SonySetupItem.State.OK
            // Checked after jpegArrived, so any JPEG arrival makes the line OK.
            r.rawOnly -> SonySetupItem.State.FIX            // only a RAW arrived
            else -> SonySetupItem.State.NOT_CHECKED
        }

        // The list order is the order the checklist shows. The slot line is always NOT_CHECKED, so
        // its path always shows.
        return listOf(
            SonySetupItem(
                title = SonyCopy.ITEM_PC_REMOTE,
                state = pcRemoteState,
                path = "MENU, Network, Transfer/Remote, PC Remote Function: " +
                    "PC Remote On, PC Remote Cnct Method USB",
            ),
            SonySetupItem(
                title = SonyCopy.ITEM_SAVE_DEST,
                state = saveState,
                path = "MENU, Network, Transfer/Remote, PC Remote Function, " +
                    "Still Img. Save Dest.: PC+Camera",
            ),
            SonySetupItem(
                title = SonyCopy.ITEM_FILE_FORMAT,
                state = formatState,
                path = "MENU, Shooting, Image Quality/Rec, Image Quality Settings, " +
                    "File Format: RAW & JPEG or JPEG; JPEG/HEIF Switch: JPEG",
            ),
            // The slot priority is never checked.
            SonySetupItem(
                title = SonyCopy.ITEM_SLOT1,
                state = SonySetupItem.State.NOT_CHECKED,
                path = "MENU, Shooting, Media (Rec. Media Settings), " +
                    "Prioritize Rec. Media: Slot 1",
            ),
        )
    }

    /**
     * Whether the reading has anything to fix: it does not say PC Remote is off, and at least
     * one line says FIX.
     */
    fun needsFixing(r: SonyReading): Boolean =
        r.pcRemote != false && items(r).any { it.state == SonySetupItem.State.FIX }

    /**
     * What the monitoring chip says, as words and an OK flag, or null when there is no notice.
     */
    fun chipWords(r: SonyReading): Pair<String, Boolean>? =
        chip(r)?.let { (text, tone) -> text to (tone == ChipTone.OK) }

    /** The chip's words and tone, from the notice for the reading, or null. */
    fun chip(r: SonyReading): Pair<String, ChipTone>? {
        val n = SonyNotices.of(r) ?: return null
        return when {
            // A healthy notice reads as ready whatever its kind.
            n.healthy -> SonyCopy.CHIP_READY to ChipTone.OK
            // This must stay above the prefix test, or CARD_EMPTY would get the OK tone.
            n.kind == SonyNoticeKind.CARD_EMPTY -> SonyCopy.CHIP_CARD_MODE to ChipTone.WARN
            // Any other CARD_* notice is a card mode too.
            n.kind.name.startsWith("CARD_") -> SonyCopy.CHIP_CARD_MODE to ChipTone.OK
            else -> SonyCopy.CHIP_SETUP to ChipTone.WARN
        }
    }
}
