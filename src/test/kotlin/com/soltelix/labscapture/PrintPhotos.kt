package com.soltelix.labscapture

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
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

/**
 * Lets the app work until [done], for at most [seconds]: the main looper's clock moves with the
 * wall clock, as on the phone, so the app's timers on the main thread run.
 */
fun Phone.until(what: String, seconds: Int = 15, done: Phone.() -> Boolean): Phone {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!settle(Duration.ofMillis(20)).done()) {
        check(System.currentTimeMillis() < end) { "no $what: ${texts()}" }
        Thread.sleep(20)
    }
    return this
}

/** Whether a node with this test tag is on screen. */
fun Phone.has(tag: String) = nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
