package com.soltelix.labscapture

/**
 * Texts and rules for the "Sony remote steps" section, kept out of the Compose code.
 */
object SonyRemoteUi {

    const val SECTION_TITLE = "Sony remote steps (PC Remote)"

    const val INTRO =
        "For a Sony in PC Remote mode. Each step is one tap and asks first. None " +
            "of them takes a photo or changes a camera setting, and nothing is " +
            "uploaded. Normal photo import pauses from the handshake until you " +
            "tap Back to normal or leave this screen."

    /** What the paused-state line says. */
    const val PAUSED_TEXT =
        "Photo import is paused by a Sony remote step. Back to normal, or leaving " +
            "this screen, closes and re-opens the connection the normal way."

    // Button labels.
    const val HANDSHAKE_LABEL = "Run the Sony remote handshake"
    /**
     * The 60 here and in the watch texts is written out by hand. Changing WATCH_SECONDS does not
     * change these words.
     */
    const val WATCH_LABEL = "Watch the camera for 60 seconds"
    const val STAMP_LABEL = "I pressed the shutter now"
    const val LOOK_LABEL = "Look at the waiting shot (nothing is downloaded)"
    const val DOWNLOAD_LABEL = "Download the waiting shot and keep it on this phone"

    const val DOWNLOAD_ANYWAY_WORD = "I understand, download"

    /** How long the watch runs. */
    const val WATCH_SECONDS = 60

    const val TEST_SHOTS_ONLY =
        "Test shots only. Download a waiting shot before you press Back to " +
            "normal or Done, or it is lost."

    /**
     * The closing sentences repeat TEST_SHOTS_ONLY word for word. Edit both together.
     */
    const val HANDSHAKE_CONFIRM =
        "This sends Sony's remote connect commands to the camera, in this fixed " +
            "order: 0x9201 (1,0,0), 0x9201 (2,0,0), 0x9202 (asked with 0x012C; if " +
            "that never answers, with 0x012C and 0x0001; if that never answers, " +
            "with 0x00C8), 0x9201 (3,0,0), 0x9209 once. They are the commands " +
            "Sony's own software sends before it shows the camera's settings. None " +
            "of them takes a photo or changes a setting. Normal photo import " +
            "pauses until you tap Back to normal or leave this screen. If the " +
            "camera behaves oddly, turn it off and on. Test shots only. Download a " +
            "waiting shot before you press Back to normal or Done, or it is lost."

    /**
     * The confirmation for "Watch the camera". On a camera that saves to the
     * computer only it tells the person not to press the shutter.
     */
    fun watchConfirm(status: SonyRemoteStatus): String = if (
        SonyPcRemote.savesToComputerOnly(status)
    ) {
        "For 60 seconds this reads the camera's property list (0x9209) once a " +
            "second and listens for the camera's events. It changes nothing. The " +
            "camera is set to save to the computer only (0xD222 is 0x0001), so a " +
            "shot taken while this runs would exist only in the camera's memory: " +
            "this watch can not download it, and Back to normal or Done would " +
            "lose it. Do NOT press the camera's shutter. Start the watch only to " +
            "look at the property list, or tap Cancel. Test shots only. Download " +
            "a waiting shot before you press Back to normal or Done, or it is lost."
    } else {
        // Any status that is not computer-only gets this text, including an unknown save
        // destination. This text invites the person to press the shutter.
        WATCH_CONFIRM
    }

    const val WATCH_CONFIRM =
        "For 60 seconds this reads the camera's property list (0x9209) once a " +
            "second and listens for the camera's events. It changes nothing. Press " +
            "the camera's shutter button while it runs, and tap \"I pressed the " +
            "shutter now\" at the same moment if you want the timing. Test shots " +
            "only. Download a waiting shot before you press Back to normal or " +
            "Done, or it is lost."

    const val LOOK_CONFIRM =
        "This asks the camera to describe the shot that is waiting " +
            "(GetObjectInfo on 0xFFFFC001): its name, size and type. It is only " +
            "sent when the camera says a shot is waiting. Nothing is downloaded " +
            "and nothing on the camera changes."

    const val DOWNLOAD_CONFIRM =
        "This downloads the shot that is waiting in the camera (GetObject on " +
            "0xFFFFC001) and keeps a copy in this app's experiment folder on the " +
            "phone. If the camera is set to save to the computer only, this " +
            "download removes the shot from the camera, so use a test shot, not a " +
            "photo you need. The app never uploads the copy and never deletes it. " +
            "Afterwards, look at the camera and check whether the memory card also " +
            "holds the shot. If an event is open, the shot this takes is not added " +
            "to the event, so during a live event it will not reach the guests."

