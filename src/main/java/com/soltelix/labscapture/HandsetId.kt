package com.soltelix.labscapture

import java.util.UUID

/**
 * The handset's minted identity: one lowercase UUID, persisted and reused while valid; a corrupt
 * stored value is replaced by mint-on-demand.
 */
object HandsetId {
    private val shape = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** The swappable persistence seam. */
    interface Store {
        fun load(): String?
        fun save(id: String)
    }

    /** A fresh lowercase v4 UUID. */
    fun mint(): String = UUID.randomUUID().toString().lowercase()

    /** Whether [candidate] is a lowercase canonical UUID, the exact wire shape. */
    fun isValid(candidate: String?): Boolean = candidate != null && shape.matches(candidate)

    /**
     * The current handset id: the stored value when valid, else a minted one, persisted
     * best-effort.
     */
    fun current(store: Store): String {
        // The stored value is lowercased before validation, so an uppercase stored UUID is
        // accepted and returned lowercase, though not saved back.
        val stored = store.load()?.lowercase()
        if (isValid(stored)) return stored!!
        val minted = mint()
        // A failed save is ignored, and the next call then mints a different id.
        runCatching { store.save(minted) }
        return minted
    }
}
