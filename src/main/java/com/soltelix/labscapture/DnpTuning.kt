package com.soltelix.labscapture

/**
 * Tuning values for the DNP print pipeline.
 */
object DnpTuning {

    /** Multi-cut value for a 4x6 job. */
    const val MULTICUT_4X6 = 0x30

    // Overcoat settings.
    const val OVERCOAT_GLOSSY = 0x00
    const val OVERCOAT_MATTE = 0x01

    /** Whether the length field counts the trailer bytes. */
    const val LENGTH_COUNTS_TRAILER = true

    /** Order planes in the body: yellow, then magenta, then cyan. */
    val PLANE_ORDER = listOf(DnpPlane.Y, DnpPlane.M, DnpPlane.C)

    /** Emit rows bottom-up. */
    const val ROWS_BOTTOM_UP = true

    /** Gap, in bytes, after the header. */
    const val HEADER_GAP_BYTES = 10

    /**
     * Send the header and the payload separately, and the number of zero
     * bytes appended after the payload.
     */
    const val SPLIT_HEADER_AND_PAYLOAD = true
    /**
     * At 0, no zero bytes are appended after the payload.
     */
    const val TRAILER_ZERO_BYTES = 0

    /** Plane width in pixels. */
    const val PLANE_WIDTH = 1408

    /** Pixel offset. */
    const val PIXEL_OFFSET = 1088

    /**
     * 4x6 page size in pixels, and the resolution in pixels per metre
     * (about 300 dpi).
     */
    const val SIZE_4X6_HEIGHT = 1836
    const val SIZE_4X6_WIDTH = 1266
    /**
     * 11808 pixels per metre times 0.0254 metres per inch is about 299.9 dots per inch.
     */
    const val PIXELS_PER_METRE = 11808

    /** CMD_SET_PRINT_SPEED value. -1 sends no speed command. */
    const val PRINT_SPEED = -1

    /** Cutter value, used only when the job has a cutter command at all. */
    const val CUTTER = 0

    /**
     * "Other DNP models" only: how far a reported MQTY may differ from the one we
     * sent and still count as a success.
     */
    const val MQTY_TOLERANCE_OTHER_MODELS = 1
}
