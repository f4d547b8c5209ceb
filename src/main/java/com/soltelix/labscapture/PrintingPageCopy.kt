/*
 * Holds the texts for the on-site printing section: a section heading, a title and explanation for
 * each of two print routes, a footer for choosing the printing laptop, and a heading for when the
 * printer gets stuck. Every value is a getter that calls tr with the same five named languages, so
 * tr runs again on each read rather than once when the object loads.
 */
package com.soltelix.labscapture

/**
 * Localized copy for the on-site printing section: the SMP print station,
 * the DNP WCM box, and what to do if the printer gets stuck.
 */
object PrintingPageCopy {

    val SECTION: String get() = tr(
        en = "On-site printing",
        es = "Impresión en el lugar",
        fr = "Impression sur place",
        pt = "Impressão no local",
        de = "Druck vor Ort",
    )

    /**
     * SMP stays untranslated in every language, as the existing entries do.
     */
    val STATION_TITLE: String get() = tr(
        en = "SMP print station",
        es = "Estación de impresión SMP",
        fr = "Station d’impression SMP",
        pt = "Estação de impressão SMP",
        de = "SMP-Druckstation",
    )
    /**
     * Each translation keeps the condition that the photo must have uploaded first, so a wording
     * change should be made in all five languages together.
     */
    val STATION_SUB: String get() = tr(
        en = "A laptop at the event prints it. Works from anywhere with signal, once the photo has uploaded.",
        es = "Una computadora portátil en el evento la imprime. Funciona desde cualquier lugar con señal, una vez que la foto se haya subido.",
        fr = "Un ordinateur portable à l’événement l’imprime. Fonctionne partout où il y a du signal, une fois la photo téléversée.",
        pt = "Um notebook no evento imprime a foto. Funciona de qualquer lugar com sinal, depois que a foto for enviada.",
        de = "Ein Laptop beim Event druckt sie. Funktioniert von überall mit Empfang, sobald das Foto hochgeladen ist.",
    )

    /**
     * Only the noun around the DNP WCM name is translated, and German hyphenates it into one
     * compound.
     */
    val BOX_TITLE: String get() = tr(
        en = "DNP WCM box",
        es = "Caja DNP WCM",
        fr = "Boîtier DNP WCM",
        pt = "Caixa DNP WCM",
        de = "DNP-WCM-Box",
    )
    /**
     * Unlike STATION_SUB, this route needs no internet but works only while the phone stays within
     * reach of the box.
     */
    val BOX_SUB: String get() = tr(
        en = "A DNP WCM box on this phone's own network prints it. Works with no internet, but the phone has to stay in range.",
        es = "Una caja DNP WCM en la red propia de este teléfono la imprime. Funciona sin internet, pero el teléfono debe permanecer dentro del alcance.",
        fr = "Un boîtier DNP WCM sur le réseau propre à ce téléphone l’imprime. Fonctionne sans Internet, mais le téléphone doit rester à portée.",
        pt = "Uma caixa DNP WCM na rede própria deste celular imprime a foto. Funciona sem internet, mas o celular precisa ficar ao alcance.",
        de = "Eine DNP-WCM-Box im eigenen Netzwerk dieses Handys druckt es. Funktioniert ohne Internet, aber das Handy muss in Reichweite bleiben.",
    )

    /** Footer asking which laptop prints this phone's photos. */
    val STATION_FOOTER: String get() = tr(
        en = "Choose which laptop prints the photos taken on this phone.",
        es = "Elija qué computadora imprime las fotos tomadas en este teléfono.",
        fr = "Choisissez quel ordinateur portable imprime les photos prises avec ce téléphone.",
        pt = "Escolha qual notebook imprime as fotos tiradas neste celular.",
        de = "Wählen Sie, welcher Laptop die mit diesem Handy aufgenommenen Fotos druckt.",
    )

    /**
     * Like SECTION, a short heading, with each language using its own verb for a printer that
     * hangs or jams.
     */
    val STUCK_SECTION: String get() = tr(
        en = "If the printer gets stuck",
        es = "Si la impresora se atasca",
        fr = "Si l’imprimante se bloque",
        pt = "Se a impressora travar",
        de = "Wenn der Drucker hängt",
    )
}
