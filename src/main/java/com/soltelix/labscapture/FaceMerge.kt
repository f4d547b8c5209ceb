package com.soltelix.labscapture

/** Merges a fresh detection pass into the faces already found, deduped by
 *  overlap. */
object FaceMerge {

    /** True when the common area of two boxes is more than 0.3 of the smaller
     *  box, so they are taken to be the same face. */
    fun overlaps(a: FaceBox, b: FaceBox): Boolean {
        val x0 = maxOf(a.x, b.x)
        val y0 = maxOf(a.y, b.y)
        val x1 = minOf(a.maxX, b.maxX)
        val y1 = minOf(a.maxY, b.maxY)
        // Boxes that only touch along an edge do not overlap.
        if (x1 <= x0 || y1 <= y0) return false
        val inter = (x1 - x0) * (y1 - y0)
        val smaller = minOf(a.area, b.area)
        if (smaller <= 0f) return false
        // Measured against the smaller box, so a small box inside a large one counts as the same
        // face.
        return inter / smaller > 0.3f
    }

    /** Adds those incoming faces that do not overlap an existing one. */
    fun merge(found: List<DetectedFace>, incoming: List<DetectedFace>): List<DetectedFace> {
        val out = found.toMutableList()
        for (face in incoming) {
            // Checked against the growing list, so duplicates within incoming are dropped too, and
            // existing faces always win.
            if (out.none { overlaps(it.box, face.box) }) out.add(face)
        }
        return out
    }
}
