package com.soltelix.labscapture

/**
 * Pure "where the picture actually is" math for a photo shown letterboxed
 * (`ContentScale.Fit`) inside a larger container: the image is centered and
 * scaled to the largest size that fits.
 */
object Letterbox {

    /** The on-screen rectangle (absolute px) a letterboxed image occupies. */
    fun fit(image: PhotoSize, container: PhotoSize): FitRect {
        // A zero or negative size would divide by zero below, so an empty rect is returned, which
        // normalize treats as a miss.
        if (image.width <= 0f || image.height <= 0f ||
            container.width <= 0f || container.height <= 0f
        ) return FitRect.ZERO

        // The smaller ratio makes both sides fit. For example, a 4000x3000 image in a 1000x1000
        // container gets scale 0.25, giving a 1000x750 rect at y=125.
        val scale = minOf(container.width / image.width, container.height / image.height)
        val w = image.width * scale
        val h = image.height * scale
        return FitRect(
            x = (container.width - w) / 2f,
            y = (container.height - h) / 2f,
            width = w,
            height = h,
        )
    }

    /**
     * Map a tap at ([tapX], [tapY]) in container coordinates to the selected
     * photo's normalized press coordinates, or null if the tap missed the image.
     */
    fun normalize(
        tapX: Float,
        tapY: Float,
        image: PhotoSize,
        container: PhotoSize,
    ): Pair<Float, Float>? {
        val rect = fit(image, container)
        if (rect.width <= 0f || rect.height <= 0f || !rect.contains(tapX, tapY)) return null
        // Relative to the image rect: its top-left is (0, 0) and its far edges are 1. In the
        // example above, a tap at (500, 500) gives (0.5, 0.5).
        return Pair(
            (tapX - rect.x) / rect.width,
            (tapY - rect.y) / rect.height,
        )
    }
}
