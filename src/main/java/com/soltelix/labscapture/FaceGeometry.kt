package com.soltelix.labscapture

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pure face geometry: server row association, bbox clamping, fraction conversion,
 * view positioning and tap hit-testing.
 */
object FaceGeometry {

    /**
     * The server row index of the face this on-device aim corresponds to, or
     * null if none. `rows` lists server face rows with their boxes; rows
     * without an id are skipped. A server row corresponds to aim when aim's
     * centre lies inside its bbox, or their overlap (intersection over union)
     * is at least 0.3; the best overlap wins.
     */
    fun serverRowForAim(aim: FaceBox, rows: List<Pair<String?, FaceBox>>): Int? {
        var best: Int? = null
        // Starts below zero so that a centre-inside hit with zero overlap can still be chosen.
        var bestOverlap = -1f
        rows.forEachIndexed { index, (id, box) ->
            if (id == null) return@forEachIndexed
            val left = max(aim.x, box.x)
            val top = max(aim.y, box.y)
            val right = min(aim.maxX, box.maxX)
            val bottom = min(aim.maxY, box.maxY)
            val inter = (right - left).coerceAtLeast(0f) * (bottom - top).coerceAtLeast(0f)
            val union = aim.area + box.area - inter
            // Two empty boxes give a zero union; this yields 0 instead of NaN.
            val iou = if (union > 0f) inter / union else 0f
            val hit = box.contains(aim.midX, aim.midY) || iou >= 0.3f
            // Strict comparison: on equal overlap the earlier row is kept.
            if (hit && iou > bestOverlap) { bestOverlap = iou; best = index }
        }
        return best
    }

    /**
     * Keeps a face box inside the photo bounds; an empty box when the photo
     * size is not known.
     */
    fun clamp(box: FaceBox, size: PhotoSize): FaceBox {
        if (size.width <= 0f || size.height <= 0f) return FaceBox(0f, 0f, 0f, 0f)
        val x = box.x.coerceIn(0f, size.width)
        val y = box.y.coerceIn(0f, size.height)
        val right = (box.maxX).coerceIn(0f, size.width)
        val bottom = (box.maxY).coerceIn(0f, size.height)
        // A box wholly outside the photo collapses to zero size at the edge. Example: x=-10, w=30
        // in a 100-wide photo gives x=0, w=20.
        return FaceBox(x, y, max(0f, right - x), max(0f, bottom - y))
    }

    /** A point in the photo, in pixels, expressed as fractions of the photo size. */
    fun fraction(px: Float, py: Float, size: PhotoSize): Pair<Float, Float> {
        if (size.width <= 0f || size.height <= 0f) return 0f to 0f
        // Example: (50, 25) in a 200x100 photo gives (0.25, 0.25).
        return (px / size.width) to (py / size.height)
    }

    /** The centre of a face box as fractions of the photo size. */
    fun centreFraction(box: FaceBox, size: PhotoSize): Pair<Float, Float> =
        fraction(box.midX, box.midY, size)

    /** A face box converted wholly to fractions of the photo size. */
    fun asFractions(box: FaceBox, size: PhotoSize): FaceBox {
        if (size.width <= 0f || size.height <= 0f) return FaceBox(0f, 0f, 0f, 0f)
        return FaceBox(
            x = box.x / size.width,
            y = box.y / size.height,
            w = box.w / size.width,
            h = box.h / size.height,
        )
    }

    /**
     * Where, on screen, a face box (in pixels of the photo image) sits, given
     * the photo drawn into `imageRect`. Scales by the x and y factors and
     * offsets by the rectangle's origin.
     */
    fun viewRect(box: FaceBox, imageSize: PhotoSize, imageRect: FitRect): FitRect {
        if (imageSize.width <= 0f || imageSize.height <= 0f) return FitRect.ZERO
        // Separate x and y factors, so a non-uniform stretch of the image is followed. Example:
        // 400 px drawn 200 wide gives sx=0.5.
        val sx = imageRect.width / imageSize.width
        val sy = imageRect.height / imageSize.height
        return FitRect(
            imageRect.x + box.x * sx,
            imageRect.y + box.y * sy,
            box.w * sx,
            box.h * sy,
        )
    }

    /**
     * Which face a tap landed on, or null. Taps inside a box or within an
     * expansion of it (reaching far below the face) count; the face with the
     * lowest distance score wins.
     */
    fun faceForTap(tapX: Float, tapY: Float, faces: List<DetectedFace>): DetectedFace? =
        faces.mapNotNull { face ->
            val dx = abs(face.box.midX - tapX)
            // Signed: negative when the face centre has a smaller y than the tap.
            val dy = face.box.midY - tapY
            val insideBox = face.box.contains(tapX, tapY)
            val closeEnough = insideBox ||
                (dx <= face.box.w * 2.2f && dy >= -face.box.h * 8f && dy <= face.box.h * 1.5f)
            if (!closeEnough) return@mapNotNull null
            // A face above the tap is weighted as a much more likely target
            // than one below; a tap inside a box remains the strongest match.
            val score = if (insideBox) 0f else dx + (if (dy < 0f) abs(dy) * 0.35f else dy * 2.2f)
            face to score
        }.minByOrNull { (_, score) -> score }?.first

    /** Distance between two eye points, in image pixels. */
    fun interEye(
        leftX: Float, leftY: Float,
        rightX: Float, rightY: Float,
    ): Float = Math.hypot((leftX - rightX).toDouble(), (leftY - rightY).toDouble()).toFloat()
}
