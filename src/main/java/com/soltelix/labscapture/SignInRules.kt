package com.soltelix.labscapture

/**
 * The small decisions behind signing in, kept separate from the drawing of them.
 */
object SignInRules {
    /**
     * Is this email one we already have a saved login for?
     *
     * Matching ignores case and surrounding whitespace.
     */
    fun isRemembered(email: String, list: List<RememberedLogin>): Boolean {
        val needle = email.trim()
        // A blank email never matches, even against a saved login with a blank email.
        if (needle.isEmpty()) return false
        // Only the typed email is trimmed. Saved emails are compared as stored.
        return list.any { it.email.equals(needle, ignoreCase = true) }
    }

    /**
     * The remember switch is shown only for an email that is not already remembered.
     */
    fun showRememberSwitch(email: String, list: List<RememberedLogin>): Boolean =
        !isRemembered(email, list)

    /**
     * The upper-cased first character of the trimmed email, or "?" when it is empty.
     */
    fun initial(email: String): String = email.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    /**
     * The workspace name saved for this email, trimmed, or null when there is no
     * matching login or the name is missing or empty.
     */
    fun business(email: String, list: List<RememberedLogin>): String? {
        val needle = email.trim()
        if (needle.isEmpty()) return null
        // With duplicate emails, the first matching login in the list supplies the name.
        return list
            .firstOrNull { it.email.equals(needle, ignoreCase = true) }
            ?.workspaceName
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Should a successful sign-in save a login for this email?
     *
     * An already known email is kept regardless of the switch.
     */
    fun shouldRemember(switchOn: Boolean, known: Boolean): Boolean =
        known || switchOn
}
