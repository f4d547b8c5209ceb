package com.soltelix.labscapture

/** A queue status sentence plus the tone it should be presented in. */
data class QueueStatusLine(val text: String, val tone: Tone) {
    /**
     * Tone only picks the presentation; the sentence itself travels in text.
     */
    enum class Tone {
        OFFLINE,
        RETRYING,
        HELD,
        SENDING,
        DONE,
        WAITING,
    }
}
