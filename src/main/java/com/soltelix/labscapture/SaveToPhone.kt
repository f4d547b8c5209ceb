package com.soltelix.labscapture

/**
 * "Also save photos to this phone": a copy of each shutter photo lands
 * in the phone's own library.
 *
 * Pure decisions and names only.
 */
object SaveToPhone {

    // Below this much free space the phone counts as low on storage.
    const val LOW_STORAGE_BYTES = 1_000_000_000L

    // Where the copies go in the phone's library.
    const val RELATIVE_DIR = "Pictures/SMP Labs"

    // Preferences key for the switch.
    const val PREFS_KEY = "savePhoneShots"

    // The photographer's event name can hold anything; it is cleaned
    // before it becomes part of a file name. Unicode letters/digits
    // survive; separators, control characters and punctuation do not.
    private const val MAX_EVENT_CHARS = 40

    // Display texts, in the app's language.
    val TITLE: String
        get() = tr(
            "Also save photos to this phone",
            "Guardar también las fotos en este teléfono",
            "Enregistrer aussi les photos sur ce téléphone",
            "Salvar também as fotos neste celular",
            "Fotos auch auf diesem Handy speichern",
        )

    // What happens to the copies, spelled out where the toggle is.
    val WARNING: String
        get() = tr(
            "Photos are saved to your phone's own library. Deleting a photo in SMP Labs, or a guest deleting theirs, does not remove this copy. If your phone backs up photos to Google Photos, they are backed up there too.",
            "Las fotos se guardan en la biblioteca propia de su teléfono. Eliminar una foto en SMP Labs, o que un invitado elimine la suya, no quita esta copia. Si su teléfono respalda las fotos en Google Fotos, también se respaldan allí.",
            "Les photos sont enregistrées dans la bibliothèque de votre téléphone. Supprimer une photo dans SMP Labs, ou qu’un invité supprime la sienne, ne retire pas cette copie. Si votre téléphone sauvegarde les photos dans Google Photos, elles y sont aussi sauvegardées.",
            "As fotos são salvas na biblioteca do seu celular. Excluir uma foto no SMP Labs, ou um convidado excluir a dele, não remove esta cópia. Se o seu celular faz backup das fotos no Google Fotos, elas também ficam salvas lá.",
            "Die Fotos werden in der eigenen Mediathek Ihres Handys gespeichert. Das Löschen eines Fotos in SMP Labs, auch durch einen Gast, entfernt diese Kopie nicht. Sichert Ihr Handy Fotos in Google Fotos, werden sie auch dort gesichert.",
        )

    // Grey reason when the phone camera is not shooting.
    val GREYED_REASON: String
        get() = tr(
            "Turn on the phone camera in Camera source to use this.",
            "Active la cámara del teléfono en Fuente de la cámara para usar esto.",
            "Activez l’appareil photo du téléphone dans Source de l’appareil photo pour utiliser ceci.",
            "Ative a câmera do celular em Fonte da câmera para usar isto.",
            "Schalten Sie in Kameraquelle die Handykamera ein, um dies zu nutzen.",
        )

    // The permission to store pictures was refused.
    val PERMISSION_DENIED: String
        get() = tr(
            "Saving photos to this phone needs permission to store pictures. Switch it on again and choose Allow, or leave it off.",
            "Guardar fotos en este teléfono requiere permiso para almacenar imágenes. Vuelva a activarlo y elija Permitir, o déjelo desactivado.",
            "Enregistrer des photos sur ce téléphone exige l’autorisation de stocker des images. Réactivez l’option et choisissez Autoriser, ou laissez-la désactivée.",
            "Salvar fotos neste celular exige permissão para armazenar imagens. Ative de novo e escolha Permitir, ou deixe desativado.",
            "Zum Speichern von Fotos auf diesem Handy ist die Berechtigung zum Speichern von Bildern nötig. Schalten Sie die Option erneut ein und wählen Sie Zulassen, oder lassen Sie sie aus.",
        )

    // A library copy failed and the switch was turned off.
    val FAILED_NOTICE: String
        get() = tr(
            "A photo could not be copied to this phone's library, so the switch is now off. The photo itself is safe in SMP Labs and uploading as usual.",
            "No se pudo copiar una foto a la biblioteca de este teléfono, así que el interruptor quedó desactivado. La foto en sí está segura en SMP Labs y se sigue subiendo como siempre.",
            "Une photo n’a pas pu être copiée dans la bibliothèque de ce téléphone, alors l’option est maintenant désactivée. La photo elle-même est en sécurité dans SMP Labs et continue d’être téléversée comme d’habitude.",
            "Não foi possível copiar uma foto para a biblioteca deste celular, então a opção foi desativada. A foto em si está segura no SMP Labs e continua sendo enviada normalmente.",
            "Ein Foto konnte nicht in die Mediathek dieses Handys kopiert werden, deshalb ist der Schalter jetzt aus. Das Foto selbst ist in SMP Labs sicher und wird wie gewohnt hochgeladen.",
        )

    // The phone ran out of room for the library copy and the switch was
    // turned off.
    val ROLL_FAILED_NOTICE: String
        get() = tr(
            "This phone could not store a photo, so it was not copied to this phone's library and the switch is now off. Free up space, then switch it on again.",
            "Este teléfono no pudo almacenar una foto, así que no se copió a la biblioteca de este teléfono y el interruptor quedó desactivado. Libere espacio y vuelva a activarlo.",
            "Ce téléphone n’a pas pu stocker une photo, alors elle n’a pas été copiée dans la bibliothèque de ce téléphone et l’option est maintenant désactivée. Libérez de l’espace, puis réactivez-la.",
            "Este celular não conseguiu armazenar uma foto, então ela não foi copiada para a biblioteca deste celular e a opção foi desativada. Libere espaço e ative de novo.",
            "Dieses Handy konnte ein Foto nicht speichern, deshalb wurde es nicht in die Mediathek kopiert und der Schalter ist jetzt aus. Schaffen Sie Platz und schalten Sie ihn dann wieder ein.",
        )

