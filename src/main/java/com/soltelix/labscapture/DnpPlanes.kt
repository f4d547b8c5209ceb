package com.soltelix.labscapture

/**
 * A frame split into the printer's Y, M and C planes, one byte per pixel.
 */
class DnpPlanes(
    val width: Int,
    val height: Int,
    val y: ByteArray,
    val m: ByteArray,
    val c: ByteArray,
) {
    fun plane(which: DnpPlane): ByteArray = when (which) {
        DnpPlane.Y -> y
        DnpPlane.M -> m
        DnpPlane.C -> c
    }

    companion object {
        /** Splits ARGB pixels: blue goes to Y, green to M and red to C. */
        fun fromArgb(pixels: IntArray, width: Int, height: Int): DnpPlanes {
            // Only the first width*height pixels are used. Extra pixels are ignored, and too few
            // fail here.
            require(pixels.size >= width * height) { "not enough pixels" }
            val n = width * height
            val y = ByteArray(n)
            val m = ByteArray(n)
            val c = ByteArray(n)
            for (index in 0 until n) {
                val color = pixels[index]
                // Alpha is dropped. For example, 0xFF102030 gives C=0x10, M=0x20 and Y=0x30,
                // stored as raw byte bits.
                val red = (color shr 16) and 0xFF
                val green = (color shr 8) and 0xFF
                val blue = color and 0xFF
                y[index] = blue.toByte()
                m[index] = green.toByte()
                c[index] = red.toByte()
            }
            return DnpPlanes(width, height, y, m, c)
        }
    }
}
