package com.soltelix.labscapture

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/** Pure spotting model: no Android dependencies. */
object SpottingRules {
    private const val DOT_MARGIN_PX = 5.5

    enum class Status { SPOTTED, SUGGESTED, NONE }

    data class Natural(val w: Double, val h: Double) // decoded bitmap size, image px

    /** Normalized top-left face box (0–1 of the displayed image), top-down. */
    data class Box(val x: Double, val y: Double, val w: Double, val h: Double)

    data class Pt(val x: Double, val y: Double) // normalized 0–1, top-down

    data class Face(val id: String, val box: Box, val hasSpot: Boolean, val hasSuggestion: Boolean)

    data class Count(val spotted: Int, val total: Int, val toDo: Int)

    fun faceStatus(face: Face): Status = when {
        face.hasSpot -> Status.SPOTTED
        face.hasSuggestion -> Status.SUGGESTED
        else -> Status.NONE
    }

    /** Where the dot goes: just above the face, clamped to the image. */
    fun dotAnchor(box: Box, natural: Natural): Pt {
        // A zero-size bitmap gives no margin, which avoids dividing by zero.
        val mx = if (natural.w > 0) DOT_MARGIN_PX / natural.w else 0.0
        val my = if (natural.h > 0) DOT_MARGIN_PX / natural.h else 0.0
        val ax = (box.x + box.w / 2)
        val ideal = box.y - box.h * 0.3
        // If the dot would sit above the top margin, it moves inside the face, 10% below its top
        // edge. Example: with h = 1100 px, my = 0.005; for box y = 0.02 and h = 0.2, ideal is
        // -0.04, so ay becomes 0.04.
        val ay = if (ideal < my) max(box.y + box.h * 0.1, my) else ideal
        return Pt(min(max(ax, mx), 1 - mx), min(ay, 1 - my))
    }

    private class Px(val cx: Double, val cy: Double, val w: Double, val h: Double)

    private fun toPx(box: Box, n: Natural) = Px(
        (box.x + box.w / 2) * n.w,
        (box.y + box.h / 2) * n.h,
        box.w * n.w,
        box.h * n.h,
    )

    /** Which face a tap meant: containment (smallest wins); otherwise the
     * nearest center within 1.5 face diagonals; ties keep the earlier face. */
    fun nearestFace(point: Pt, faces: List<Face>, natural: Natural): Face? {
        val tx = point.x * natural.w
        val ty = point.y * natural.h
        var inside: Face? = null
        var insideArea = Double.POSITIVE_INFINITY
        var near: Face? = null
        var nearDist = Double.POSITIVE_INFINITY
        for (face in faces) {
            val b = toPx(face.box, natural)
            val L = b.cx - b.w / 2
            val T = b.cy - b.h / 2
            // Edges are inclusive, so a tap on a shared border counts as inside both faces.
            if (tx >= L && tx <= L + b.w && ty >= T && ty <= T + b.h) {
                val area = b.w * b.h
                if (area < insideArea) {
                    insideArea = area
                    inside = face
                }
            } else {
                val d = hypot(tx - b.cx, ty - b.cy)
                // The strict < keeps the earlier face on equal distances. Example: a 30×40 px box
                // has diagonal 50, so taps up to 75 px from its center count.
                if (d <= hypot(b.w, b.h) * 1.5 && d < nearDist) {
                    nearDist = d
                    near = face
                }
            }
        }
        return inside ?: near
    }

    private fun cy(f: Face): Double = f.box.y + f.box.h / 2

    /** Reading order: rows by Y (band = 0.5 of the larger face height),
     * left to right within a row, ties by face id. */
    fun readingOrder(faces: List<Face>): List<Face> {
        val byY = faces.sortedWith(compareBy<Face> { cy(it) }.thenBy { it.box.x }.thenBy { it.id })
        val rows = mutableListOf<MutableList<Face>>()
        for (f in byY) {
            val last = rows.lastOrNull()
            // Each face is compared with the row's first face, not the previous one, so a row
            // cannot drift downward.
            if (last != null && abs(cy(f) - cy(last[0])) < 0.5 * max(f.box.h, last[0].box.h)) {
                last.add(f)
            } else {
                rows.add(mutableListOf(f))
            }
        }
        return rows.flatMap { row -> row.sortedWith(compareBy<Face> { it.box.x }.thenBy { it.id }) }
    }

    /** Next face after fromId in reading order, wrapping around, that is neither spotted
     * nor pending. Null when there is none. */
    fun nextToSpot(
        faces: List<Face>,
        fromId: String?,
        pendingIds: Collection<String> = emptyList(),
    ): Face? {
        val pending = pendingIds.toSet()
        val order = readingOrder(faces)
        val start = if (fromId != null) order.indexOfFirst { it.id == fromId } else -1
        // With no faces the range is empty and null is returned. An unknown or null fromId gives
        // start -1, so the search begins at the first face.
        for (step in 1..order.size) {
            val f = order[(start + step + order.size) % order.size]
            // After a full lap the loop is back on fromId, so null is returned rather than
            // offering the face the user just left.
            if (f.id == fromId && start >= 0 && step == order.size) return null
            if (faceStatus(f) != Status.SPOTTED && f.id !in pending) return f
        }
        return null
    }

    /** Picker/card order: the picked face first, then reading order within each status group, Spotted last. */
    fun cardOrder(faces: List<Face>, pickedId: String?): List<Face> {
        val order = readingOrder(faces)
        // With a null or unknown pickedId nothing is moved to the front.
        val picked = order.filter { it.id == pickedId }
        val rest = order.filter { it.id != pickedId }
        fun ofStatus(s: Status) = rest.filter { faceStatus(it) == s }
        return picked + ofStatus(Status.SUGGESTED) + ofStatus(Status.NONE) + ofStatus(Status.SPOTTED)
    }

    /** Status count: orphan spots have no rectangle but are spotted, so they join
     * the numerator and the total. */
    fun spottingCount(faces: List<Face>, orphanCount: Int): Count {
        // Example: 3 faces, 1 spotted, 2 orphans gives "3 of 5 spotted, 2 to do".
        val spotted = faces.count { faceStatus(it) == Status.SPOTTED } + orphanCount
        val total = faces.size + orphanCount
        return Count(spotted, total, total - spotted)
    }

    fun countLabel(c: Count): String = when {
        c.total == 0 -> tr("No one found yet", "Aún no se encontró a nadie", "Personne n’a encore été trouvé", "Ninguém foi encontrado ainda", "Noch niemand gefunden")
        c.toDo == 0 -> "${c.spotted} of ${c.total} spotted"
        else -> "${c.spotted} of ${c.total} spotted, ${c.toDo} to do"
    }

    // --- Adapters from the view layer's face geometry ---

    fun box(b: FaceBox) = Box(b.x.toDouble(), b.y.toDouble(), b.w.toDouble(), b.h.toDouble())

    /** Local id from the row index when the detection id is not known yet. */
    fun idFor(row: PhotoFaces.Drawable, index: Int): String = row.detectionId ?: "local:$index"

    fun facesOf(rows: List<PhotoFaces.Drawable>): List<Face> = rows.mapIndexed { i, row ->
        Face(idFor(row, i), box(row.box), row.spot != null, row.suggestion != null)
    }
}
