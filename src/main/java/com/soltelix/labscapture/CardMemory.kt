package com.soltelix.labscapture

import android.content.Context

/**
 * Every call re-reads the store through load, so nothing is cached between calls.
 */
class CardMemory(private val store: CardMemoryStore) {

    data class Card(val ssid: String, val name: String?, val skipped: Boolean)

    /** The remembered cards, in the stable list order (cap of 6, newest last). Legacy single-card key upgrades. */
    fun getCards(): MutableList<Card> = load()

    /** The ACTIVE card's SSID, or null. */
    fun getSsid(): String? {
        val cards = load()
        /**
         * A stored active SSID counts only while that card is still in the list.
         */
        val a = CardJoin.cleanSsid(store.get(KEY_SSID)) ?: return null
        return if (cards.any { it.ssid == a }) a else null
    }

    private fun activeCard(): Card? {
        val a = getSsid() ?: return null
        return load().firstOrNull { it.ssid == a }
    }

    /** The ACTIVE card's name, or null if it has none. */
    fun getName(): String? = activeCard()?.name

    /**
     * With no active card this reads as not skipped.
     */
    fun getSkipped(): Boolean = activeCard()?.skipped ?: false

    /** Add (or re-activate) a card; keeps its remembered name. */
    fun remember(rawSsid: String?) {
        val clean = CardJoin.cleanSsid(rawSsid) ?: return
        val cards = load()
        // A card already listed is not re-added, so its name and skipped flag survive and only the
        // active SSID changes.
        if (cards.none { it.ssid == clean }) {
            cards.add(Card(clean, null, false))
            // Over the cap: drop the oldest card that is neither the new one nor the active one.
            while (cards.size > 6) {
                // getSsid still returns the previously active card because save has not run yet.
                // With 7 cards at most two are protected, so one is always dropped.
                cards.remove(cards.firstOrNull { it.ssid != clean && it.ssid != getSsid() } ?: break)
            }
        }
        save(cards, clean)
    }

    /** Activate a card by SSID. False if it is not in the list. */
    fun select(targetSsid: String): Boolean {
        val cards = load()
        if (cards.none { it.ssid == targetSsid }) return false
        save(cards, targetSsid)
        return true
    }

    /** The other favourite cards' names, for the duplicate-name check in rename. */
    fun otherNames(): List<String?> = load().filter { it.ssid != getSsid() }.map { it.name }

    /** Every favourite card's name. */
    fun allNames(): List<String?> = load().map { it.name }

    /** Rename the ACTIVE card. Refuses a duplicate; returns whether it was saved. */
    fun rename(raw: String?): Boolean {
        val clean = CardJoin.cleanName(raw) ?: return false
        val a = getSsid() ?: return false
        // otherNames leaves out the active card, so keeping its current name passes the check.
        if (CardJoin.nameProblem(clean, otherNames()) != null) return false
        // Naming a card clears its skipped flag.
        val cards = load().map { if (it.ssid == a) it.copy(name = clean, skipped = false) else it }
        save(cards, a)
        return true
    }

    /** Skip naming the ACTIVE card. */
    fun skip() {
        val a = getSsid() ?: return
        val cards = load().map { if (it.ssid == a) it.copy(skipped = true) else it }
        save(cards, a)
    }

    fun forget() {
        val a = getSsid() ?: return
        forgetCard(a)
    }

    /** Forget one card; if it was active, activates another (most-recently-used first, else the last in the list). */
    fun forgetCard(targetSsid: String) {
        val wasActive = getSsid() == targetSsid
        val cards = load().filterNot { it.ssid == targetSsid }.toMutableList()
        // When another card was active, it stays active. If the list is now empty, save clears
        // every key.
        val next = if (wasActive) recentOrder().firstOrNull { s -> cards.any { it.ssid == s } }
            ?: cards.lastOrNull()?.ssid else getSsid()
        save(cards, next)
    }

    // -- the card-enumeration ledger, namespaced by card AND event --------------

    private fun key(kind: String, cardSsid: String, eventId: String?): String =
        "wifiCard" + kind + "|" + cardSsid + "|" + (eventId ?: "-")

    fun importAnswer(cardSsid: String, eventId: String?): String? = store.get(key("Answer", cardSsid, eventId))

    fun setImportAnswer(cardSsid: String, eventId: String?, answer: String) {
        store.put(key("Answer", cardSsid, eventId), answer)
    }

