package com.soltelix.labscapture

/**
 * Localized copy for the on-site printing section: the SMP print station,
 * the DNP WCM box, and what to do if the printer gets stuck.
 */
object PrintingPageCopy {

    val SECTION: String get() = tr(
        EN = "On-site printing",
        ES = "Impresión en el lugar",
        FR = "Impression sur place",
        PT = "Impressão no local",
        DE = "Druck vor Ort",
    )

    val STATION_TITLE: String get() = tr(
        EN = "SMP print station",
        ES = "Estación de impresión SMP",
        FR = "Station d’impression SMP",
        PT = "Estação de impressão SMP",
        DE = "SMP-Druckstation",
    )
    val STATION_SUB: String get() = tr(
        EN = "A laptop at the event prints it. Works from anywhere with signal, once the photo has uploaded.",
        ES = "Una computadora portátil en el evento la imprime. Funciona desde cualquier lugar con señal, una vez que la foto se haya subido.",
        FR = "Un ordinateur portable à l’événement l’imprime. Fonctionne partout où il y a du signal, une fois la photo téléversée.",
        PT = "Um notebook no evento imprime a foto. Funciona de qualquer lugar com sinal, depois que a foto for enviada.",
        DE = "Ein Laptop beim Event druckt sie. Funktioniert von überall mit Empfang, sobald das Foto hochgeladen ist.",
    )

    val BOX_TITLE: String get() = tr(
        EN = "DNP WCM box",
        ES = "Caja DNP WCM",
        FR = "Boîtier DNP WCM",
        PT = "Caixa DNP WCM",
        DE = "DNP-WCM-Box",
    )
    val BOX_SUB: String get() = tr(
        EN = "A DNP WCM box on this phone's own network prints it. Works with no internet, but the phone has to stay in range.",
        ES = "Una caja DNP WCM en la red propia de este teléfono la imprime. Funciona sin internet, pero el teléfono debe permanecer dentro del alcance.",
        FR = "Un boîtier DNP WCM sur le réseau propre à ce téléphone l’imprime. Fonctionne sans Internet, mais le téléphone doit rester à portée.",
        PT = "Uma caixa DNP WCM na rede própria deste celular imprime a foto. Funciona sem internet, mas o celular precisa ficar ao alcance.",
        DE = "Eine DNP-WCM-Box im eigenen Netzwerk dieses Handys druckt es. Funktioniert ohne Internet, aber das Handy muss in Reichweite bleiben.",
    )

    /** Footer asking which laptop prints this phone's photos. */
    val STATION_FOOTER: String get() = tr(
        EN = "Choose which laptop prints the photos taken on this phone.",
        ES = "Elija qué computadora imprime las fotos tomadas en este teléfono.",
        FR = "Choisissez quel ordinateur portable imprime les photos prises avec ce téléphone.",
        PT = "Escolha qual notebook imprime as fotos tiradas neste celular.",
        DE = "Wählen Sie, welcher Laptop die mit diesem Handy aufgenommenen Fotos druckt.",
    )

    val STUCK_SECTION: String get() = tr(
        EN = "If the printer gets stuck",
        ES = "Si la impresora se atasca",
        FR = "Si l’imprimante se bloque",
        PT = "Se a impressora travar",
        DE = "Wenn der Drucker hängt",
    )
}
