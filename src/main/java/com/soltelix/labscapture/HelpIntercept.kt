package com.soltelix.labscapture

import java.net.URI

/**
 * What the Help WebView gets for one request: a held copy for a Help page or image on this
 * server, the network for it when nothing is held or for another server, and nothing for the
 * rest of this server (the manual reaches no other part of it).
 */
object HelpIntercept {
    sealed class Answer {
        class Held(val held: HelpHeld) : Answer()
        object Network : Answer()
        object Blocked : Answer()
    }

    /** [store] first, then [otherStore] (the English book beside a translated one). */
    fun answer(serverUrl: String, url: String, method: String, store: HelpOfflineStore, otherStore: HelpOfflineStore?): Answer {
        val u = runCatching { URI(url.trim()) }.getOrNull() ?: return Answer.Blocked
        val base = runCatching { URI(serverUrl.trim()) }.getOrNull()
        val sameServer = base?.host != null && base.scheme.equals(u.scheme, ignoreCase = true) &&
            base.host.equals(u.host, ignoreCase = true) && HelpNav.port(base) == HelpNav.port(u)
        if (!sameServer) return Answer.Network
        val path = u.rawPath.orEmpty()
        if (!method.equals("GET", ignoreCase = true) || !HelpPaths.isHelpPath(path)) return Answer.Blocked
        val held = store.lookup(path) ?: otherStore?.lookup(path) ?: return Answer.Network
        return Answer.Held(held)
    }
}
