/*
 * Runs the lab server and MainActivity together as an interactive session in a Swing window. Swing
 * listeners on the event thread only queue lambdas in inbox, while the loop in run, on the test
 * thread, advances the paused main looper by real elapsed time, applies queued input to the
 * activity's ImageComposeScene, renders a frame and hands it to the panel through the volatile
 * frame. The loop ends when the window closes, the activity finishes or the scene is gone, and
 * then the window and server are shut down.
 */
package com.soltelix.labscapture

import android.content.Context
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.time.Duration
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import labserver.LabServer
import labserver.LabStore
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * The start: runs the stand-in lab server (data in target/start-lab) and the app (MainActivity under
 * Robolectric) in a plain window. The phone already holds a device key the server knows, as QR pairing
 * leaves it; sign in with the login printed at start. Each frame of the activity's scene is drawn in the
 * window; mouse and keys go back to the app on its main thread (Esc = Back). Not part of the test run:
 * README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    /**
     * Input is handed from the Swing event thread to the loop thread here, so the scene is only
     * touched on the loop thread.
     */
    private val inbox = ConcurrentLinkedQueue<(ImageComposeScene) -> Unit>()

    /**
     * Written by the loop and read by paintComponent on the event thread, which is why it is
     * volatile.
     */
    @Volatile private var frame: BufferedImage? = null
    @Volatile private var open = true

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun run() {
        // Robolectric runs headless, and a JFrame cannot be created without this.
        System.setProperty("java.awt.headless", "false")
        val data = File("target/start-lab").apply { mkdirs() }
        val accounts = File(data, "accounts.json")
        // Written only on the first run; target/start-lab keeps its data, so later runs reuse the
        // same accounts, devices and events.
        if (!accounts.exists()) accounts.writeText(
            """{"logins": [{"email": "$LOGIN", "password": "$PASSWORD", "accounts": [{"tenant_id": "lab", "name": "Lab", "yours": true}]}],
                "devices": [{"id": "phone-1", "key": "$DEVICE_KEY", "tenant_id": "lab", "label": "Phone 1"}]}""",
        )
        // No keys are passed here; the phone's key comes from the devices entry in accounts.json.
        val lab = LabServer(LabStore(data), emptyList()).start()
        println("lab server on ${lab.url}; sign in as $LOGIN / $PASSWORD")
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Stored before the activity is built, so the app finds the server address when it starts.
        app.getSharedPreferences(AppStore.PREFS, Context.MODE_PRIVATE).edit().putString(AppStore.SERVER_URL_KEY, lab.url).commit()
        DeviceKeyring.save(app, DeviceKeyring.with(DEVICE_KEY, lab.url, emptyMap()))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Looked up once by reflection, then used to turn each AWT key event into a Compose key
        // event.
        val toCompose = Class.forName("androidx.compose.ui.input.key.KeyEvent_desktopKt")
            .getMethod("toComposeEvent", java.awt.event.KeyEvent::class.java)
        val panel = object : JPanel() {
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                // Draws the latest frame stretched to the panel, so resizing the window scales the
                // picture rather than relaying it out.
                frame?.let { g.drawImage(it, 0, 0, width, height, null) }
            }
        }
        val metrics = activity.resources.displayMetrics
        val scale = metrics.density.toDouble()
        // Sizes the window in dp. With the w411dp-h891dp-xhdpi qualifier the density is 2, so 822
        // by 1782 pixels give a 411 by 891 panel.
        panel.preferredSize = Dimension((metrics.widthPixels / scale).toInt(), (metrics.heightPixels / scale).toInt())
        // Maps panel coordinates back to scene pixels using Int arithmetic before the float
        // conversion. At a width of 411, x = 100 maps to 100 * 822 / 411 = 200.
        fun at(e: MouseEvent) = Offset((e.x * metrics.widthPixels / panel.width).toFloat(), (e.y * metrics.heightPixels / panel.height).toFloat())
        val mouse = object : MouseAdapter() {
            // The position is captured now on the event thread, and the event is replayed later on
            // the loop thread.
            override fun mousePressed(e: MouseEvent) { val p = at(e); inbox += { it.sendPointerEvent(PointerEventType.Press, p) } }
            override fun mouseReleased(e: MouseEvent) { val p = at(e); inbox += { it.sendPointerEvent(PointerEventType.Release, p) } }
            // Only drags are forwarded as moves; plain mouse motion without a button is not sent.
            override fun mouseDragged(e: MouseEvent) { val p = at(e); inbox += { it.sendPointerEvent(PointerEventType.Move, p) } }
        }
        panel.addMouseListener(mouse)
        panel.addMouseMotionListener(mouse)
        val window = JFrame(activity.title?.toString() ?: "LabsCapture")
        panel.isFocusable = true
        panel.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: java.awt.event.KeyEvent) = key(e)
            override fun keyReleased(e: java.awt.event.KeyEvent) = key(e)
            override fun keyTyped(e: java.awt.event.KeyEvent) = key(e)
            private fun key(e: java.awt.event.KeyEvent) {
                if (e.keyCode == java.awt.event.KeyEvent.VK_ESCAPE) {
                    // Only the press of Esc goes back, so a single key stroke triggers one Back
                    // rather than three.
                    if (e.id == java.awt.event.KeyEvent.KEY_PRESSED) inbox += { @Suppress("DEPRECATION") activity.onBackPressed() }
                } else {
                    val event = KeyEvent(toCompose.invoke(null, e)!!)
                    inbox += { it.sendKeyEvent(event) }
                }
            }
        })
        window.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) { open = false }
        })
        // Builds and shows the window on the event thread and waits for it, so the panel has its
        // real size before the first mouse mapping.
        SwingUtilities.invokeAndWait {
            window.contentPane.add(panel)
            window.pack()
            window.isVisible = true
            panel.requestFocusInWindow()
        }
        val looper = shadowOf(Looper.getMainLooper())
        var last = System.nanoTime()
        while (open && !activity.isFinishing) {
            val now = System.nanoTime()
            // The main looper is paused under Robolectric, so it is advanced by exactly the wall
            // time since the last turn, keeping timers and animations at real speed.
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
            val scene = activity.composeScene ?: break
            // Drains every queued input and applies it before rendering, so the frame already
            // shows its effect.
            while (true) (inbox.poll() ?: break)(scene)
            frame = scene.render(now).toComposeImageBitmap().toAwtImage()
            panel.repaint()
            // The sleep bounds the loop to roughly one turn per 10 ms.
            Thread.sleep(10)
        }
        SwingUtilities.invokeLater { window.dispose() }
        lab.stop()
    }

    private companion object {
        /**
         * The login printed at start; it reaches accounts.json only when that file does not exist
         * yet.
         */
        const val LOGIN = "photographer@lab.test"
        const val PASSWORD = "labs"
        const val DEVICE_KEY = "start-device-key"
    }
}
