package com.soltelix.labscapture

import java.io.ByteArrayOutputStream

// JPEG/EXIF segment parsing and splicing over raw bytes.
//
// No Android/Bitmap types; all offsets are absolute positions in the given array,
// since TIFF-internal positions must be patched/copied in place.
object JpegMeta {
    private class Segment(val marker: Int, val start: Int, val end: Int)

    fun isJpeg(b: ByteArray) =
        b.size > 3 && (b[0].toInt() and 0xFF) == 0xFF && (b[1].toInt() and 0xFF) == 0xD8

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun u16(b: ByteArray, i: Int) = (u8(b, i) shl 8) or u8(b, i + 1)

    /// True when the marker walk (including the entropy-coded data after each SOS)
    /// reaches EOI; also true for non-JPEG input. False for a truncated or broken stream.
    fun reachesItsEnd(b: ByteArray): Boolean {
        // Non-JPEG input counts as complete, so only a broken JPEG stream reports false.
        if (!isJpeg(b)) return true
        val n = b.size
        var i = 2
        while (i + 1 < n) {
            if (u8(b, i) != 0xFF) return false
            var marker = u8(b, i + 1)
            // Any run of 0xFF fill bytes before a marker is skipped; i moves forward so that b[i]
            // is still 0xFF.
            while (marker == 0xFF && i + 2 < n) {
                i++
                marker = u8(b, i + 1)
            }
            if (marker == 0xD9) return true
            // TEM (0x01) and RST0-7 stand alone with no length field, so only the two marker bytes
            // are stepped over.
            if (marker == 0x01 || marker in 0xD0..0xD7) {
                i += 2
                continue
            }
            // The two length bytes at i+2 and i+3 must both be present.
            if (i + 3 >= n) return false
            val len = u16(b, i + 2)
            if (len < 2) return false
            // The length counts its own two bytes but not the marker. For example, len 16 at i=20
            // puts the next marker at 38.
            i += len + 2
            // After SOS comes entropy-coded data. 0xFF00 is a stuffed byte and 0xFFD0-D7 are
            // restarts inside the scan, so any other 0xFFxx ends it.
            if (marker == 0xDA) {
                var j = i
                while (j + 1 < n) {
                    if (u8(b, j) == 0xFF) {
                        val next = u8(b, j + 1)
                        if (next != 0x00 && next !in 0xD0..0xD7) break
                    }
                    j++
                }
                // The scan ran to the end of the array without a following marker, so the stream
                // is truncated.
                if (j + 1 >= n) return false
                i = j
            }
        }
        return false
    }

    /** Pair(width, height) — from the PNG IHDR, else the JPEG SOFn frame header;
     *  null when neither is found (unknown formats / truncated headers). */
    fun readDimensions(b: ByteArray): Pair<Int, Int>? {
        // PNG signature; IHDR stores width at 16 and height at 20, both big-endian.
        if (b.size >= 24 && u8(b, 0) == 0x89 && u8(b, 1) == 0x50 && u8(b, 2) == 0x4E && u8(b, 3) == 0x47) {
            val w = readU32(b, 16, little = false)
            val h = readU32(b, 20, little = false)
            // PNG sizes are unsigned 32-bit, and values above Int.MAX_VALUE can't be returned as
            // Int.
            if (w > Int.MAX_VALUE || h > Int.MAX_VALUE) return null
            return w.toInt() to h.toInt()
        }
        if (!isJpeg(b)) return null
        var i = 2
        while (i + 4 <= b.size) {
            // Stray non-0xFF bytes are stepped over one at a time.
            if (u8(b, i) != 0xFF) { i++; continue }
            val m = u8(b, i + 1)
            if (m == 0xFF) { i++; continue }
            if (m == 0xD8 || m == 0x01 || m in 0xD0..0xD7) { i += 2; continue }
            val len = u16(b, i + 2)
            // SOF0-3, SOF5-7, SOF9-B, SOFD-F (not C4/C8/CC which aren't SOF)
            if (m in 0xC0..0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                // The width bytes end at i+8, so nine bytes from i are needed.
                if (i + 9 > b.size) return null
                return u16(b, i + 7) to u16(b, i + 5) // SOFn: precision(1) height(2) width(2)
            }
            if (m == 0xDA) return null // start of scan before any frame header
            i += len + 2
        }
        return null
    }

