package com.soltelix.labscapture

/**
 * Que mostrar en el banco secundario de grupos. Textos y reglas puras,
 * aparte del adaptador.
 */
object GroupSecondaryRowModel {

    /** Clave de continuar un grupo que volvio. */
    val CONTINUE_LABEL: String
        get() = tr(
            "Continue a group", "Continuar un grupo", "Reprendre un groupe",
            "Continuar um grupo", "Gruppe fortsetzen",
        )

    /** Clave que abre el menu de grupos del evento. */
    val GROUPS_LABEL: String
        get() = tr("Groups", "Grupos", "Groupes", "Grupos", "Gruppen")

    /** Hint de la clave continuar: abre el grupo tras revisar su portada. */
    val CONTINUE_HINT: String
        get() = tr(
            "Opens a group that came back, after you check its cover photo.",
            "Abre un grupo que regresó, después de que revise su foto de portada.",
            "Ouvre un groupe qui est revenu, après que vous avez vérifié sa photo de couverture.",
            "Abre um grupo que voltou, depois que você conferir a foto de capa dele.",
            "Öffnet eine zurückgekehrte Gruppe, nachdem Sie ihr Titelfoto geprüft haben.",
        )

    /** Hint de la clave de grupos. */
    val GROUPS_HINT: String
        get() = tr(
            "Shows this event's groups and their photos.",
            "Muestra los grupos de este evento y sus fotos.",
            "Affiche les groupes de cet événement et leurs photos.",
            "Mostra os grupos deste evento e as fotos deles.",
            "Zeigt die Gruppen dieses Events und ihre Fotos.",
        )

    /** Continuar aparece solo cuando no hay un grupo abierto. */
    fun showsContinue(isOpen: Boolean): Boolean = !isOpen
}
