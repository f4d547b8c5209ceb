package com.soltelix.labscapture

/**
 * Canon EOS vendor commands sent around a PTP session: SetRemoteMode, KeepDeviceOn and
 * TransferComplete. Each is guarded, so a body that rejects one never breaks the session.
 */
object CanonVendorCommands {
    /**
     * The manufacturer string from DeviceInfo when [NikonExperiments.makerOf] classifies it as a maker
     * other than [NikonExperiments.Maker.OTHER], else null. Absent or unparseable DeviceInfo also
     * gives null.
     */
    fun otherMaker(deviceInfo: ByteArray?): String? {
        // A DeviceInfo that fails to parse gives null, as does one that is absent.
        val manufacturer = deviceInfo?.let {
            runCatching { NikonExperiments.parseDeviceInfo(it) }.getOrNull()?.manufacturer
        } ?: return null
        return if (NikonExperiments.makerOf(manufacturer) != NikonExperiments.Maker.OTHER) manufacturer else null
    }

    /** SetRemoteMode (0x9114) with mode 1. Skipped when [otherMaker] is set; a failure gives null. */
    fun setRemoteMode(s: PtpSession, otherMaker: String?): PtpResult? {
        if (otherMaker != null) return null
        // Null comes back both when the command is skipped and when it fails, so callers cannot
        // tell the two apart.
        return runCatching { s.transact(0x9114, listOf(1L), "SetRemoteMode") }.getOrNull()
    }

    /** KeepDeviceOn (0x911D), only on a Canon EOS. [label] names the call in the session's log;
     *  a failure is ignored. */
    fun keepDeviceOn(s: PtpSession, canonEos: Boolean, label: String = "KeepDeviceOn") {
        if (!canonEos) return
        // Any exception is dropped, so the session goes on as if the command had worked.
        runCatching { s.transact(0x911D, label = label) }
    }

    /** TransferComplete (0x9117) for [handle], only on a Canon EOS; a refusal is only logged. */
    fun transferComplete(
        s: PtpSession,
        canonEos: Boolean,
        handle: Long,
        log: (String) -> Unit,
    ) {
        if (!canonEos) return
        // Only a thrown exception is logged; nothing here rethrows, so the transfer flow continues
        // either way.
        val e = runCatching {
            s.transact(0x9117, listOf(handle), "TransferComplete")
        }.exceptionOrNull()
        if (e != null) log("TransferComplete for handle $handle was not accepted: ${e.message}")
    }
}
