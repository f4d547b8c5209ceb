/*
 * Turns group-band taps into GroupController calls and builds the band's display model. A start
 * tap checks the guard, refreshes, and then either offers late photos or opens a group directly.
 * The operator's answer to that offer goes through startAfterOffer. Passing one GroupStartGuard to
 * both calls lets it see starts recorded by either.
 */
package com.soltelix.labscapture

object GroupBandActions {
    fun startTapped(
        groups: GroupController,
        tappedAtMillis: Long,
        guard: GroupStartGuard = GroupStartGuard(),
    ): GroupStartOutcome {
        // A blocked tap yields Done(null), the same result as a start that opened nothing.
        if (guard.blocks(groups, tappedAtMillis)) return GroupStartOutcome.Done(null)
        groups.refresh(false)
        val lateOffer = groups.lateStartOffer
        // Only a positive late count triggers the offer. Null or zero opens at once without late
        // photos.
        if (lateOffer != null && lateOffer > 0) return GroupStartOutcome.OfferLatePhotos(lateOffer)
        val opened = groups.start(addLatePhotos = false, tappedAtMillis = tappedAtMillis)
        if (opened != null) guard.started(tappedAtMillis)
        return GroupStartOutcome.Done(opened)
    }

    fun startAfterOffer(
        groups: GroupController,
        addLatePhotos: Boolean,
        tappedAtMillis: Long,
        guard: GroupStartGuard = GroupStartGuard(),
    ): GroupRecord? {
        if (guard.blocks(groups, tappedAtMillis)) return null
        val opened = groups.start(addLatePhotos = addLatePhotos, tappedAtMillis = tappedAtMillis)
        if (opened != null) guard.started(tappedAtMillis)
        return opened
    }

    fun endTapped(groups: GroupController): GroupEndInfo? {
        // Read before end() so the summary uses the count as it stood before ending.
        val before = groups.photoCount
        val ended = groups.end() ?: return null
        return GroupEndInfo.of(ended, before)
    }

    fun model(groups: GroupController, nowMillis: Long): GroupBandModel {
        val open = groups.openGroup
        val openedAt = open?.openWindow?.openedAtMillis
        // Elapsed time is truncated to whole seconds: 61,500 ms gives 61. With no open group it is
        // 0.
        return GroupBandModel(
            groupMode = true,
            isOpen = open != null,
            code = open?.code,
            seqNo = open?.seqNo ?: 0,
            photoCount = groups.photoCount,
            elapsedSeconds = openedAt?.let { ((nowMillis - it) / 1000L).toInt() } ?: 0,
            lateStartCount = groups.lateStartOffer,
            idleNotice = groups.idleNotice,
            problem = groups.problem,
            clockNotice = groups.clockNotice,
            fixupNotice = groups.fixupNotice,
            continuedBaseline = open?.continuedBaseline,
            continuedLocalBaseline = open?.continuedLocalBaseline,
        )
    }
}
