package com.soltelix.labscapture

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Split and Move a run of photos into a group.
 *
 * Both run under [NonCancellable], so the local relabel, the restamping of
 * queued uploads and the queued move request are not left half done when the
 * caller goes away.
 */
object GroupActions {

    /**
     * Split the chosen photos from [group] into a new group.
     * A group that is still open can't be split.
     */
    suspend fun split(
        controller: GroupController,
        group: GroupRecord,
        photoOpIds: List<String>,
    ): GroupSplitResult = withContext(NonCancellable) {
        splitBody(controller, group, photoOpIds)
    }

    private suspend fun splitBody(
        controller: GroupController,
        group: GroupRecord,
        photoOpIds: List<String>,
    ): GroupSplitResult {
        // Duplicates are removed first, so the 500 limit counts distinct photos. 501 ids with one
        // repeat pass.
        val mine = photoOpIds.distinct()
        if (mine.isEmpty()) {
            return GroupSplitResult.Refused(
                tr(
                    "Choose at least one photo to split.",
                    "Elija al menos una foto para dividir.",
                    "Choisissez au moins une photo à diviser.",
                    "Escolha pelo menos uma foto para dividir.",
                    "Wählen Sie mindestens ein Foto zum Teilen aus.",
                ),
            )
        }
        // Refuse too many photos before anything is minted.
        if (mine.size > 500) {
            return GroupSplitResult.Refused(
                tr(
                    "Choose up to 500 photos to split at a time.",
                    "Elija hasta 500 fotos para dividir a la vez.",
                    "Choisissez au plus 500 photos à diviser à la fois.",
                    "Escolha no máximo 500 fotos para dividir de uma vez.",
                    "Wählen Sie höchstens 500 Fotos auf einmal zum Teilen aus.",
                ),
            )
        }
        // Read the live row fresh; the passed copy may be stale and not show
        // that the group has been opened since.
        val current = controller.record(group.id) ?: group
        // Checked before the sign-in check, so an open group is refused even with nobody signed
        // in.
        if (current.isOpen) {
            return GroupSplitResult.Refused(
                GroupSplitGuard.endFirstLine(GroupNames.groupName(current.code, current.seqNo)),
            )
        }
        val eventId = controller.owner()?.eventId ?: return GroupSplitResult.Refused(
            tr(
                "Nobody is signed in, so nothing was split.",
                "No hay sesión iniciada, así que no se dividió nada.",
                "Personne n’est connecté, donc rien n’a été divisé.",
                "Ninguém está conectado, então nada foi dividido.",
                "Niemand ist angemeldet, daher wurde nichts geteilt.",
            ),
        )

        // Remember where each photo was before we touch them; the move request
        // carries it. Only rows of this event are looked up.
        val roll = controller.roll
        val here = roll?.groupRows(eventId).orEmpty()
        // Photos missing from this event's rows get no GroupFrom entry but stay in mine. So the
        // request can list more photos than it has origins for.
        val from = mine.mapNotNull { id ->
            here.firstOrNull { it.id == id }?.let { row ->
                GroupFrom(row.id, row.groupId, row.groupToken, row.groupSeq, row.groupOpenedAt)
            }
        }

        // Record the split; when it fails the controller's problem says why.
        val newId = UUID_MINT()
        // The id and token are minted only after every check has passed. A refused request mints
        // nothing.
        val newToken = GroupToken.mint()
        val made = controller.recordSplit(group, mine, newId, newToken)
            ?: return GroupSplitResult.Refused(
                controller.problem ?: tr(
                    "The group could not be split.",
                    "No se pudo dividir el grupo.",
                    "Impossible de diviser le groupe.",
                    "Não foi possível dividir o grupo.",
                    "Die Gruppe konnte nicht geteilt werden.",
                ),
            )

        // Write the new labels to disk right away.
        controller.roll?.saveNow()

        // Restamp the queued uploads with the new group's assignment.
        val fit = GroupController.assignment(made)
        // With no assignment for the new group, queued uploads keep their old stamps. The group
        // calls and the move are still queued.
        if (fit != null) {
            for (id in mine) controller.restampUpload(id, fit)
        }
        // Queue the calls that create the new group, then the move of its photos.
        controller.queueSplitGroupCalls(made)
        val request = GroupMoveRequest(
            made.eventId,
            mine,
            made.id,
            from,
        )
        // AlreadyQueued carries one op id, so Done gets a one-element list.
        return when (val sent = controller.queueMove(request)) {
            is GroupEnqueueResult.Refused -> {
                // Refused: undo the split locally.
                controller.undoSplit(group, mine)
                GroupSplitResult.Refused(sent.words)
            }
            is GroupEnqueueResult.Queued ->
                GroupSplitResult.Done(made, sent.opIds)
            is GroupEnqueueResult.AlreadyQueued ->
                GroupSplitResult.Done(made, listOf(sent.opId))
        }
    }