    private fun segmentsBeforeScan(b: ByteArray): List<Segment> {
        val out = mutableListOf<Segment>()
        if (!isJpeg(b)) return out
        var i = 2
        // The walk stops at SOS, EOI, a non-marker byte or a length that overruns the array. The
        // segments found so far are kept rather than discarded.
        while (i + 4 <= b.size && u8(b, i) == 0xFF) {
            val m = u8(b, i + 1)
            if (m == 0xD9 || m == 0xDA) break
            val len = u16(b, i + 2)
            if (len < 2 || i + 2 + len > b.size) break
            out.add(Segment(m, i, i + 2 + len))
            i += 2 + len
        }
        return out
    }

    /**
     * APP1 with the "Exif\0\0" identifier at start+4..9; the TIFF header follows at start+10.
     */
    private fun isExif(b: ByteArray, s: Segment) =
        s.marker == 0xE1 && s.end - s.start >= 10 &&
            u8(b, s.start + 4) == 'E'.code && u8(b, s.start + 5) == 'x'.code &&
            u8(b, s.start + 6) == 'i'.code && u8(b, s.start + 7) == 'f'.code &&
            u8(b, s.start + 8) == 0 && u8(b, s.start + 9) == 0

    /**
     * APP13 whose identifier starts with "Photoshop" at start+4; 18 is the marker and length plus
     * 14 bytes.
     */
    private fun isIptc(b: ByteArray, s: Segment) =
        s.marker == 0xED && s.end - s.start >= 18 &&
            String(b, s.start + 4, 9, Charsets.ISO_8859_1) == "Photoshop"

    /** TIFF header (offset / byte order / first-IFD offset) → absolute offset of the
     *  Orientation tag's value slot and the byte order, or null when the header is
     *  unreadable or the IFD0 walk runs off the end. */
    private fun orientationSlot(b: ByteArray, tiffStart: Int, tiffEnd: Int): Pair<Int, Boolean>? {
        if (tiffEnd - tiffStart < 8) return null
        val little = when {
            u8(b, tiffStart) == 'I'.code && u8(b, tiffStart + 1) == 'I'.code -> true
            u8(b, tiffStart) == 'M'.code && u8(b, tiffStart + 1) == 'M'.code -> false
            else -> return null
        }
        val ifd0 = readU32(b, tiffStart + 4, little)
        // The IFD0 offset is relative to the TIFF header and must leave room for its 2-byte entry
        // count.
        if (2 + ifd0 > tiffEnd - tiffStart) return null
        val base = tiffStart + ifd0.toInt()
        val count = readOrderedU16(little, b, base)
        for (n in 0 until count) {
            // Each IFD entry is 12 bytes: tag(2), type(2), count(4), value(4). The value slot is
            // at e+8.
            val e = base + 2 + n * 12
            if (e + 12 > tiffEnd) return null
            if (readOrderedU16(little, b, e) == 0x0112) return (e + 8) to little
        }
        return null
    }

    private fun readOrderedU16(little: Boolean, b: ByteArray, i: Int) =
        if (little) u8(b, i) or (u8(b, i + 1) shl 8) else u16(b, i)

    /** The JPEG's EXIF orientation tag (1..8), default 1. */
    fun readOrientation(b: ByteArray): Int {
        val exif = segmentsBeforeScan(b).firstOrNull { isExif(b, it) } ?: return 1
        val (off, little) = orientationSlot(b, exif.start + 10, exif.end) ?: return 1
        val v = if (little) u8(b, off) or (u8(b, off + 1) shl 8) else u16(b, off)
        return if (v in 1..8) v else 1
    }

    // MARK: - EXIF pixel-dimension tags (EXIF IFD: 0xA002 = width, 0xA003 = height)

