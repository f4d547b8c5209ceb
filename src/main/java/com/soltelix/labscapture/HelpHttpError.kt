package com.soltelix.labscapture

/**
 * When an HTTP error on a page load should show the "not available" page instead of
 * the bare status code.
 *
 * This fires only for the main document, so a failing sub-resource never replaces
 * the article.
 */
internal object HelpHttpError {

    /** True when a response with [status] on an [isMainFrame] load is an error worth
     *  the "not available" page. */
    fun showsUnavailable(isMainFrame: Boolean, status: Int): Boolean =
        isMainFrame && status >= 400
}
