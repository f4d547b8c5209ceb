/*
 * Supplies the wording for the settings toggle and the new events screen in five languages. Each
 * value passes five variants to tr, in the order English, Spanish, French, Portuguese and German.
 * Every text is a getter or a function rather than a stored value, so it is rebuilt through tr on
 * each read and follows whichever language tr resolves at that moment. The offline banner builds
 * on ago, which turns a minute count into a relative age, so the banner's final wording depends on
 * both functions.
 */
package com.soltelix.labscapture

import kotlin.ranges.coerceAtLeast

object TomorrowCopy {
    // Key the classic-design toggle is stored under.
    const val PREFS_KEY = "classicDesign"

    // Settings toggle.

    val TITLE get() = tr(
        "Use the classic design",
        "Usar el diseño clásico",
        "Utiliser le design classique",
        "Usar o design clássico",
        "Klassische Darstellung verwenden"
    )

    val FOOTER get() = tr(
        "Switch back to the previous screens if the updated design is not working for you.",
        "Vuelva a las pantallas anteriores si el diseño actualizado no le funciona.",
        "Revenez aux écrans précédents si le design mis à jour ne vous convient pas.",
        "Volte às telas anteriores se o design atualizado não estiver funcionando para você.",
        "Kehren Sie zu den früheren Bildschirmen zurück, wenn die aktualisierte Darstellung bei Ihnen nicht funktioniert."
    )

    // Events screen chrome.

    val EVENTS get() = tr("Events", "Eventos", "Événements", "Eventos", "Events")

    val SEARCH_HINT get() = tr(
        "Search events or clients",
        "Buscar eventos o clientes",
        "Rechercher des événements ou des clients",
        "Buscar eventos ou clientes",
        "Events oder Kunden suchen"
    )

    val CONTINUE get() = tr("Continue", "Continuar", "Continuer", "Continuar", "Fortsetzen")

    val CONTINUE_LIVE
        get() =
            tr(
                "Continue · live now",
                "Continuar · en vivo ahora",
                "Continuer · en direct maintenant",
                "Continuar · ao vivo agora",
                "Fortsetzen · jetzt live"
            )

    val OPEN get() = tr("Open", "Abrir", "Ouvrir", "Abrir", "Öffnen")

    val SHOOT get() = tr("Shoot", "Fotografiar", "Photographier", "Fotografar", "Fotografieren")

    val LIVE_NOW get() = tr("Live now", "En vivo ahora", "En direct maintenant", "Ao vivo agora", "Jetzt live")

    val COMING_UP get() = tr("Coming up", "Próximamente", "À venir", "Em breve", "Demnächst")

    val FINISHED get() = tr("Finished", "Terminados", "Terminés", "Encerrados", "Beendet")

    val NO_MATCH
        get() =
            tr(
                "No events match that.",
                "Ningún evento coincide.",
                "Aucun événement ne correspond.",
                "Nenhum evento corresponde.",
                "Kein Event passt dazu."
            )

    val NEW_EVENT get() = tr(
        "New event",
        "Nuevo evento",
        "Nouvel événement",
        "Novo evento",
        "Neues Event"
    )

    val CHECKLIST get() = tr(
        "Before the event checklist",
        "Lista previa al evento",
        "Liste avant l’événement",
        "Lista de antes do evento",
        "Checkliste vor dem Event"
    )

    val PRINTING get() = tr("Printing", "Impresión", "Impression", "Impressão", "Drucken")

    val NOT_STARTED get() = tr("Not started", "Sin comenzar", "Non commencé", "Não iniciado", "Nicht begonnen")

    val UPDATING get() = tr("Updating", "Actualizando", "Mise à jour", "Atualizando", "Aktualisierung läuft")

    // Label for expanding a group to all n events.
    fun showAll(n: Int) =
        tr(
            "Show all $n",
            "Mostrar todos ($n)",
            "Tout afficher ($n)",
            "Mostrar todos ($n)",
            "Alle anzeigen ($n)"
        )

    // Offline banner, with the age spoken in the active language.
    fun offlineLine(minutesAgo: Long) =
        tr(
            "No signal. Showing the saved list from ${ago(minutesAgo)}.",
            "Sin señal. Se muestra la lista guardada de ${ago(minutesAgo)}.",
            "Aucun signal. Affichage de la liste enregistrée ${ago(minutesAgo)}.",
            "Sem sinal. Mostrando a lista salva ${ago(minutesAgo)}.",
            "Kein Signal. Es wird die gespeicherte Liste von ${ago(minutesAgo)} angezeigt."
        )

    /**
     * Counts below an hour stay in minutes, counts below a day become whole hours, and anything
     * longer becomes whole days. Each step uses integer division, so partial units are dropped:
     * 150 gives 2 hr, 1439 gives 23 hr and 4000 gives 2 days.
     */
    fun ago(minutes: Long): String {
        // Zero or negative input is raised to 1, so the result never reads 0 min or a negative
        // age, and the divisions below never see a value under 1.
        val m = minutes.coerceAtLeast(1)
        return when {
            // 59 stays in this branch as 59 min, while 60 moves on to the hour branch.
            m < 60 ->
                tr(
                    "$m min ago",
                    "hace $m min",
                    "il y a $m min",
                    "há $m min",
                    "vor $m Min."
                )
            // 24 * 60 = 1440 is one day in minutes; 60 gives 1 hr and 1439 gives 23 hr because m /
            // 60 truncates.
            m < 24 * 60 ->
                tr(
                    "${m / 60} hr ago",
                    "hace ${m / 60} h",
                    "il y a ${m / 60} h",
                    "há ${m / 60} h",
                    "vor ${m / 60} Std."
                )
            else -> {
                // 1440 gives d = 1, and 2879 still gives 1; d is at least 1 here because m is at
                // least 1440.
                val d = m / (24 * 60)
                // Only the day branch goes through plural, passing d with a singular and a plural
                // phrase for each language; the minute and hour branches use one wording whatever
                // the count.
                tr(
                    plural(d, "$d day ago", "$d days ago"),
                    plural(d, "hace $d día", "hace $d días"),
                    plural(d, "il y a $d jour", "il y a $d jours"),
                    plural(d, "há $d dia", "há $d dias"),
                    plural(d, "vor $d Tag", "vor $d Tagen")
                )
            }
        }
    }
}
