package com.soltelix.labscapture

import java.time.OffsetDateTime

/**
 * Builds the phone's Groups screen from the two truths it has: this phone's own ledger, and — when it can
 * be fetched — the server.
 */
object GroupListModel {
    /**
     * These are getters, so each read calls tr again rather than keeping the first result.
     */
    val OFFLINE_LINE: String get() = tr("Showing this phone only", "Mostrando solo este teléfono", "Affichage de ce téléphone seulement", "Mostrando só este celular", "Nur dieses Telefon wird angezeigt")
    val NOT_ON_SERVER: String get() = tr("Not on the server yet", "Aún no está en el servidor", "Pas encore sur le serveur", "Ainda não está no servidor", "Noch nicht auf dem Server")
    val OPEN: String get() = tr("Open", "Abierto", "Ouvert", "Aberto", "Offen")
    val WAITING: String get() = tr("Waiting for people", "Esperando personas", "En attente de personnes", "Aguardando pessoas", "Warten auf Personen")
    val ENDED: String get() = tr("Ended", "Terminado", "Terminé", "Encerrado", "Beendet")
    val UNGROUPED_STATUS: String get() = tr("Never sent automatically", "Nunca se envía automáticamente", "Jamais envoyé automatiquement", "Nunca é enviado automaticamente", "Wird nie automatisch gesendet")
    val EMPTY_LINE: String get() = tr("No groups yet. Start one from the camera screen.", "Aún no hay grupos. Inicie uno desde la pantalla de la cámara.", "Aucun groupe pour le moment. Démarrez-en un depuis l’écran de l’appareil photo.", "Ainda não há grupos. Inicie um pela tela da câmera.", "Noch keine Gruppen. Starten Sie eine auf dem Kamerabildschirm.")

    /** Counts below zero read as zero. */
    fun sentTo(n: Int): String {
        val k = maxOf(0, n)
        return tr("Sent to $k", "Enviado a $k", "Envoyé à $k", "Enviado a $k", "An $k gesendet")
    }

    fun signedUp(n: Int): String {
        val k = maxOf(0, n)
        return plural(n, tr("1 person signed up", "1 persona registrada", "1 personne inscrite", "1 pessoa se cadastrou", "1 Person angemeldet"), tr("$k people signed up", "$k personas registradas", "$k personnes inscrites", "$k pessoas se cadastraram", "$k Personen angemeldet"))
    }

    fun stillUploading(n: Int): String {
        val k = maxOf(0, n)
        return plural(n, tr("1 photo still uploading", "1 foto aún se está subiendo", "1 photo est encore en cours de téléversement", "1 foto ainda está sendo enviada", "1 Foto wird noch hochgeladen"), tr("$k photos still uploading", "$k fotos aún se están subiendo", "$k photos sont encore en cours de téléversement", "$k fotos ainda estão sendo enviadas", "$k Fotos werden noch hochgeladen"))
    }

    /**
     * What to call the state a group is in. A group this phone knows but the server does not reads
     * "not on the server yet", unless the server list was not loaded and the group was confirmed open,
     * in which case the local open/ended state is shown. A server group that is neither open on the
     * server nor open locally shows how far it got: sent, waiting for people, or signed up.
     */
    fun status(local: GroupLocalInfo?, server: GroupListRow?, serverLoaded: Boolean): String {
        if (local != null) {
            // A missing server row counts as "not on the server" when the server list did load, or
            // when the local open state was never confirmed.
            if (server == null && (serverLoaded || !local.openConfirmed)) return NOT_ON_SERVER
            // Reached only when the server list failed to load and the open state is confirmed, so
            // the phone's own open/ended state is shown.
            if (server == null) return if (local.isOpen) OPEN else ENDED
        }
        if (server == null) return NOT_ON_SERVER
        // Being open on either side wins over every progress count.
        if (server.open || (local?.isOpen == true)) return OPEN
        // Sent beats signed up: 3 sent and 10 recipients reads "Sent to 3".
        if (server.sentCount > 0) return sentTo(server.sentCount)
        if (server.recipientCount == 0) return WAITING
        return signedUp(server.recipientCount)
    }