    // The low-storage verdict, and its green twin — knowing there IS
    // room matters too.
    val LOW_STORAGE_SEEN: String
        get() = tr(
            "Low storage on this phone", "Poco espacio en este teléfono",
            "Espace insuffisant sur ce téléphone", "Pouco espaço neste celular",
            "Wenig Speicherplatz auf diesem Handy",
        )

    /**
     * Names both ways out: free up space or switch off.
     */
    val LOW_STORAGE_FIX: String
        get() = tr(
            "Saving photos to this phone needs room. Free up space or turn the switch off.",
            "Guardar fotos en este teléfono requiere espacio. Libere espacio o desactive el interruptor.",
            "Enregistrer des photos sur ce téléphone demande de l’espace. Libérez de l’espace ou désactivez l’option.",
            "Salvar fotos neste celular exige espaço. Libere espaço ou desative a opção.",
            "Zum Speichern von Fotos auf diesem Handy wird Platz benötigt. Schaffen Sie Platz oder schalten Sie den Schalter aus.",
        )

    /**
     * The green twin. ROOM_UNKNOWN_SEEN below keeps an unchecked state from reading as room.
     */
    val ROOM_OK_SEEN: String
        get() = tr(
            "Room to save photos to this phone", "Hay espacio para guardar fotos en este teléfono",
            "Assez d’espace pour enregistrer des photos sur ce téléphone",
            "Há espaço para salvar fotos neste celular",
            "Genug Platz zum Speichern von Fotos auf diesem Handy",
        )

    // The room check has not produced a result — neither "room" nor "low".
    val ROOM_UNKNOWN_SEEN: String
        get() = tr(
            "Room to save photos to this phone not checked yet",
            "Espacio para guardar fotos en este teléfono, sin verificar todavía",
            "Espace pour enregistrer des photos sur ce téléphone, pas encore vérifié",
            "Espaço para salvar fotos neste celular, ainda não verificado",
            "Platz zum Speichern von Fotos auf diesem Handy, noch nicht geprüft",
        )

    // The effective switch: on only while the phone camera is on too.
    fun effective(switchOn: Boolean, phoneCameraOn: Boolean): Boolean =
        switchOn && phoneCameraOn

    // Only phone shutter photos are copied, whatever the switch says.
    fun shouldSave(origin: PhotoOrigin, switchOn: Boolean): Boolean =
        switchOn && origin == PhotoOrigin.PHONE_SHUTTER

    // Strictly below threshold.
    fun lowStorage(freeBytes: Long): Boolean = freeBytes < LOW_STORAGE_BYTES

    // Below API 29, writing to shared storage needs WRITE_EXTERNAL_STORAGE,
    // so those older phones ask for it.
    fun needsStoragePermission(sdkInt: Int): Boolean =
        sdkInt < android.os.Build.VERSION_CODES.Q

    // "SMP Labs - {event} - {yyyyMMdd-HHmmss-SSS}.jpg". The event part is
    // sanitized so the name is safe as a file name and readable to the
    // photographer.
    fun displayName(
        eventName: String?,
        capturedAtMillis: Long,
        zone: java.util.TimeZone = java.util.TimeZone.getDefault(),
    ): String {
        // Order matters. Stripping comes first and also drops tabs and newlines, since only a
        // plain space survives the class. Collapsing then merges the spaces left around removed
        // characters. The second trim removes a space the 40-char cut may leave at the end.
        // Example: "  Spring's   gala!" becomes "Springs gala". Null, blank or all-punctuation
        // input falls back to "Event".
        val cleanEvent = (eventName ?: "")
            .replace(Regex("[^\\p{L}\\p{N} _-]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(MAX_EVENT_CHARS)
            .trim()
            .ifEmpty { "Event" }
        // Locale.US keeps the digits ASCII whatever the phone's language. A new SimpleDateFormat
        // is made per call because instances are not thread-safe. Formatting in the given zone,
        // the phone's by default, gives wall-clock time.
        val fmt = java.text.SimpleDateFormat("yyyyMMdd-HHmmss-SSS", java.util.Locale.US)
            .apply { timeZone = zone }
        // The stamp has 8 date digits, 6 time digits and 3 of milliseconds, so two shots in the
        // same second still differ.
        val stamp = fmt.format(java.util.Date(capturedAtMillis))
        return "SMP Labs - $cleanEvent - $stamp.jpg"
    }

    // Collision suffix on the second and later names:
    // "x.jpg", "x (2).jpg", "x (3).jpg".
    fun uniqueName(name: String, taken: (String) -> Boolean): String {
        // An unused name is returned unchanged, so the first copy never gets a suffix.
        if (!taken(name)) return name
        // dot > 0 keeps a leading-dot name whole: ".jpg" becomes ".jpg (2)". Only the last dot
        // splits, so "a.b.jpg" becomes "a.b (2).jpg", and "x" becomes "x (2)". The extension keeps
        // its dot.
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        // Counting starts at 2, read as the second copy. The loop ends only when taken returns
        // false, so it does not return while taken says true. Suffixes stack on the given name: "x
        // (2).jpg" yields "x (2) (2).jpg".
        var n = 2
        while (true) {
            val candidate = "$base ($n)$ext"
            if (!taken(candidate)) return candidate
            n++
        }
    }
}