    /**
     * A warning when a shot is waiting and the camera does not save to both
     * places, or null.
     */
    fun waitingShotRisk(status: SonyRemoteStatus): String? {
        // A null count means the camera never said, so there is no warning.
        val waiting = status.shotsWaiting ?: return null
        // A count of zero or below means nothing is waiting.
        if (waiting <= 0) return null
        // Only the PC+Camera destination is exempt. An unknown or unreadable destination still
        // warns, since the shot may live only in the camera.
        if (SonyPcRemote.savesToBothPlaces(status)) return null
        return "A shot is waiting in the camera and may exist only there. " +
            "Download it before you press Back to normal or Done, or it is lost."
    }

    /** The words the page shows while [step] runs. */
    fun workingText(step: String, secondsLeft: Int): String = when (step) {
        "sonyHandshake" -> "Running the Sony remote handshake"
        "sonyWatch" ->
            if (secondsLeft > 0) "Watching the camera, $secondsLeft s left. Press the camera's shutter now."
            else "Watching the camera"
        "sonyLook" -> "Looking at the waiting shot"
        "sonyDownload" -> "Downloading the waiting shot"
        else ->
            if (secondsLeft > 0) "Listening, $secondsLeft s left. Now take a photo."
            else "Working: $step"
    }

    /**
     * The words the page shows while [step] runs; during the watch on a camera
     * that saves to the computer only, it warns not to press the shutter.
     */
    fun workingText(step: String, secondsLeft: Int, status: SonyRemoteStatus): String {
        // This overrides only the running watch countdown. At zero seconds left it falls through
        // to the plain "Watching the camera".
        if (step == "sonyWatch" && secondsLeft > 0 &&
            SonyPcRemote.savesToComputerOnly(status)
        ) {
            return "Watching the camera, $secondsLeft s left. It saves to the " +
                "computer only: a shot taken now would exist only in the " +
                "camera's memory. Do not press the shutter. Tap Stop the watch " +
                "to end this."
        }
        // Every other case uses the two-argument wording, so keep the watch texts of both in step.
        return workingText(step, secondsLeft)
    }

    /** The button that ends a step early. */
    fun stopLabel(step: String): String =
        if (step == "sonyWatch") "Stop the watch" else "Stop listening"

    /** The confirmation text, with the warning, if any, above the body. */
    fun confirmText(body: String, warning: String?): String =
        if (warning == null) body else "$warning\n\n$body"

    /**
     * cardHoldsShotLine lowercases the first letter. For example, true gives "tester answer, the
     * memory card also holds the shot that was just downloaded: YES".
     */
    const val CARD_QUESTION = "The memory card also holds the shot that was just downloaded"

    /** The tester's answer to [CARD_QUESTION], as one line. */
    fun cardHoldsShotLine(holds: Boolean): String =
        "tester answer, ${CARD_QUESTION.replaceFirstChar { it.lowercase() }}: " +
            if (holds) "YES" else "NO"

    /** Which step buttons are enabled, and why the others are not. */
    class Buttons(
        val handshake: Boolean,
        val watch: Boolean,
        val look: Boolean,
        /** Enabled unless the download guard refuses it or the section is busy or wedged. */
        val download: Boolean,
        /** Why Watch and Look are not available yet, or null. */
        val needsHandshake: String?,
        /** Why "Download the waiting shot" is not available, or null. */
        val downloadReason: String?,
        /** Warning to read before downloading, or null. */
        val downloadWarning: String?,
        /** Why every button is off, or null. */
        val wedgedReason: String? = null,
    )

    fun buttons(status: SonyRemoteStatus, idle: Boolean): Buttons {
        /**
         * The guard is read even when the section is busy, so the refusal and warning texts still
         * show on a disabled button.
         */
        val guard = SonyPcRemote.downloadGuard(status)
        /**
         * Only a refusal turns Download off. A warning leaves it on and is shown through
         * downloadWarning.
         */
        val refusal = (guard as? SonyPcRemote.DownloadGuard.Refused)?.reason
        // A wedged camera closes every button, not only Download.
        val wedgeGate = status.wedged
        /**
         * A wedge shuts all four buttons, even when idle.
         */
        val open = idle && wedgeGate == null
        /**
         * needsHandshake depends on handshakeRan alone. It can show even while busy or wedged.
         */
        return Buttons(
            handshake = open,
            watch = open && status.handshakeRan,
            look = open && status.handshakeRan,
            download = open && refusal == null,
            needsHandshake = if (status.handshakeRan) null else "Run the handshake first.",
            downloadReason = refusal,
            downloadWarning = (guard as? SonyPcRemote.DownloadGuard.Warned)?.warning,
            wedgedReason = wedgeGate,
        )
    }
}