    fun handledKeys(cardSsid: String, eventId: String?): Set<String> {
        val v = store.get(key("Seen", cardSsid, eventId)) ?: return emptySet()
        return v.lines().filter { it.isNotEmpty() }.toSet()
    }

    /** Remember these keys as handled for this card and event, keeping at most the newest MAX_SEEN. */
    @Synchronized
    fun markHandled(cardSsid: String, eventId: String?, keys: Collection<String>) {
        if (keys.isEmpty()) return
        val all = LinkedHashSet(handledKeys(cardSsid, eventId))
        all.addAll(keys)
        // LinkedHashSet keeps first-insertion order, and re-adding a key does not move it.
        // Example: 5000 stored plus 3 new keys drops the 3 oldest.
        val kept = if (all.size > MAX_SEEN) all.toList().takeLast(MAX_SEEN) else all.toList()
        store.put(key("Seen", cardSsid, eventId), kept.joinToString("\n"))
    }

    fun clearHandled(cardSsid: String, eventId: String?) {
        store.put(key("Seen", cardSsid, eventId), null)
        store.put(key("Answer", cardSsid, eventId), null)
    }

    // -- internals --------------------------------------------------------------

    /** Stored cards (`SSID<TAB>name<TAB>skipped` lines). Falls back to the single-card keys when no list is stored. */
    private fun load(): MutableList<Card> {
        val stored = store.get(KEY_CARDS)
        if (stored == null) {
            val ssid = CardJoin.cleanSsid(store.get(KEY_SSID)) ?: return mutableListOf()
            return mutableListOf(Card(ssid, CardJoin.cleanName(store.get(KEY_NAME)), store.get(KEY_SKIPPED) == "1"))
        }
        // Lines with no valid SSID are dropped; for a repeated SSID the first line wins.
        return stored.lines().mapNotNull { line ->
            val f = line.split('\t')
            val s = CardJoin.cleanSsid(f.getOrNull(0)) ?: return@mapNotNull null
            Card(s, CardJoin.cleanName(f.getOrNull(1)), f.getOrNull(2) == "1")
        }.distinctBy { it.ssid }.toMutableList()
    }

    private fun save(cards: List<Card>, active: String?) {
        // The legacy single-card keys are cleared too, otherwise load would fall back to them and
        // revive a card.
        if (cards.isEmpty()) {
            store.put(KEY_CARDS, null)
            store.put(KEY_RECENT, null)
            store.put(KEY_SSID, null)
            store.put(KEY_NAME, null)
            store.put(KEY_SKIPPED, null)
            return
        }
        // Tabs and newlines in names become spaces so each card stays one tab-separated line.
        store.put(KEY_CARDS, cards.joinToString("\n") { it.ssid + "\t" + clean(it.name) + "\t" + if (it.skipped) "1" else "0" })
        store.put(KEY_SSID, active)
        val card = cards.firstOrNull { it.ssid == active }
        store.put(KEY_NAME, card?.name)
        // Once the list exists, skipped lives only in it.
        store.put(KEY_SKIPPED, null)
        if (active != null) {
            // Moves the active card to the front and drops SSIDs no longer listed. Example: active
            // B, recent [A, B, C], cards A and B gives [B, A].
            val order = (listOf(active) + recentOrder()).distinct().filter { s -> cards.any { it.ssid == s } }
            store.put(KEY_RECENT, order.joinToString("\n"))
        }
    }

    private fun clean(name: String?): String = (name ?: "").replace(Regex("[\\t\\r\\n]"), " ")

    private fun recentOrder(): List<String> {
        val r = store.get(KEY_RECENT) ?: return emptyList()
        return r.lines().filter { it.isNotEmpty() }
    }

    companion object {
        const val MAX_SEEN = 5000

        // Storage keys.
        const val KEY_SSID = "wifiCardSsid"
        const val KEY_NAME = "wifiCardName"
        const val KEY_SKIPPED = "wifiCardNameSkipped"
        const val KEY_RECENT = "wifiCardsRecent"
        const val KEY_CARDS = "wifiCards"

        fun from(context: Context): CardMemory {
            val p = context.getSharedPreferences("smplabs", Context.MODE_PRIVATE)
            return CardMemory(object : CardMemoryStore {
                override fun get(key: String): String? = p.getString(key, null)
                override fun put(key: String, value: String?) {
                    val e = p.edit()
                    // A null value removes the key, so a later get returns null.
                    if (value == null) e.remove(key) else e.putString(key, value)
                    e.apply()
                }
            })
        }
    }
}
