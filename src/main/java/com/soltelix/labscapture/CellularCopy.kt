package com.soltelix.labscapture

/**
 * Copy for the weak-Wi-Fi recovery prompt and its setting. Each value goes
 * through [tr], so it is the English literal on an English device and one of
 * the translations otherwise.
 */
object CellularCopy {
    // Banner shown when the venue Wi-Fi is slow.
    val BANNER_WEAK get() = tr(
        "Venue Wi-Fi is slow. Send photos over cellular? This uses your data plan.",
        "El Wi-Fi del lugar est\u00e1 lento. \u00bfEnviar las fotos por datos m\u00f3viles? Esto usa su plan de datos.",
        "Le Wi-Fi du lieu est lent. Envoyer les photos par donn\u00e9es cellulaires? Cela utilise votre forfait de donn\u00e9es.",
        "O Wi-Fi do local est\u00e1 lento. Enviar as fotos pela rede celular? Isso usa seu plano de dados.",
        "Das WLAN vor Ort ist langsam. Fotos \u00fcber Mobilfunk senden? Das verbraucht Ihr Datenvolumen.",
    )

    // Banner shown when photos are stuck on the print box's Wi-Fi.
    val BANNER_BOX get() = tr(
        "Photos are not uploading on the print box's Wi-Fi. Send them over cellular? You can keep printing to the box while photos upload. This uses your data plan.",
        "Las fotos no se est\u00e1n subiendo por el Wi-Fi de la caja de impresi\u00f3n. \u00bfEnviarlas por datos m\u00f3viles? Puede seguir imprimiendo en la caja mientras se suben las fotos. Esto usa su plan de datos.",
        "Les photos ne sont pas t\u00e9l\u00e9vers\u00e9es sur le Wi-Fi du bo\u00eetier d\u2019impression. Les envoyer par donn\u00e9es cellulaires? Vous pouvez continuer \u00e0 imprimer sur le bo\u00eetier pendant le t\u00e9l\u00e9versement. Cela utilise votre forfait de donn\u00e9es.",
        "As fotos n\u00e3o est\u00e3o sendo enviadas pelo Wi-Fi da caixa de impress\u00e3o. Enviar pela rede celular? Voc\u00ea pode continuar imprimindo na caixa enquanto as fotos s\u00e3o enviadas. Isso usa seu plano de dados.",
        "Die Fotos werden \u00fcber das WLAN der Druckbox nicht hochgeladen. \u00dcber Mobilfunk senden? Sie k\u00f6nnen weiter an die Box drucken, w\u00e4hrend die Fotos hochgeladen werden. Das verbraucht Ihr Datenvolumen.",
    )

    /**
     * A custom getter calls tr on every read, so the text follows a language change instead of
     * being fixed the first time the object is used. Turning this into a plain val would freeze
     * it.
     */
    val YES get() = tr("Yes", "Sí", "Oui", "Sim", "Ja")

    /**
     * Arguments keep the same order as every other entry in this object: English first, then
     * Spanish, French, Portuguese and German. New entries must match it.
     */
    val NOT_NOW get() = tr("Not now", "Ahora no", "Pas maintenant", "Agora não", "Jetzt nicht")

    // Settings section header.
    val SECTION get() = tr("Weak Wi-Fi", "Wi-Fi débil", "Wi-Fi faible", "Wi-Fi fraco", "Schwaches WLAN")

    // Settings toggle label.
    val SETTING_TITLE get() = tr(
        "Send photos over cellular when Wi-Fi is weak",
        "Enviar las fotos por datos móviles cuando el Wi-Fi sea débil",
        "Envoyer les photos par données cellulaires quand le Wi-Fi est faible",
        "Enviar as fotos pela rede celular quando o Wi-Fi estiver fraco",
        "Fotos über Mobilfunk senden, wenn das WLAN schwach ist",
    )

    // Settings toggle subtitle: the cost and how long the toggle stays on.
    val SETTING_SUBTITLE get() = tr(
        "Uses your data plan. Stays on until the event ends or you switch it off here.",
        "Usa su plan de datos. Sigue activado hasta que termine el evento o lo desactive aquí.",
        "Utilise votre forfait de données. Reste activé jusqu’à la fin de l’événement ou jusqu’à ce que vous le désactiviez ici.",
        "Usa seu plano de dados. Continua ativado até o evento terminar ou até você desativar aqui.",
        "Verbraucht Ihr Datenvolumen. Bleibt eingeschaltet, bis das Event endet oder Sie es hier ausschalten.",
    )
}
