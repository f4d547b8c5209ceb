package com.soltelix.labscapture

import org.json.JSONObject

/**
 * The update nudge's decisions, kept pure: the backend's answer parses or it
 * doesn't, the build comparison is a plain >, the ask window is arithmetic, and
 * a relative url is anchored at the configured server's own origin.
 */
object UpdateCheck {
    /** At most one update check per hour. */
    const val MIN_GAP_MS = 60L * 60 * 1000

    /** Parse `{latest:{version,build,url}}` → the offer, or null
     *  when nothing installable is advertised (no latest, no build, or no url). */
    fun parse(body: String): UpdateOffer? = runCatching {
        // This return leaves parse itself, because the runCatching lambda is inlined. Malformed
        // JSON throws and becomes null through getOrNull.
        val latest = JSONObject(body).optJSONObject("latest") ?: return null
        // Only a JSON number counts; a build given as a string such as "42" yields no offer.
        val build = latest.opt("build") as? Number ?: return null
        val url = latest.optString("url")
        if (url.isBlank()) return null
        UpdateOffer(version = latest.optString("version", ""), build = build.toLong(), url = url)
    }.getOrNull()

    /** An upgrade exists only against a strictly newer latest build. */
    fun isBehind(mine: Long, latest: Long): Boolean = latest > mine

    /**
     * With the last ask at 0, 3_600_000 asks again and 3_599_999 does not. A clock earlier than
     * lastAskMs never asks.
     */
    fun shouldAsk(nowMs: Long, lastAskMs: Long?): Boolean =
        lastAskMs == null || nowMs - lastAskMs >= MIN_GAP_MS

    /** Show the offer only when this build is behind and it was not snoozed. */
    fun shouldShow(behind: Boolean, snoozed: Boolean): Boolean = behind && !snoozed

    /** A relative url is the server's own download path and is served from the
     *  configured server's origin. Anything else is refused, including a
     *  scheme-less host ("//", "/\") or an absolute url. */
    fun target(serverUrl: String, url: String): String? {
        val origin = serverUrl.trim().trimEnd('/')
        if (!url.startsWith("//") && !url.startsWith("/\\") && url.startsWith("/")) return origin + url
        return null
    }
}
