package com.soltelix.labscapture

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Test photos and waits for the print tests. */
object PrintPhotos {
    /** A real JPEG of [width] x [height]: a red frame around a blue field. */
    fun jpeg(width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.RED; fillRect(0, 0, width, height)
            color = Color.BLUE; fillRect(width / 10, height / 10, width * 8 / 10, height * 8 / 10)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
