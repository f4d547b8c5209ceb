package com.soltelix.labscapture

// The retry policy for opening the connection to the camera: a fixed list of
// waits, then give up.
class ConnectRetry {
    private var failures = 0
    // Raised by reset, so a callback armed before it can tell that it is stale.
    private var gen = 0

    @Synchronized
    fun failureCount(): Int = failures

    @Synchronized
    fun generation(): Int = gen

    @Synchronized
    fun isCurrent(tag: Int): Boolean = tag == gen

    // Null once every delay has been used up.
    @Synchronized
    fun nextDelayMillis(): Long? {
        // Failures 0, 1 and 2 give 2000, 5000 and 10000 ms; from 3 on, getOrNull gives null.
        val delay = DELAYS_MILLIS.getOrNull(failures)
        // This counts even when null is returned, so failureCount keeps rising after giving up.
        failures++
        return delay
    }

    @Synchronized
    fun reset() { // start over next time
        // Raising gen makes isCurrent false for every tag read from generation() before this.
        failures = 0; gen++
    }

    companion object {
        // Delays between successive attempts.
        val DELAYS_MILLIS: List<Long> = listOf(2000L, 5000L, 10000L)

        val GIVE_UP_LINE get() = tr(
            "The camera is not answering. Turn the camera off and on with the cable plugged in.",
            "La cámara no responde. Apague y vuelva a encender la cámara con el cable conectado.",
            "L’appareil photo ne répond pas. Éteignez puis rallumez l’appareil photo avec le câble branché.",
            "A câmera não está respondendo. Desligue e ligue a câmera com o cabo conectado.",
            "Die Kamera antwortet nicht. Schalten Sie die Kamera mit angeschlossenem Kabel aus und wieder ein.",
        )
    }
}
