package com.soltelix.labscapture

import android.content.Context
import org.json.JSONObject

/**
 * The per-device keyring.
 *
 * A phone can be enrolled in several workspaces, each with its own device
 * key. The keyring keeps every key this phone holds, indexed by where it was
 * granted. Persistence lives in [load]/[save] (SharedPreferences).
 */
object DeviceKeyring {

    private const val PREFS_FILE = "smplabs"
    private const val STORAGE_KEY = "deviceKeyring"

    /** Canonical host string for a keyring index key. Pure. */
    fun normalize(address: String): String = address.trim().lowercase()

    /** The key held for [address], or null when this phone has never
     *  enrolled against that server. Pure. */
    fun key(address: String, ring: Map<String, String>): String? =
        ring[normalize(address)]?.takeIf { it.isNotEmpty() }

    /** [ring] plus a fresh grant for [address]. Pure: never mutates [ring]. */
    fun with(key: String, address: String, ring: Map<String, String>): Map<String, String> =
        ring + (normalize(address) to key)

    /** Parse the persisted ring. Anything that is not a JSON object yields an
     *  empty ring. Pure. */
    internal fun parse(raw: String?): Map<String, String> {
        val obj = runCatching { raw?.let { JSONObject(it) } }.getOrNull() ?: return emptyMap()
        return obj.keys().asSequence().associateWith { obj.optString(it) }
    }

    internal fun serialize(ring: Map<String, String>): String {
        val obj = JSONObject()
        ring.forEach { (host, key) -> obj.put(host, key) }
        return obj.toString()
    }

    /** The keyring from device storage. Total: unreadable storage is an empty
     *  ring, not a crash. */
    fun load(context: Context): Map<String, String> = runCatching {
        parse(context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(STORAGE_KEY, null))
    }.getOrDefault(emptyMap())

    /** Persists the keyring; false when it could not be written. */
    fun save(context: Context, ring: Map<String, String>): Boolean =
        runCatching {
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .edit().putString(STORAGE_KEY, serialize(ring)).commit()
        }.getOrDefault(false)

    // ---- Keyed by WORKSPACE, not by server ----
    //
    // The host/url index above answers "which key do I hold for THIS server".
    // One address can serve several workspaces, so the phone also holds one
    // key PER workspace and sends the one that matches the tenant it was
    // pointed at.

    /** Canonical workspace id. `""` when there is none. */
    fun normalizeWorkspace(id: String?): String = id?.trim()?.lowercase() ?: ""

    /** The key held for [tenantId], or null. Pure. */
    fun keyForWorkspace(tenantId: String?, byWorkspace: Map<String, String>): String? {
        val id = normalizeWorkspace(tenantId)
        return if (id.isEmpty()) null else byWorkspace[id]?.takeIf { it.isNotEmpty() }
    }

    /** The ws keyring plus [key] for [tenantId]. Pure; no-op when unaddressable. */
    fun withWorkspaceKey(key: String, tenantId: String?, byWorkspace: Map<String, String>): Map<String, String> {
        val id = normalizeWorkspace(tenantId)
        val k = key.trim()
        if (id.isEmpty() || k.isEmpty()) return byWorkspace
        return byWorkspace + (id to k)
    }

    /**
     * Files a key the screen OBSERVED rather than one it created.
     *
     * Differs from [withWorkspaceKey] on purpose: an observed key is never
     * allowed to displace a different one the ring already holds for that
     * workspace.
     */
    fun adoptWorkspaceKey(key: String, tenantId: String?, byWorkspace: Map<String, String>): Map<String, String> {
        val held = keyForWorkspace(tenantId, byWorkspace)
        if (held != null && held != key.trim()) return byWorkspace
        return withWorkspaceKey(key, tenantId, byWorkspace)
    }

    /**
     * The ws keyring with [key] struck out — every workspace it was filed under,
     * not just one.
     */
    internal fun forgetKey(key: String?, ring: Map<String, String>): Map<String, String> {
        val dead = key?.trim()?.takeIf { it.isNotEmpty() } ?: return ring
        return ring.filterValues { it.trim() != dead }
    }

    /**
     * The device key to send on a batch headed to [tenantId]. Pure.
     *
     * Without a workspace, the legacy candidate is sent as is. Otherwise:
     *   1. a key enrolled FOR that workspace is that workspace's key, always;
     *   2. else a legacy key whose grant named the same workspace;
     *   3. else nothing.
     */
    internal fun keyToSend(
        tenantId: String?,
        byWorkspace: Map<String, String>,
        legacyCandidate: String?,
        keyTenantId: String?,
    ): String? {
        val candidate = legacyCandidate?.trim()?.takeIf { it.isNotEmpty() }
        val chosen = normalizeWorkspace(tenantId)
        if (chosen.isEmpty()) return candidate
        keyForWorkspace(chosen, byWorkspace)?.let { return it }
        return if (candidate != null && normalizeWorkspace(keyTenantId) == chosen) candidate else null
    }

    /**
     * The key the screen reaches for on enter/resume. PURE — the caller adopts it.
     *
     *   1. a key enrolled for the workspace the phone last submitted into;
     *   2. else the legacy key for this address;
     *   3. else the current working key, when it is not blank;
     *   4. else the phone's only key, when it holds exactly one.
     */
    internal fun candidateKey(
        address: String,
        legacyRing: Map<String, String>,
        workingKey: String,
        byWorkspace: Map<String, String>,
        lastWorkspaceId: String?,
    ): String? {
        keyForWorkspace(lastWorkspaceId, byWorkspace)?.let { return it }
        key(address, legacyRing)?.let { return it }
        workingKey.trim().takeIf { it.isNotEmpty() }?.let { return it }
        return byWorkspace.values.filter { it.isNotEmpty() }.distinct().singleOrNull()
    }

    fun loadByWorkspace(context: Context): Map<String, String> = runCatching {
        parse(context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(WORKSPACE_STORAGE_KEY, null))
    }.getOrDefault(emptyMap())

    fun saveByWorkspace(context: Context, ring: Map<String, String>): Boolean =
        runCatching {
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .edit().putString(WORKSPACE_STORAGE_KEY, serialize(ring)).commit()
        }.getOrDefault(false)

    private const val WORKSPACE_STORAGE_KEY = "deviceKeyringByWorkspace"
}
