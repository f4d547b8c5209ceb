/*
 * Defines the ways a group store operation can fail, as a sealed family of exceptions so a `when`
 * can cover every case. Every subclass builds its message by passing tr five versions of one
 * sentence, in English, Spanish, French, Portuguese and German order.
 */
package com.soltelix.labscapture

/** Why a group store operation failed. [message] is translated. */
sealed class GroupStoreError(message: String) : Exception(message) {
    /**
     * Saving failed. The caller's why text is appended unchanged to all five versions, so it stays
     * in whatever language the caller wrote it.
     */
    class WriteFailed(why: String) : GroupStoreError(
        tr(
            "The group could not be saved to this phone. $why",
            "No se pudo guardar el grupo en este teléfono. $why",
            "Impossible d’enregistrer le groupe sur ce téléphone. $why",
            "Não foi possível salvar o grupo neste celular. $why",
            "Die Gruppe konnte nicht auf diesem Handy gespeichert werden. $why",
        ),
    )

    /** The group record on the phone could not be read. */
    class Blocked(why: String) : GroupStoreError(
        tr(
            "The group record on this phone could not be read ($why). Nothing was changed.",
            "No se pudo leer el registro de grupos de este teléfono ($why). No se cambió nada.",
            "Impossible de lire le registre des groupes sur ce téléphone ($why). Rien n’a été modifié.",
            "Não foi possível ler o registro de grupos neste celular ($why). Nada foi alterado.",
            "Die Gruppenliste auf diesem Handy konnte nicht gelesen werden ($why). Es wurde nichts geändert.",
        ),
    )

    /**
     * Takes no arguments, so the message is only the fixed sentence.
     */
    class NoOwner : GroupStoreError(
        tr(
            "Nobody is signed in.",
            "No hay sesión iniciada.",
            "Personne n’est connecté.",
            "Ninguém está conectado.",
            "Niemand ist angemeldet.",
        ),
    )

    /**
     * The message says the group is already open but does not name which group.
     */
    class AlreadyOpen : GroupStoreError(
        tr(
            "That group is already open.",
            "Ese grupo ya está abierto.",
            "Ce groupe est déjà ouvert.",
            "Esse grupo já está aberto.",
            "Diese Gruppe ist schon offen.",
        ),
    )

    /**
     * The counterpart of AlreadyOpen, for a group that is not open. It also names no group.
     */
    class NotOpen : GroupStoreError(
        tr(
            "That group is not open.",
            "Ese grupo no está abierto.",
            "Ce groupe n’est pas ouvert.",
            "Esse grupo não está aberto.",
            "Diese Gruppe ist nicht offen.",
        ),
    )

    /**
     * Carries no group id, so the message cannot say which group was missing.
     */
    class NotFound : GroupStoreError(
        tr(
            "That group is not on this phone.",
            "Ese grupo no está en este teléfono.",
            "Ce groupe n’est pas sur ce téléphone.",
            "Esse grupo não está neste celular.",
            "Diese Gruppe ist nicht auf diesem Handy.",
        ),
    )
}