    /**
     * @param local    every group this phone knows, mirrored groups included
     * @param server   null when the list could not be fetched — the returned state is then marked offline
     * @param ungroupedCount photos not in any group
     */
    fun build(
        local: List<GroupLocalInfo>,
        server: List<GroupListRow>?,
        ungroupedCount: Int,
        ungroupedCover: String?
    ): GroupListState {
        val entries = ArrayList<GroupListEntry>()
        // Lower-cased ids of server rows already paired with a local group, so the second loop
        // skips them.
        val inServer = HashSet<String>()

        // Every group this phone knows first, matched to its server row when there is one.
        for (loc in local) {
            val row = server?.firstOrNull { GroupQueueRules.sameId(it.id, loc.id) }
            row?.let { inServer.add(it.id.lowercase()) }
            val serverCount = row?.photoCount ?: 0
            // The surplus only counts when the server has a row: local 50 and server 48 gives "2
            // photos still uploading". With no row, no note is shown, and the status says the
            // group is not on the server.
            val uploading = if (row != null && loc.photoCount > serverCount) loc.photoCount - serverCount else 0
            entries += GroupListEntry(
                id = loc.id,
                kind = GroupListEntry.Kind.GROUP,
                name = loc.name,
                // The local count is never allowed to read lower than what the server has heard.
                photoCount = maxOf(loc.photoCount, serverCount),
                status = status(loc, row, serverLoaded = server != null),
                uploadingNote = if (uploading > 0) stillUploading(uploading) else null,
                coverServerId = row?.coverPhotoId,
                coverLocalId = loc.coverLocalId,
                sortDateMillis = loc.startedAtMillis,
                seqNo = loc.seqNo,
                onThisPhone = true,
                mirrored = loc.mirrored
            )
        }

        // Server groups this phone knows nothing about, dated by the server's creation time.
        for (row in server ?: emptyList()) {
            // Compared in lower case, matching how ids were added to inServer.
            if (row.id.lowercase() in inServer) continue
            entries += GroupListEntry(
                id = row.id,
                kind = GroupListEntry.Kind.GROUP,
                name = GroupNames.groupName(row.code, row.seqNo),
                photoCount = row.photoCount,
                status = status(null, row, serverLoaded = true),
                uploadingNote = null,
                coverServerId = row.coverPhotoId,
                coverLocalId = null,
                sortDateMillis = parse(row.createdAt) ?: Long.MIN_VALUE,
                seqNo = row.seqNo,
                onThisPhone = false,
                mirrored = false
            )
        }

        // Newest first; ties fall back on the higher sequence number, then on id, so the order never
        // depends on how the rows arrived.
        entries.sortWith(compareByDescending<GroupListEntry> { it.sortDateMillis }
            .thenByDescending { it.seqNo }
            .thenBy { it.id })

        // The ungrouped row is kept apart from the sorted entries and passed on its own.
        val ungrouped = GroupListEntry(
            id = "ungrouped",
            kind = GroupListEntry.Kind.UNGROUPED,
            name = tr("Ungrouped", "Sin grupo", "Sans groupe", "Sem grupo", "Ohne Gruppe"),
            photoCount = maxOf(0, ungroupedCount),
            status = UNGROUPED_STATUS,
            uploadingNote = null,
            coverServerId = null,
            coverLocalId = ungroupedCover,
            sortDateMillis = Long.MAX_VALUE,
            seqNo = 0,
            onThisPhone = true,
            mirrored = false
        )

        // The third argument is true only when the server list could not be fetched, marking the
        // state offline.
        return GroupListState(ungrouped, entries, server == null)
    }

    /** Parses an ISO-8601 offset timestamp to epoch millis; null when blank or unparsable. */
    fun parse(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        // A malformed timestamp throws inside runCatching and comes back as null instead of
        // failing the build.
        return runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
    }
}