    /** Offset of `tag`'s 12-byte entry within the IFD at `ifdOffset`, or -1. */
    private fun findEntry(b: ByteArray, tiffStart: Int, tiffEnd: Int, little: Boolean, ifdOffset: Long, tag: Int): Int {
        // An offset below 8 would point into the TIFF header itself.
        if (ifdOffset < 8L || tiffStart + ifdOffset + 2 > tiffEnd) return -1
        val base = tiffStart + ifdOffset.toInt()
        val count = readOrderedU16(little, b, base)
        for (n in 0 until count) {
            val e = base + 2 + n * 12
            if (e + 12 > tiffEnd) return -1
            if (readOrderedU16(little, b, e) == tag) return e
        }
        return -1
    }

    /** Offset of `tag`'s 12-byte entry inside the EXIF sub-IFD (from IFD0's 0x8769
     *  pointer), or -1. */
    private fun exifEntry(b: ByteArray, tiffStart: Int, tiffEnd: Int, little: Boolean, tag: Int): Int {
        if (tiffEnd - tiffStart < 8) return -1
        val exifIfdOffset = readU32(b, tiffStart + 4, little)
        // First finds the 0x8769 pointer in IFD0, whose offset is in header bytes 4..7. Its value
        // is then read as the EXIF IFD offset.
        val ptrEntry = findEntry(b, tiffStart, tiffEnd, little, exifIfdOffset, 0x8769)
        if (ptrEntry < 0) return -1
        val exifIfd = readU32(b, ptrEntry + 8, little)
        return findEntry(b, tiffStart, tiffEnd, little, exifIfd, tag)
    }

    private fun readU32(b: ByteArray, i: Int, little: Boolean): Long =
        if (little) (u8(b, i).toLong() or (u8(b, i + 1).toLong() shl 8) or
            (u8(b, i + 2).toLong() shl 16) or (u8(b, i + 3).toLong() shl 24))
        else ((u8(b, i).toLong() shl 24) or (u8(b, i + 1).toLong() shl 16) or
            (u8(b, i + 2).toLong() shl 8) or u8(b, i + 3).toLong())

    private fun byteOrder(b: ByteArray, tiffStart: Int, tiffEnd: Int): Boolean? = when {
        tiffEnd - tiffStart < 8 -> null
        u8(b, tiffStart) == 'I'.code && u8(b, tiffStart + 1) == 'I'.code -> true
        u8(b, tiffStart) == 'M'.code && u8(b, tiffStart + 1) == 'M'.code -> false
        else -> null
    }

    /** Rewrite PixelXDimension/PixelYDimension in the copy (SHORT or LONG, original
     *  byte order). Size-neutral patch, in place. */
    private fun setPixelDimensions(b: ByteArray, tiffStart: Int, size: Pair<Int, Int>) {
        // b is the segment copy, so its whole size bounds the TIFF data.
        val little = byteOrder(b, tiffStart, b.size) ?: return
        for ((tag, value) in listOf(0xA002 to size.first, 0xA003 to size.second)) {
            val e = exifEntry(b, tiffStart, b.size, little, tag)
            if (e < 0) continue
            val type = if (little) u8(b, e + 2) or (u8(b, e + 3) shl 8) else u16(b, e + 2)
            val v = e + 8
            when {
                // SHORT holds at most 65535; a larger size leaves a SHORT tag unchanged. The whole
                // 4-byte slot is cleared first, so 4032 little-endian becomes C0 0F 00 00.
                type == 3 && value <= 0xFFFF -> {
                    for (k in 0 until 4) b[v + k] = 0
                    if (little) { b[v] = value.toByte(); b[v + 1] = (value shr 8).toByte() }
                    else { b[v] = (value shr 8).toByte(); b[v + 1] = value.toByte() }
                }
                // 4032 big-endian is written as 00 00 0F C0.
                type == 4 -> for (k in 0 until 4) {
                    b[v + k] = (value shr (if (little) k * 8 else (3 - k) * 8)).toByte()
                }
            }
        }
    }

