package com.soltelix.labscapture

import androidx.compose.foundation.pager.PagerState

/**
 * One page's side of the bridge to the pager, handed to that page as a parameter: it tells
 * whether the page is the one on screen and reports the page's zoom to [PagerZoomHost].
 */
class PhotoZoomLink(
    val page: Int,
    private val pager: PagerState,
    private val host: PagerZoomHost,
) {
    fun isCurrent(): Boolean = pager.currentPage == page

    /**
     * Report that this page's zoom is [zoomed]. Leaving it is written only by the page that
     * HOLDS the gate: a neighbour settling back to unzoomed must never clear a gate another
     * page owns and is still zoomed under.
     */
    fun report(zoomed: Boolean) {
        // -1 means no page holds the gate. A page that reports zoomed takes the gate over from any
        // other holder.
        if (zoomed) host.zoomedPage = page else if (host.zoomedPage == page) host.zoomedPage = -1
    }
}
