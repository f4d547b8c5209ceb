package com.soltelix.labscapture

import java.net.URI
import java.util.Locale

/**
 * Where a tapped link is allowed to go.
 *
 * Three outcomes:
 *
 * 1. Help pages on THIS server: same scheme/host/port, no user info, and a Help
 *    book path. These stay inside.
 *
 * 2. mailto links, links to any other server, and paths on this server that are
 *    not part of the Help book. These are outside.
 *
 * 3. Anything that does not parse, has no scheme, or uses a scheme other than
 *    http, https or mailto. These are refused.
 */
object HelpNav {
  sealed class Decision {
    /** A Help book page on this server. [path] is the raw path of the link, e.g. "/help/en/guide". */
    data class Inside(val path: String) : Decision()

    /** Not hosted here: a mailto link, another server, or a non-Help path on this one. */
    object Outside : Decision()

    /** Not understood at all: malformed, without a scheme, or a scheme that is not allowed. */
    object Refuse : Decision()
  }

  /** [serverUrl] is the held account's origin; [target] is the tapped URL as loaded in the page. */
  fun decide(serverUrl: String, target: String): Decision {
    val u = try {
      URI(target.trim())
    } catch (e: Exception) {
      return Decision.Refuse
    }
    val scheme = u.scheme?.lowercase() ?: return Decision.Refuse

    when (scheme) {
      "mailto", "" -> {
        return Decision.Outside
      }
      "http", "https" -> {
        val base = try {
          URI(serverUrl.trim())
        } catch (e: Exception) {
          return Decision.Outside
        }
        val sameServer = base.scheme?.lowercase() == scheme &&
          base.host != null &&
          base.host.equals(u.host, ignoreCase = true) &&
          port(base) == port(u) &&
          u.userInfo == null
        if (!sameServer) return Decision.Outside
        // Only links into the Help book stay inside. Any other path on the same
        // host is still outside this app.
        val path = u.rawPath ?: ""
        return if (HelpPaths.isHelpPath(path)) Decision.Inside(path) else Decision.Outside
      }
      else -> return Decision.Refuse
    }
  }

  internal fun port(u: URI): Int = when {
    u.port != -1 -> u.port
    u.scheme.equals("https", ignoreCase = true) -> 443
    else -> 80
  }
}
