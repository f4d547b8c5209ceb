package com.soltelix.labscapture

/**
 * The box's own web page — reached only after joining the box's Wi-Fi.
 *
 * We build only the URL and say where to find things. This class holds no network code of its
 * own; the caller opens the returned URL.
 */
object PrintBoxPortal {

    /** Where a box's page is reachable; a blank host falls back to the box's default address,
     *  and a host refused by [HostPolicy] gives null. */
    fun url(host: String): String? {
        // Only surrounding whitespace is trimmed, so an all-blank host also falls back to the
        // default address, which still has to pass HostPolicy below.
        val h = host.trim().ifEmpty { "192.168.4.1" }
        if (!HostPolicy.isAllowed(h)) return null
        return "http://$h/"
    }

    /**
     * A getter, so tr runs on every read. The wording matches PrintFix.OPEN_BOX_PAGE's label.
     */
    val TITLE get() = tr(
        "Open the print box's page",
        "Abrir la página de la caja de impresión",
        "Ouvrir la page du boîtier d’impression",
        "Abrir a página da caixa de impressão",
        "Seite der Druckbox öffnen",
    )

    val HINT get() = tr(
        "To connect the box to the venue's Wi-Fi: open its page, choose Network Settings, then " +
            "pick the venue's network. Your phone must be on the box's Wi-Fi first.",
        "Para conectar la caja al Wi-Fi del lugar: abra su página, elija Configuración de red y " +
            "luego la red del lugar. Primero su teléfono debe estar en el Wi-Fi de la caja.",
        "Pour connecter le boîtier au Wi-Fi du lieu : ouvrez sa page, choisissez Paramètres réseau, " +
            "puis le réseau du lieu. Votre téléphone doit d’abord être sur le Wi-Fi du boîtier.",
        "Para conectar a caixa ao Wi-Fi do local: abra a página dela, escolha Configuração de rede " +
            "e depois a rede do local. Primeiro o seu celular precisa estar no Wi-Fi da caixa.",
        "So verbinden Sie die Box mit dem WLAN des Veranstaltungsorts: Öffnen Sie ihre Seite, " +
            "wählen Sie Netzwerkeinstellungen und dann das Netzwerk des Orts. Ihr Telefon muss " +
            "zuerst im WLAN der Box sein.",
    )
}
