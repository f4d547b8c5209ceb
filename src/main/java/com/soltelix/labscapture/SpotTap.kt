package com.soltelix.labscapture

import kotlin.math.abs

/**
 * Which face a tap picks.
 */
object SpotTap {
    // A guest's body column is this many of its own face-widths wide.
    const val BODY_COLUMN_WIDTHS = 1.25

    // A tap outside a face box still picks it when within this many of the
    // box's diagonals from its centre.
    const val NEAR_DIAGONALS = 0.75

    /**
     * x and y are fractions of the photo, like the boxes. The result is an index into rows, or
     * null.
     */
    fun target(rows: List<PhotoFaces.Drawable>, x: Double, y: Double, natural: SpottingRules.Natural): Int? {
        val faces = SpottingRules.facesOf(rows)
        // First: the nearest face, taken if the tap is inside its box or close to it.
        val direct = SpottingRules.nearestFace(SpottingRules.Pt(x, y), faces, natural)
            ?.let { picked ->
                val index = faces.indexOf(picked)
                // This assumes facesOf keeps the order of rows, so an index in faces also points
                // into rows.
                val box = rows[index].box
                val inside = x >= box.x && x <= box.x + box.w && y >= box.y && y <= box.y + box.h
                if (inside) {
                    index
                } else {
                    // The offsets are scaled to natural pixels so that a wide or tall photo does
                    // not stretch the distance.
                    val dx = (box.x + box.w / 2 - x) * natural.w
                    val dy = (box.y + box.h / 2 - y) * natural.h
                    val scaledDiagonal = kotlin.math.hypot(box.w * natural.w, box.h * natural.h)
                    // Example: a 100x100 px box has a diagonal of about 141, so the tap must land
                    // within about 106 px of the centre.
                    if (kotlin.math.hypot(dx, dy) <= scaledDiagonal * NEAR_DIAGONALS) index else null
                }
            }
        if (direct != null) return direct

        // Otherwise: the face whose body column holds the tap, favouring taps below the face.
        var picked = -1
        var best = Double.MAX_VALUE
        rows.forEachIndexed { i, face ->
            val cx = face.box.x + face.box.w / 2
            val dx = abs(cx - x)
            val dy = face.box.y + face.box.h / 2 - y
            if (dx > face.box.w * BODY_COLUMN_WIDTHS) return@forEachIndexed
            // A negative dy means the tap is below the face centre. The tap can be up to 8 face
            // heights below it, or 1.5 above.
            if (dy < -face.box.h * 8 || dy > face.box.h * 1.5) return@forEachIndexed
            // A tap 0.1 below the centre scores 0.035, while one 0.1 above scores 0.22, so a tap
            // on the body is favoured.
            val score = dx + if (dy < 0) abs(dy) * 0.35 else dy * 2.2
            // Because the comparison is strict, a tie keeps the earlier row.
            if (score < best) {
                best = score
                picked = i
            }
        }
        return picked.takeIf { it >= 0 }
    }
}