    /** The capture's EXIF pixel dimensions, (PixelXDimension, PixelYDimension). */
    fun readExifPixelDimensions(b: ByteArray): Pair<Int?, Int?> {
        val exif = segmentsBeforeScan(b).firstOrNull { isExif(b, it) } ?: return null to null
        val t = exif.start + 10
        val little = byteOrder(b, t, exif.end) ?: return null to null
        return pixelValue(b, t, exif, little, 0xA002) to pixelValue(b, t, exif, little, 0xA003)
    }

    private fun pixelValue(b: ByteArray, t: Int, exif: Segment, little: Boolean, tag: Int): Int? {
        val e = exifEntry(b, t, exif.end, little, tag)
        if (e < 0) return null
        val type = if (little) u8(b, e + 2) or (u8(b, e + 3) shl 8) else u16(b, e + 2)
        return when (type) {
            3 -> (if (little) u8(b, e + 8) or (u8(b, e + 9) shl 8) else u16(b, e + 8))
            // A LONG above Int.MAX_VALUE turns negative through toInt.
            4 -> readU32(b, e + 8, little).toInt()
            else -> null
        }
    }

    /** The metadata APP segments of the original, copied: the EXIF copy normalised to
     *  upright (Orientation 1, in its own byte order) and, when `copySize` is given, its
     *  pixel-dimension tags rewritten to that size; IPTC copied verbatim. Everything else
     *  is left out. Empty for a non-JPEG source. */
    fun metadataSegments(original: ByteArray, copySize: Pair<Int, Int>? = null): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        for (s in segmentsBeforeScan(original)) {
            if (isExif(original, s)) {
                val segment = original.copyOfRange(s.start, s.end)
                // The copy begins at the marker, so the TIFF header sits at 10 within it.
                val tiffStart = 10
                // Orientation 1 is 01 00 little-endian and 00 01 big-endian. The patch keeps the
                // size, so every other TIFF offset stays valid.
                orientationSlot(segment, tiffStart, segment.size)?.let { (off, little) ->
                    if (little) { segment[off] = 1; segment[off + 1] = 0 }
                    else { segment[off] = 0; segment[off + 1] = 1 }
                }
                if (copySize != null) setPixelDimensions(segment, tiffStart, copySize)
                out.add(segment)
            } else {
                if (isIptc(original, s)) out.add(original.copyOfRange(s.start, s.end))
            }
        }
        return out
    }

    /** Splice the metadata segments into an encoded JPEG: right after the JFIF APP0
     *  segment when present, else right after SOI. Any EXIF segments already in the
     *  file are dropped. Returns the input as-is when there is nothing to splice or it
     *  isn't a JPEG. */
    fun spliceMetadata(jpeg: ByteArray, segments: List<ByteArray>): ByteArray {
        if (segments.isEmpty() || !isJpeg(jpeg)) return jpeg
        val existing = segmentsBeforeScan(jpeg)
        // Insert after the first APP0, else straight after SOI at offset 2.
        val insertAt = existing.firstOrNull { it.marker == 0xE0 }?.end ?: 2
        // This is a capacity hint only; dropped EXIF bytes make the output smaller.
        val out = ByteArrayOutputStream(jpeg.size + segments.sumOf { it.size })
        var cursor = 0
        var inserted = false
        // Runs at most once. It copies the pending bytes up to insertAt and then the new segments,
        // so output stays in file order.
        fun insertMetadataIfDue(upTo: Int) {
            if (inserted || insertAt > upTo) return
            out.write(jpeg, cursor, insertAt - cursor)
            cursor = insertAt
            for (seg in segments) out.write(seg)
            inserted = true
        }
        for (s in existing) {
            if (isExif(jpeg, s)) {
                // Insertion must happen before this EXIF segment is skipped whenever insertAt lies
                // before it.
                insertMetadataIfDue(s.start)
                out.write(jpeg, cursor, s.start - cursor)
                cursor = s.end
            }
        }
        // Covers files with no EXIF after insertAt.
        insertMetadataIfDue(jpeg.size)
        out.write(jpeg, cursor, jpeg.size - cursor)
        return out.toByteArray()
    }
}