    /**
     * A lowercase random UUID string, 36 characters including hyphens.
     */
    private fun UUID_MINT(): String = UUID.randomUUID().toString().lowercase()

    /**
     * Move the chosen photos to [target], or out of their group if [target]
     * is null. If the move request is refused, the old labels and the old
     * upload stamps are put back.
     */
    suspend fun move(
        controller: GroupController,
        photoOpIds: List<String>,
        target: GroupRecord?,
    ): GroupMoveResult = withContext(NonCancellable) {
        moveBody(controller, photoOpIds, target)
    }

    private suspend fun moveBody(
        controller: GroupController,
        photoOpIds: List<String>,
        target: GroupRecord?,
    ): GroupMoveResult {
        val mine = photoOpIds.distinct()
        val movedId = target?.id

        if (mine.isEmpty()) {
            return GroupMoveResult.Refused(
                tr(
                    "Choose at least one photo to move.",
                    "Elija al menos una foto para mover.",
                    "Choisissez au moins une photo à déplacer.",
                    "Escolha pelo menos uma foto para mover.",
                    "Wählen Sie mindestens ein Foto zum Verschieben aus.",
                ),
            )
        }
        val eventId = controller.owner()?.eventId
            ?: return GroupMoveResult.Refused(
                tr(
                    "Nobody is signed in, so nothing was moved.",
                    "No hay sesión iniciada, así que no se movió nada.",
                    "Personne n’est connecté, donc rien n’a été déplacé.",
                    "Ninguém está conectado, então nada foi movido.",
                    "Niemand ist angemeldet, daher wurde nichts verschoben.",
                ),
            )

        // Assignment of the target group; null when moving out of groups.
        val fitTo = if (target != null) {
            // A target without an assignment is refused before any label or upload is touched.
            GroupController.assignment(target)
                ?: return GroupMoveResult.Refused(
                    tr(
                        "That group cannot take photos right now, so nothing was moved.",
                        "Ese grupo no puede recibir fotos ahora, así que no se movió nada.",
                        "Ce groupe ne peut pas recevoir de photos en ce moment, donc rien n’a été déplacé.",
                        "Esse grupo não pode receber fotos agora, então nada foi movido.",
                        "Diese Gruppe kann gerade keine Fotos aufnehmen, daher wurde nichts verschoben.",
                    ),
                )
        } else {
            null
        }

        // Only rows of this event are looked up.
        val roll = controller.roll
        val here = roll?.groupRows(eventId).orEmpty()
        // A photo is dropped when it is already in the target group or not found among this
        // event's rows. With 5 chosen and 2 already in the target, 3 move and Done reports 3.
        val moved = mine.mapNotNull { id ->
            here.firstOrNull { it.id == id }?.takeIf { row ->
                !GroupQueueRules.sameId(row.groupId, movedId) &&
                    // Ungrouping a photo that is in no group does nothing.
                    !(target == null && row.groupId == null)
            }
        }
        // Nothing has been written yet, so returning here leaves disk and queue unchanged.
        if (moved.isEmpty()) {
            // Nothing to move is not an error.
            return GroupMoveResult.Done(0)
        }
        // The origins are taken here, before stampGroup below overwrites each row's group fields.
        val from = moved.map {
            GroupFrom(it.id, it.groupId, it.groupToken, it.groupSeq, it.groupOpenedAt)
        }
        // Write the new labels to disk right away, as in split.
        for (id in moved.map { it.id }) controller.roll?.stampGroup(id, fitTo)
        // Refresh before saving so the shown state matches what is written to disk.
        controller.refresh()
        controller.roll?.saveNow()

        // Restamp the queued uploads; keep the ids whose restamp succeeded.
        val relabeled = moved.map(GroupRollRow::id).filter { id ->
            if (fitTo != null) controller.restampUpload(id, fitTo)
            else controller.restampUploadToUngrouped(id)
        }
        val request = GroupMoveRequest(
            eventId,
            moved.map(GroupRollRow::id),
            target?.id,
            from,
        )
        return when (val sent = controller.queueMove(request)) {
            is GroupEnqueueResult.Refused -> {
                // Refused: put back the old labels, and the old upload stamps where they were changed.
                for (f in from) {
                    // The assignment is rebuilt from the GroupFrom saved before the move. When it
                    // is null, the photo goes back to no group.
                    val back = controller.previousAssignment(f)
                    controller.roll?.stampGroup(f.photoId, back)
                    // Only ids whose restamp returned true get their old stamp back. Uploads whose
                    // restamp failed still carry their old stamp and are left alone.
                    if (f.photoId in relabeled) {
                        if (back != null) controller.restampUpload(f.photoId, back)
                        else controller.restampUploadToUngrouped(f.photoId)
                    }
                }
                // Refresh again so the restored labels show.
                controller.refresh()
                GroupMoveResult.Refused(sent.words)
            }
            is GroupEnqueueResult.Queued, is GroupEnqueueResult.AlreadyQueued ->
                GroupMoveResult.Done(moved.size)
        }
    }
}
