// Stand-in for Compose-Android's Bitmap.asImageBitmap(): copies an android.graphics.Bitmap's pixels
// into a Compose (Skia) image.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Copies the pixels now; Compose on Android wraps the Bitmap instead.
 */
fun Bitmap.asImageBitmap(): ImageBitmap {
    val argb = IntArray(width * height)
    getPixels(argb, 0, width, 0, 0, width, height)
    val bytes = ByteBuffer.allocate(argb.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    argb.forEach { bytes.putInt(it) }
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    skia.installPixels(bytes.array())
    return skia.asComposeImageBitmap()
}
