package com.soltelix.labscapture

// `of` maps the reading to the line the screen shows; null means nothing is
// worth saying. First match wins.
object SonyNotices {
    // Notices about the camera's card, used when PC remote is off.
    private fun cardNotice(r: SonyReading): SonyNotice {
        val back = SonyCopy.CARD_SWITCH_BACK
        val progress = r.cardImport
        val left = r.cardNotInEvent
        return when {
            // An import in progress outranks every other card state, even a count not yet read.
            progress != null -> SonyNotice(
                SonyNoticeKind.CARD_IMPORTING,
                SonyCopy.cardImporting(progress.first, progress.second), back,
            )
            // Checking null first lets the later branches compare left as a plain Int.
            left == null -> SonyNotice(SonyNoticeKind.CARD_READING, SonyCopy.CARD_READING, back)
            // Auto-import just brought some in, but more are still waiting.
            left > 0 && r.cardJustImported != null && r.cardJustImported!! > 0 && r.cardAutoImported -> SonyNotice(
                SonyNoticeKind.CARD_CATCH_UP,
                SonyCopy.cardDoneWithWaiting(r.cardJustImported!!, left) + cardNoticeExtra(r),
                back,
                canImport = true,
            )
            left > 0 -> SonyNotice(
                SonyNoticeKind.CARD_CATCH_UP,
                SonyCopy.cardCatchUp(left) + cardNoticeExtra(r),
                back,
                canImport = true,
            )
            // Here left is zero or below, so nothing waits.
            r.cardJustImported != null && r.cardJustImported!! > 0 -> SonyNotice(
                SonyNoticeKind.CARD_DONE, SonyCopy.cardDone(r.cardJustImported!!), back,
            )
            else -> {
                val listed = r.cardListed
                // Only a listing of exactly zero counts as empty; an unknown listing falls through
                // like a listed card.
                if (listed == null || listed != 0) {
                    // Builds its own suffix rather than cardNoticeExtra, so CARD_SLOT1 never
                    // follows CARD_WRONG_SLOT.
                    if (r.cardLooksWrongSlot)
                        // The card looks to be in the wrong slot.
                        SonyNotice(
                            SonyNoticeKind.CARD_EMPTY,
                            SonyCopy.CARD_WRONG_SLOT + (if (r.cardOnlineCheckFailed) " " + SonyCopy.ONLINE_CHECK_FAILED else ""),
                            back,
                        )
                    // The scan stopped at a cap.
                    else if (r.cardScanCappedAt != null) SonyNotice(
                        SonyNoticeKind.CARD_CHECKED,
                        SonyCopy.cardChecked(r.cardScanCappedAt!!) + cardNoticeExtra(r), back,
                    )
                    else SonyNotice(
                        SonyNoticeKind.CARD_ALL_IN, SonyCopy.CARD_ALL_IN + cardNoticeExtra(r), back,
                    )
                } else SonyNotice(
                    SonyNoticeKind.CARD_EMPTY,
                    SonyCopy.CARD_EMPTY + (if (r.cardOnlineCheckFailed) " " + SonyCopy.ONLINE_CHECK_FAILED else ""),
                    back,
                )
            }
        }
    }

    // Card-mode notices can carry the wrong slot hint and the online-check-failed note.
    private fun cardNoticeExtra(r: SonyReading): String = buildString {
        // Each part brings its own leading space; with neither flag the result is empty and the
        // text is unchanged.
        if (r.cardLooksWrongSlot) append(' ').append(SonyCopy.CARD_SLOT1)
        if (r.cardOnlineCheckFailed) append(' ').append(SonyCopy.ONLINE_CHECK_FAILED)
    }

    // A message with neither second line nor import action.
    private fun noticeOf(kind: SonyNoticeKind, text: String): SonyNotice = SonyNotice(kind, text)

    fun of(r: SonyReading): SonyNotice? {
        // cardNotice never returns null, so with PC remote off handshakeFailed and the save
        // setting are ignored.
        if (r.pcRemote == false) return cardNotice(r)
        // An unknown remote state shows nothing.
        if (r.pcRemote == null) return null
        if (r.handshakeFailed) return noticeOf(SonyNoticeKind.NO_ANSWER, SonyCopy.NO_ANSWER)
        // Otherwise the camera's save setting decides.
        return when (r.save) {
            SonySave.UNKNOWN -> null
            SonySave.PC_ONLY -> noticeOf(SonyNoticeKind.SAVE_PC_ONLY, SonyCopy.SAVE_PC_ONLY)
            SonySave.OTHER -> noticeOf(SonyNoticeKind.SAVE_OTHER, SonyCopy.SAVE_OTHER)
            SonySave.UNREADABLE -> noticeOf(SonyNoticeKind.SAVE_UNREADABLE, SonyCopy.SAVE_UNREADABLE)
            // The only path to READY: PC_CAMERA with none of the checks below holding.
            SonySave.PC_CAMERA -> when {
                // What failed to save outranks what is incoming,
                // and what is incoming outranks what the camera holds.
                r.notSaved > 0 -> noticeOf(SonyNoticeKind.NOT_SAVED, SonyCopy.notSaved(r.notSaved))
                r.queueLeft > 0 -> noticeOf(SonyNoticeKind.QUEUE_LEFT, SonyCopy.queueLeft(r.queueLeft))
                // Any non-null count shows, zero included.
                r.leftOnCamera != null -> noticeOf(SonyNoticeKind.LEFT_ON_CAMERA, SonyCopy.leftOnCamera(r.leftOnCamera))
                r.heifDropped -> noticeOf(SonyNoticeKind.HEIF, SonyCopy.HEIF)
                r.incomplete -> noticeOf(SonyNoticeKind.INCOMPLETE, SonyCopy.INCOMPLETE)
                r.rawOnly -> noticeOf(SonyNoticeKind.RAW_ONLY, SonyCopy.RAW_ONLY)
                else -> noticeOf(SonyNoticeKind.READY, SonyCopy.READY)
            }
        }
    }
}
