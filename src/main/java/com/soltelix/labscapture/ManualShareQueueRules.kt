package com.soltelix.labscapture

/**
 * The pure queue rules behind Manual Share.
 *
 * Merge: a new share folds into a still-queued share to the same person and event, within a bounded
 * window, up to a safety cap, and only while every photo it sends is durably safe. "Durably safe" is
 * conservative: an upload with a server id, else a queued upload with attempts == 0 that is sendable
 * for this account and workspace. Anything uncertain means a new share instead.
 */
object ManualShareQueueRules {

    /** How long a newly queued share may join an earlier, still-queued share to the same person. */
    const val MERGE_WINDOW_MILLIS = 2L * 60L * 1000L

    /** Safety cap on photos in one combined share. */
    const val MAX_PHOTOS = 50

    /**
     * Normalise a destination so a typed and a picked phone number compare equal: email is
     * lower-cased, phone numbers keep only their digits, with a leading + when typed with one or
     * when they look like a North American number.
     */
    fun canonical(destination: String): String {
        // An address with "@" anywhere is treated as email and keeps its punctuation, only
        // lower-cased.
        val trimmed = destination.trim()
        if (trimmed.contains("@")) return trimmed.lowercase()
        val digits = trimmed.filter { it.isDigit() }
        // Returning empty lets sameDestination refuse to match input that has no digits at all.
        if (digits.isEmpty()) return ""
        val plus = trimmed.startsWith("+")
        // Ten bare digits get +1 prepended, e.g. "(555) 123-4567" becomes "+15551234567", the same
        // result as "1 555 123 4567" or "+15551234567".
        return when {
            plus -> "+$digits"
            digits.length == 10 -> "+1$digits"
            digits.length == 11 && digits.startsWith("1") -> "+$digits"
            else -> digits
        }
    }

    fun sameDestination(a: String, b: String): Boolean {
        val ca = canonical(a)
        // Two blank or digit-free destinations never match, so they can never merge.
        return ca.isNotEmpty() && ca == canonical(b)
    }

    /**
     * Moves the queued uploads with the given ids to the front, keeping their order; the rest keep
     * theirs. Unchanged when no such upload is queued.
     */
    fun uploadsFirst(ops: List<PendingOp>, ids: Set<String>): List<PendingOp> {
        if (ids.isEmpty()) return ops.toList()
        val wanted = ops.filter { it.kind == OpKind.UPLOAD && it.id in ids }
        if (wanted.isEmpty()) return ops.toList()
        val wantedIds = wanted.map { it.id }.toSet()
        // Moved uploads keep their queue order, not the order of ids.
        return wanted + ops.filter { it.id !in wantedIds }
    }

    /**
     * Puts the share's own queued uploads first, then the share, then everything else in its
     * existing order.
     */
    fun placeShare(ops: List<PendingOp>, shareId: String, uploadIds: Collection<String>): List<PendingOp> {
        val share = ops.firstOrNull { it.id == shareId } ?: return ops.toList()
        val wanted = uploadIds.toSet()
        val uploads = ops.filter { it.kind == OpKind.UPLOAD && it.id in wanted }
        val wantedIds = uploads.map { it.id }.toSet()
        return uploads + share + ops.filter { it.id !in wantedIds && it.id != shareId }
    }

    /**
     * Moves the share to just after the last of its queued uploads, so it stays behind every upload
     * it depends on. Unchanged when none of those uploads is queued.
     */
    fun reinsertAfterUploads(ops: List<PendingOp>, shareId: String, uploadIds: Collection<String>): List<PendingOp> {
        val share = ops.firstOrNull { it.id == shareId } ?: return ops.toList()
        val wanted = uploadIds.toSet()
        val withoutShare = ops.filter { it.id != shareId }
        // The index is taken from the list without the share, so take/drop are not offset by it.
        // For example, [U1, S, U2] becomes [U1, U2, S].
        val last = withoutShare.indexOfLast { it.kind == OpKind.UPLOAD && it.id in wanted }
        if (last < 0) return ops.toList()
        return withoutShare.take(last + 1) + share + withoutShare.drop(last + 1)
    }

