package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembered log-ins, as a pure list of [RememberedLogin].
 */
object RememberedLogins {
    /** Rows kept. Adding a new one beyond this drops the least-recently-used one. */
    const val LIMIT = 5

    /**
     * The log-in screen this list implies: [StartingScreen.Plain] for none,
     * [StartingScreen.Prefilled] for exactly one, [StartingScreen.Cards] for several.
     */
    fun startingScreen(list: List<RememberedLogin>): StartingScreen = when {
        list.isEmpty() -> StartingScreen.Plain
        list.size == 1 -> StartingScreen.Prefilled(list[0])
        else -> StartingScreen.Cards(list)
    }

    sealed interface StartingScreen {
        /** The usual log-in screen, nothing to pick and nothing prefilled. */
        object Plain : StartingScreen
        /** Exactly one account: open the form with it filled in. */
        data class Prefilled(val login: RememberedLogin) : StartingScreen
        /** Several accounts: show them to choose between. */
        data class Cards(val logins: List<RememberedLogin>) : StartingScreen
    }

    /**
     * [list] with [email] signed in as of [now], replacing an existing entry for the same
     * address by moving it to the front. The workspace name carries over from a re-login that
     * typed none.
     */
    fun remembering(
        list: List<RememberedLogin>,
        email: String,
        workspaceName: String?,
        now: Long,
    ): List<RememberedLogin> {
        // The trimmed address is what gets stored, so " a@x " and "a@x" count as one entry.
        val address = email.trim()
        // A blank address leaves the list as it was. This is why migrated returns an empty list
        // for a null or blank legacy address.
        if (address.isEmpty()) return list
        val existing = list.firstOrNull { it.email.equals(address, ignoreCase = true) }
        // A blank workspace name counts as none. For example, an existing "Lab A" plus a typed "
        // " keeps "Lab A", and a new address with none gets "".
        val kept = workspaceName?.trim().orEmpty().ifEmpty { existing?.workspaceName.orEmpty() }
        // The new entry goes in front before trimming to LIMIT. Adding a sixth address to five
        // drops the oldest, while re-logging an existing one keeps the count.
        return (listOf(RememberedLogin(address, kept, now)) +
            list.filterNot { it.email.equals(address, ignoreCase = true) })
            .take(LIMIT)
    }

    /** [list] without [email], compared case-insensitively. */
    fun forgetting(list: List<RememberedLogin>, email: String): List<RememberedLogin> =
        list.filterNot { it.email.equals(email.trim(), ignoreCase = true) }

    /** Serialise [list] as a JSON array. */
    fun encode(list: List<RememberedLogin>): String {
        val array = JSONArray()
        for (entry in list) {
            array.put(
                JSONObject()
                    .put("email", entry.email)
                    .put("workspaceName", entry.workspaceName)
                    .put("lastUsedAt", entry.lastUsedAt),
            )
        }
        return array.toString()
    }

    /**
     * Parse back what [encode] wrote, most-recently-used first. A blank or unreadable value is
     * an empty list, an entry without an address is skipped, and duplicates collapse to their
     * newest.
     */
    fun decode(json: String?): List<RememberedLogin> {
        if (json.isNullOrBlank()) return emptyList()
        val array = try {
            JSONArray(json)
        } catch (e: Exception) {
            // Any parse failure, including JSON that is not an array, yields an empty list rather
            // than an error.
            return emptyList()
        }
        val parsed = buildList {
            for (index in 0 until array.length()) {
                // Elements that are not objects are skipped.
                val entry = array.optJSONObject(index) ?: continue
                val email = entry.optString("email").trim()
                if (email.isEmpty()) continue
                add(
                    RememberedLogin(
                        email = email,
                        workspaceName = entry.optString("workspaceName"),
                        lastUsedAt = entry.optLong("lastUsedAt"),
                    ),
                )
            }
        }
        // Sorting must come before distinctBy, which keeps the first match. For example, "a@x" at
        // 10 and "A@X" at 20 keep only "A@X" at 20.
        return parsed
            .sortedByDescending { it.lastUsedAt }
            .distinctBy { it.email.lowercase() }
            .take(LIMIT)
    }

    /**
     * The list for a single legacy address, dated [now]. Empty when there was no address to
     * carry over.
     */
    fun migrated(legacyAddress: String?, workspaceName: String?, now: Long): List<RememberedLogin> =
        remembering(emptyList(), legacyAddress.orEmpty(), workspaceName, now)
}
