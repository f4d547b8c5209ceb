/*
 * Turns the tether's live state into one immutable value the UI can draw. The factory reads the
 * tether's state once and maps each state variant to a UI kind, a display label and an optional
 * error text. It then copies the tether's counters and camera identity alongside them. Nothing is
 * cached: every call builds a fresh snapshot.
 */
package com.soltelix.labscapture

/**
 * ONE immutable picture of the tether for the UI to draw.
 *
 * [of] translates the tether's state into this value.
 */
data class CameraSnapshot(
    val cameraName: String?,
    val kind: Kind,
    val stateLabel: String,
    val errorText: String? = null,
    val connectionSerial: Int = 0,
    /** A camera is present but has landed nothing. */
    val notReceiving: Boolean = false,
    val unreadable: Int = 0,
    val suspiciouslySmall: Int = 0,
    val identity: CameraIdentity? = null,
    /** The stable camera key reported by the tether. */
    val identityKey: String? = null,
) {
    /** Convenience accessor that keeps call sites readable. */
    val cameraModelName: String? get() = identity?.model

    /** The STATE the UI switches on - not the display string. */
    enum class Kind { IDLE, SEARCHING, WAITING, CONNECTED, FAILED }

    companion object {
        /**
         * Every call reads the tether afresh, so calling it again after the tether changes yields
         * a new snapshot rather than updating an old one.
         */
        fun of(tether: TetheredCamera): CameraSnapshot {
            // State is read once into s so each branch can use its fields. Idle, searching and
            // waiting get fixed labels passed through tr. Connected uses the camera name as its
            // label. Failed uses its reason as both label and error text, so Failed("USB denied")
            // gives stateLabel and errorText both "USB denied", and only that branch sets
            // errorText.
            val (kind, label, error) =
                when (val s = tether.state) {
                    is TetheredCamera.State.Idle ->
                        Triple(
                            Kind.IDLE,
                            tr(
                                "Not connected", "Sin conexión", "Non connecté",
                                "Não conectada", "Nicht verbunden",
                            ),
                            null,
                        )
                    is TetheredCamera.State.Searching ->
                        Triple(
                            Kind.SEARCHING,
                            tr(
                                "Looking for a camera", "Buscando una cámara",
                                "Recherche d’un appareil photo",
                                "Procurando uma câmera", "Suche nach einer Kamera",
                            ),
                            null,
                        )
                    is TetheredCamera.State.Waiting ->
                        Triple(
                            Kind.WAITING,
                            tr(
                                "Waiting for a camera", "Esperando una cámara",
                                "En attente d’un appareil photo",
                                "Aguardando uma câmera", "Warten auf eine Kamera",
                            ),
                            null,
                        )
                    is TetheredCamera.State.Connected ->
                        Triple(Kind.CONNECTED, s.name, null)
                    is TetheredCamera.State.Failed ->
                        Triple(Kind.FAILED, s.why, s.why)
                }
            // cameraName comes from the tether's connected-name property, separately from the
            // label chosen above.
            return CameraSnapshot(
                cameraName = tether.connectedCameraName,
                kind = kind,
                stateLabel = label,
                errorText = error,
                connectionSerial = tether.connectionSerial,
                notReceiving = tether.notReceiving,
                unreadable = 0,
                suspiciouslySmall = tether.suspiciouslySmallCount,
                identity = tether.cameraIdentity,
                identityKey = tether.stableCameraKey,
            )
        }
    }
}