    /**
     * True when every photo a share would send is durably rather than only optimistically present:
     * no queued delete touches it, and each upload is either already a server id or a queued upload
     * with no attempts that is sendable for this account and workspace.
     */
    fun isClean(
        uploadRefs: List<String>,
        directIds: List<String>,
        ops: List<PendingOp>,
        photoIds: Map<String, String>,
        account: String?,
        workspaceId: String?,
    ): Boolean {
        val me = DeviceKeyring.normalize(account ?: "")
        for (ref in uploadRefs) {
            // The delete check comes before the server-id check, so a photo with a server id that
            // also has a queued delete still counts as unclean.
            if (ops.any { it.kind == OpKind.DELETE && it.uploadOpId == ref }) return false
            if (photoIds[ref] != null) continue
            // A ref with neither a server id nor a queued upload is unknown, so it counts as
            // unclean.
            val upload = ops.firstOrNull { it.kind == OpKind.UPLOAD && it.id == ref } ?: return false
            // Attempt-zero only: an upload that has already been tried does not count as safe.
            if (upload.attempts > 0) return false
            if (!OpQueue.sendable(upload, me, workspaceId)) return false
        }
        // Direct photo ids are already on the server, so only a queued delete can make them
        // unclean. Empty lists are clean.
        for (id in directIds) {
            if (ops.any { it.kind == OpKind.DELETE && it.directPhotoId == id }) return false
        }
        return true
    }

    /**
     * Distinct ids from both lists, so a photo present in both counts once towards the total.
     */
    fun union(a: List<String>, b: List<String>): List<String> = (a + b).distinct()

    /**
     * The queued share a new share should fold into, or -1 for a fresh row. Rejects a share whose
     * send has started, one for another event, account, workspace or destination, one that is not
     * clean, anything outside the window, and anything that would exceed the safety cap.
     */
    fun mergeTarget(
        ops: List<PendingOp>,
        eventId: String,
        destination: String,
        account: String?,
        workspaceId: String?,
        uploadOpIds: List<String>,
        serverPhotoIds: List<String>,
        nowMillis: Long,
        // Upload op ids already mapped to their server photo ids.
        photoIds: Map<String, String> = emptyMap(),
    ): Int {
        val me = DeviceKeyring.normalize(account ?: "")
        // A blank account never merges.
        if (me.isEmpty()) return -1
        // The fresh share must be clean too.
        if (!isClean(uploadOpIds, serverPhotoIds, ops, photoIds, account, workspaceId)) return -1
        for (i in ops.indices) {
            val op = ops[i]
            if (op.kind != OpKind.MANUAL_SHARE) continue
            // A null flag counts as not started.
            if (op.shareSendStarted == true) continue
            if (op.eventId != eventId) continue
            if (DeviceKeyring.normalize(op.account ?: "") != me) continue
            // A null workspace and an empty one compare equal.
            if ((op.workspaceId ?: "") != (workspaceId ?: "")) continue
            if (!sameDestination(op.destination ?: "", destination)) continue
            // A share with no queued time cannot be aged, so it is skipped.
            val at = op.shareQueuedAtMillis ?: continue
            val age = nowMillis - at
            // A negative age, such as a clock that moved backwards, is rejected. The window is
            // inclusive, so exactly 120000 ms still merges.
            if (age < 0 || age > MERGE_WINDOW_MILLIS) continue
            // Both shares must be clean.
            if (!isClean(op.shareUploadOpIds ?: emptyList(), op.shareDirectPhotoIds ?: emptyList(), ops, photoIds, account, workspaceId)) continue
            // Overlapping photos count once. For example, 30 existing plus 25 new with 5 in common
            // gives 50, which is within the cap.
            val total = union(op.shareUploadOpIds ?: emptyList(), uploadOpIds).size +
                union(op.shareDirectPhotoIds ?: emptyList(), serverPhotoIds).size
            // The earliest qualifying share in queue order wins. A share that is over the cap does
            // not stop the scan, so a later share can still match.
            if (total <= MAX_PHOTOS) return i
        }
        return -1
    }

