package com.soltelix.labscapture

object GroupReconcileCore {

    /** Tope de fotos movidas por llamada a [plan]. */
    const val CAP = 200

    /** Margen de antigüedad desde `confirmed_at`. */
    const val MIN_AGE_MILLIS = 60_000L

    /**
     * One move per target group, ordered by first accepted photo; at most CAP photo ids overall.
     */
    fun plan(input: ReconcileInput): List<ReconcileMove> {
        // Con subidas pendientes no se planifica nada.
        if (input.uploadsPending) return emptyList()

        // Sin grupos visibles conocidos no se planifica nada.
        val visible = input.visibleGroupIds ?: return emptyList()

        // serverId-minúsculas → groupId-minúsculas, solo de archivos de este
        // dispositivo. putIfAbsent = manda la primera aparición del listado.
        val serverGroup = HashMap<String, String?>()
        for (cloud in input.server) {
            // A null flag counts as not uploaded here.
            if (cloud.uploadedByThisDevice != true) continue
            serverGroup.putIfAbsent(cloud.id.lowercase(), cloud.groupId?.lowercase())
        }

        // server_ids con más de una fila local → ambiguos, no se mueven.
        val rowsPerServerId = HashMap<String, Int>()
        for (photo in input.photos) {
            if (photo.serverId.isNotEmpty()) {
                rowsPerServerId.merge(photo.serverId.lowercase(), 1, Int::plus)
            }
        }

        // Grupos destino en el orden en que aparecen por primera vez.
        val order = ArrayList<String>()
        val byTarget = HashMap<String, MutableList<String>>()
        var taken = 0
        for (photo in input.photos) {
            // Only accepted photos count toward CAP, so skipped rows never use up the limit.
            if (taken >= CAP) break
            // Filas sin local_group_id quedan fuera.
            val current = photo.localGroupId?.lowercase() ?: continue
            if ((rowsPerServerId[photo.serverId.lowercase()] ?: 0) > 1) continue
            val serverKey = photo.serverId.lowercase()
            if (serverKey !in serverGroup) continue // no está en el listado del servidor
            val onServer = serverGroup[serverKey]
            // A server file with no group still differs from a local group, so it becomes a move.
            if (onServer == current) continue // coinciden: sin movimiento
            // El grupo de origen en el servidor, si lo hay, y el destino deben ser visibles.
            if (onServer != null && !visible.contains(onServer)) continue
            if (!visible.contains(current)) continue
            if (!input.confirmedOpenIds.contains(current)) continue
            if (photo.localId in input.busyLocalIds) continue
            // With nowMillis 100_000 and confirmedAtMillis 50_000 the age is 50_000, under the
            // margin, so the photo waits.
            if (input.nowMillis - photo.confirmedAtMillis < MIN_AGE_MILLIS) continue
            val bucket = byTarget.getOrPut(current) { ArrayList<String>().also { order.add(current) } }
            bucket.add(photo.localId)
            taken++
        }
        return order.map { ReconcileMove(it, byTarget[it].orEmpty()) }
    }
}
