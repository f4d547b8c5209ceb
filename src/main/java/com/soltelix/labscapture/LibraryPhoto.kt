package com.soltelix.labscapture

/** Result of preparing one library photo. */
sealed class LibraryPhoto {
    /** Bytes to upload. */
    class Bytes(val bytes: ByteArray) : LibraryPhoto()

    /** Photo over the size cap whose event-size copy could not be made. */
    object TooBig : LibraryPhoto()

    /** Preparing the photo failed. */
    object Failed : LibraryPhoto()

    companion object {
        /**
         * This is a getter, so the text is built again by tr on every read rather than fixed once.
         */
        val TOO_BIG_TEXT: String
            get() = tr(
                "This photo is over 50 MB and an event-size copy could not be made.",
                "Esta foto pesa más de 50 MB y no se pudo hacer una copia del tamaño del evento.",
                "Cette photo dépasse 50 Mo et une copie à la taille de l’événement n’a pas pu être créée.",
                "Esta foto tem mais de 50 MB e não foi possível criar uma cópia do tamanho do evento.",
                "Dieses Foto ist größer als 50 MB und eine Kopie in Eventgröße konnte nicht erstellt werden.",
            )
    }
}
