package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** The pager's side of [PhotoZoomLink]: which page is zoomed in, so the pager can stop swiping. */
class PagerZoomHost {
    /** The zoomed page, or -1 when none is. */
    var zoomedPage by mutableIntStateOf(-1)
}
