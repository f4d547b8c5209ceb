/*
 * Builds the short summary text shown beside each settings entry from the current setting values.
 * menu gathers the four labels into a SettingsMenuValues. Each translatable label passes its
 * English, Spanish, French, Portuguese and German wording to tr.
 */
package com.soltelix.labscapture

/** Pure Settings value labels. */
object SettingsValues {
    /**
     * An empty list still shows the phone source's label, so the summary is never blank.
     */
    fun cameraSources(enabled: List<CaptureSource>): String =
        enabled.joinToString(", ") { it.label }.ifEmpty { CaptureSource.PHONE.label }

    fun printing(enabled: Boolean): String = tr(if (enabled) "On" else "Off", if (enabled) "Activada" else "Desactivada", if (enabled) "Activée" else "Désactivée", if (enabled) "Ativada" else "Desativada", if (enabled) "An" else "Aus")

    fun connection(connected: Boolean): String = if (connected) tr("Connected", "Conectado", "Connecté", "Conectado", "Verbunden") else tr("Not connected", "No conectado", "Non connecté", "Não conectado", "Nicht verbunden")

    fun about(versionName: String): String = "v$versionName"

    fun menu(
        enabledSources: List<CaptureSource>,
        keepScreenOn: Boolean,
        eventPhotos: Boolean,
        printingOn: Boolean,
        versionName: String,
    ): SettingsMenuValues =
        SettingsMenuValues(
            cameraSources(enabledSources),
            during(keepScreenOn, eventPhotos),
            printing(printingOn),
            about(versionName),
        )

    /**
     * Joins whichever of the two options are on, for example "Screen on, Event photos", and shows
     * the Off wording when neither is.
     */
    fun during(
        keepScreenOn: Boolean,
        eventPhotos: Boolean,
    ): String =
        listOfNotNull(
            if (keepScreenOn) tr("Screen on", "Pantalla encendida", "Écran allumé", "Tela ligada", "Bildschirm an") else null,
            if (eventPhotos) tr("Event photos", "Fotos del evento", "Photos de l’événement", "Fotos do evento", "Event-Fotos") else null,
        ).joinToString(", ").ifEmpty { tr("Off", "Desactivado", "Désactivé", "Desativado", "Aus") }
}
