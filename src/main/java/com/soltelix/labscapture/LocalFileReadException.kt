package com.soltelix.labscapture

/** A photo could not be read from this phone's storage; it is kept and retried. */
class LocalFileReadException(cause: Throwable) : Exception(
    tr(
        "A photo could not be read from this phone's storage right now (${cause.message ?: cause.javaClass.simpleName}). It is kept and will be tried again.",
        "No se pudo leer una foto del almacenamiento de este teléfono en este momento (${cause.message ?: cause.javaClass.simpleName}). Se conserva y se intentará de nuevo.",
        "Une photo n’a pas pu être lue dans le stockage de ce téléphone pour le moment (${cause.message ?: cause.javaClass.simpleName}). Elle est conservée et sera réessayée.",
        "Não foi possível ler uma foto do armazenamento deste celular neste momento (${cause.message ?: cause.javaClass.simpleName}). Ela é mantida e será tentada de novo.",
        "Ein Foto konnte gerade nicht aus dem Speicher dieses Handys gelesen werden (${cause.message ?: cause.javaClass.simpleName}). Es bleibt erhalten und wird erneut versucht.",
    ),
    cause,
)
