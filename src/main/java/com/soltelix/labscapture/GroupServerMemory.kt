package com.soltelix.labscapture

/**
 * Memoria de los hechos de grupo que manda el servidor, por servidor y evento.
 *
 * Se guarda la base del enlace del QR y el prefijo de codigos, y se refrescan
 * con cada respuesta de la lista.
 */
class GroupServerMemory(private val store: StringStore) {

    private fun baseKey(server: String) = "groupQrBase|${server.trim().trimEnd().lowercase()}"

    private fun prefixKey(server: String, eventId: String) =
        "groupCodePrefix|${server.trim().trimEnd().lowercase()}|${eventId.lowercase()}"

    /** Guarda la base del QR mandada por el servidor. */
    fun rememberQrBase(base: String?, server: String) {
        val value = base?.trim().orEmpty()
        if (value.isNotEmpty()) store.set(baseKey(server), value)
    }

    /** La base del QR guardada para este servidor, o null si nunca se vio. */
    fun qrBase(server: String): String? = store.get(baseKey(server))?.takeIf { it.isNotBlank() }

    /** Guarda el prefijo de codigos mandado por el servidor para el evento. */
    fun rememberCodePrefix(prefix: String?, server: String, eventId: String) {
        val value = prefix?.trim().orEmpty()
        if (value.isNotEmpty()) store.set(prefixKey(server, eventId), value)
    }

    /** El prefijo de codigos guardado para este evento, o null si nunca se vio. */
    fun codePrefix(server: String, eventId: String): String? =
        store.get(prefixKey(server, eventId))?.takeIf { it.isNotBlank() }

    /**
     * La base del QR con la que se debe armar todo: el valor fresco si viene en
     * la lista, luego el guardado, y solo al final el calculo mecanico del host.
     */
    fun resolveQrBase(fresh: GroupServerFacts?, server: String): String? =
        fresh?.qrBase?.takeIf { it.isNotBlank() }
            ?: qrBase(server)
            ?: GroupQr.fallbackBase(server)

    /** El prefijo con el que se validan los codigos: el fresco, luego el guardado, o null si ninguno. */
    fun resolveCodePrefix(fresh: GroupServerFacts?, server: String, eventId: String): String? =
        fresh?.codePrefix?.takeIf { it.isNotBlank() }
            ?: codePrefix(server, eventId)

    /**
     * Convierte la respuesta de la lista en hechos de grupo y memoriza los
     * dos campos.
     */
    fun remember(answer: GroupListResponse, server: String, eventId: String): GroupServerFacts {
        rememberQrBase(answer.qrBase, server)
        rememberCodePrefix(answer.codePrefix, server, eventId)
        return GroupServerFacts(answer.qrBase, answer.codePrefix, answer.groups)
    }
}
