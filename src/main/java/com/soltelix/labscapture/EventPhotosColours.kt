package com.soltelix.labscapture

import androidx.compose.ui.graphics.Color

/**
 * Event-photos colour roles, kept as named constants rather than anonymous
 * `Color(0x…)` literals at the use site.
 */
internal object EventPhotosColours {
    // Segmented-tab fills and text.
    val tabActiveFill = Brand.teal
    /**
     * Colour literals are ARGB; the first byte is alpha.
     */
    val tabActiveText = Color(0xFF0B1418)
    /**
     * Alpha 0x0F is about 6%; chipBorder uses 0x38, about 22%.
     */
    val tabIdleFill = Color(0x0F0F1C26)
    val tabIdleText = Color(0xFF55646E)

    // The chip rail.
    val chipBorder = Color(0x380F1C26)
    val chipText = Color(0xFF3C4A52)
    val chipChevron = Color(0xFF6B7A84)

    /** The "yours" role. */
    val yours = Brand.teal

    // The teammates role.
    val teammates = Color(0xFF5B6E76)

    /** Pill fill. */
    val pillFill = Color(0xE00F1C26)
}
