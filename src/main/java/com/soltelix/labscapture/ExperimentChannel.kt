package com.soltelix.labscapture

/**
 * The channel the experiment screen talks to the camera through.
 *
 * Every command goes through [NikonExperiments.gate]; a refused one throws
 * [PtpException] carrying the reason.
 */
class ExperimentChannel(
    private val session: PtpSession,
    private val manufacturer: () -> String,
    private val onIdentified: (String) -> Unit,
    /** Reads the interrupt pipe; null when nothing came. */
    private val readInterruptRaw: (timeoutMs: Int) -> ByteArray?,
    /** Sets the hold flag. */
    private val setHold: (Boolean) -> Unit,
    /** True once the work in flight is cancelled. */
    val cancelled: () -> Boolean,
) {
    /** The command container of the last request sent. */
    @Volatile var lastRequest: ByteArray? = null
        /**
         * Only send() writes it, so a refused command leaves the previous request here.
         */
        private set

    /**
     * Run one command through the gate.
     *
     * @param label a line for the log, e.g. "NIKON-EXP CloseSession".
     */
    fun transact(
        opcode: Int,
        params: List<Long> = emptyList(),
        outData: ByteArray? = null,
        label: String = "NIKON-EXP ${NikonExperiments.hex(opcode)}",
    ): PtpResult = send(opcode, params, outData, label, allowGetObject = false, firstReadTimeoutMs = null)

    /**
     * transact() always passes allowGetObject = false, so only downloadWaitingShot can get
     * GetObject past the gate.
     */
    private fun send(
        opcode: Int,
        params: List<Long>,
        outData: ByteArray?,
        label: String,
        allowGetObject: Boolean,
        firstReadTimeoutMs: Int?,
    ): PtpResult {
        // The gate runs before anything is written or recorded. A refusal throws before
        // lastRequest or the transaction number changes.
        NikonExperiments.gate(opcode, params, outData?.size, manufacturer(), allowGetObject).let {
            if (it is NikonExperiments.Gate.Refused) {
                // Nothing was written.
                throw PtpException("refused: ${it.why}")
            }
        }
        // Built before the call, while the upcoming transaction id is still the
        // one this command will use.
        lastRequest = Ptp.commandContainer(opcode, session.upcomingTransactionId, params)
        val result = session.transact(
            opcode, params,
            label = label, outData = outData,
            firstReadTimeoutMs = firstReadTimeoutMs,
        )
        // GetDeviceInfo (0x1001) names the body's maker.
        if (opcode == 0x1001 && result.ok) {
            // A failed exchange, no data, or data that does not parse leaves the identity
            // unreported.
            result.data?.let {
                NikonExperiments.parseDeviceInfo(it)?.let { info -> onIdentified(info.manufacturer) }
            }
        }
        // A camera-side failure is returned, not thrown. Only a gate refusal throws here.
        return result
    }

    /**
     * Download the shot the body has waiting (GetObject, 0x1009, on handle
     * 0xFFFFC001) with the wider first-read window. This is the only call that
     * lets GetObject through the gate.
     */
    fun downloadWaitingShot(label: String = "SONY-EXP GetObject"): PtpResult = send(
        0x1009, listOf(0xFFFFC001L),
        outData = null, label = label,
        allowGetObject = true, firstReadTimeoutMs = DOWNLOAD_FIRST_READ_MS,
    )

    /** Read the interrupt pipe. */
    fun readInterrupt(timeoutMs: Int): ByteArray? = readInterruptRaw(timeoutMs)

    // --- The hold -------------------------------------------------------

    /** Turn on the hold. Sony only. */
    fun holdLoop() {
        // For any other maker the hold is left as it is.
        if (NikonExperiments.makerOf(manufacturer()) == NikonExperiments.Maker.SONY) {
            setHold(true)
        }
    }

    /** Close the session (0x1003) with the hold set. */
    fun closeSession(): PtpResult {
        // The hold is set before the close goes out, and it stays set even if the close fails.
        setHold(true)
        return transact(0x1003, label = "NIKON-EXP CloseSession")
    }

    /**
     * Open a fresh session (0x1002) with the hold set. Numbering restarts
     * right before the open.
     */
    fun openSession(): PtpResult {
        setHold(true)
        // This must happen before the open, so OpenSession and everything after it use the
        // restarted numbering. Session id 1 is passed.
        session.restartNumbering()
        return transact(0x1002, listOf(1L), label = "NIKON-EXP OpenSession")
    }

    companion object {
        /** First-read timeout for [downloadWaitingShot]. */
        const val DOWNLOAD_FIRST_READ_MS = 30_000
    }
}