    /** How many of a share's photos are still uploading and how many are held. */
    data class Waiting(val uploading: Int, val held: Int)

    /**
     * Count the photos behind a share that have no server id yet: queued uploads that are sendable
     * count as uploading, the others as held.
     */
    fun waiting(
        op: PendingOp,
        photoIds: Map<String, String>,
        ops: List<PendingOp>,
        account: String?,
        workspaceId: String?,
    ): Waiting {
        var uploading = 0
        var held = 0
        for (ref in op.shareUploadOpIds ?: emptyList()) {
            // Photos with a server id are counted in neither total.
            if (photoIds[ref] != null) continue
            // An upload no longer in the queue is counted in neither total.
            val upload = ops.firstOrNull { it.kind == OpKind.UPLOAD && it.id == ref } ?: continue
            if (OpQueue.sendable(upload, account ?: "", workspaceId)) uploading++ else held++
        }
        return Waiting(uploading, held)
    }

    /**
     * The localized note for that count, or null when nothing is waiting. Held photos take
     * precedence over uploading ones.
     */
    fun waitingWords(w: Waiting, email: Boolean): String? {
        val kindEn = if (email) "email" else "text"
        val kindEs = if (email) "correo" else "mensaje de texto"
        val kindFr = if (email) "le courriel" else "le texto"
        val kindPt = if (email) "o e-mail" else "a mensagem de texto"
        val kindDe = if (email) "die E-Mail" else "die SMS"
        // Only one note is returned, and held photos decide it even when some are also uploading.
        if (w.held > 0) {
            return plural(w.held,
                tr("1 photo is held for another sign-in, so the $kindEn is not going out yet.",
                   "1 foto está retenida para otro inicio de sesión, así que el $kindEs aún no se envía.",
                   "1 photo est retenue pour une autre connexion, donc $kindFr ne part pas encore.",
                   "1 foto está retida para outro acesso, então $kindPt ainda não sai.",
                   "1 Foto ist für eine andere Anmeldung zurückgehalten, deshalb wird $kindDe noch nicht gesendet."),
                tr("${w.held} photos are held for another sign-in, so the $kindEn is not going out yet.",
                   "${w.held} fotos están retenidas para otro inicio de sesión, así que el $kindEs aún no se envía.",
                   "${w.held} photos sont retenues pour une autre connexion, donc $kindFr ne part pas encore.",
                   "${w.held} fotos estão retidas para outro acesso, então $kindPt ainda não sai.",
                   "${w.held} Fotos sind für eine andere Anmeldung zurückgehalten, deshalb wird $kindDe noch nicht gesendet."))
        }
        if (w.uploading > 0) {
            return plural(w.uploading,
                tr("Waiting for 1 photo to upload, then the $kindEn goes out.",
                   "Esperando que se suba 1 foto; luego se envía el $kindEs.",
                   "En attente du téléversement de 1 photo, puis $kindFr part.",
                   "Aguardando 1 foto ser enviada; depois $kindPt sai.",
                   "Warte auf das Hochladen von 1 Foto, danach wird $kindDe gesendet."),
                tr("Waiting for ${w.uploading} photos to upload, then the $kindEn goes out.",
                   "Esperando que se suban ${w.uploading} fotos; luego se envía el $kindEs.",
                   "En attente du téléversement de ${w.uploading} photos, puis $kindFr part.",
                   "Aguardando ${w.uploading} fotos serem enviadas; depois $kindPt sai.",
                   "Warte auf das Hochladen von ${w.uploading} Fotos, danach wird $kindDe gesendet."))
        }
        // Null only when both counts are zero.
        return null
    }
}
