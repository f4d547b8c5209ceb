/*
 * Holds the customer-facing text for the cabled-printer screens and the printer report. Each
 * property is a getter that calls tr with English, Spanish, French, Portuguese and German text, in
 * that order, every time it is read. Because these are getters rather than stored values, they
 * follow whatever tr returns at the moment of use. A plain val would fix the text once, when the
 * object is first touched. When adding a string, keep the same five-language order so each one
 * lines up with the others.
 */
package com.soltelix.labscapture

/**
 * Plain-language copy for the cabled printer.
 */
object UsbPrintCopy {
    /**
     * Used when a chosen photo's file cannot be read as an image, before anything reaches the
     * printer.
     */
    val UNREADABLE_PHOTO get() = tr("That photo's file could not be read as an image.",
        "No se pudo leer el archivo de esa foto como imagen.",
        "Le fichier de cette photo n’a pas pu être lu comme une image.",
        "Não foi possível ler o arquivo dessa foto como imagem.",
        "Die Datei dieses Fotos konnte nicht als Bild gelesen werden.")
    val TITLE get() = tr("USB cable to the printer",
        "Cable USB a la impresora",
        "Câble USB vers l’imprimante",
        "Cabo USB para a impressora",
        "USB-Kabel zum Drucker")
    /**
     * Names DNP as the supported maker, which matches the DnpStatus codes used when judging a
     * print.
     */
    val SUB get() = tr("No box and no internet. Plug a DNP printer straight into this phone.",
        "Sin caja y sin internet. Conecte una impresora DNP directamente a este teléfono.",
        "Sans boîtier et sans Internet. Branchez une imprimante DNP directement à ce téléphone.",
        "Sem caixa e sem internet. Conecte uma impressora DNP direto a este celular.",
        "Ohne Box und ohne Internet. Schließen Sie einen DNP-Drucker direkt an dieses Handy an.")
    /**
     * Lists the hardware the direct connection needs: a USB-C adapter or hub, with power
     * pass-through for charging, plus the printer's own cable.
     */
    val FOOTER get() = tr("Needs a USB-C adapter or hub (with power pass-through if you want the phone to charge) and the printer's own USB cable.",
        "Necesita un adaptador o hub USB-C (con paso de corriente si quiere que el teléfono se cargue) y el cable USB de la propia impresora.",
        "Nécessite un adaptateur ou un concentrateur USB-C (avec passage du courant si vous voulez que le téléphone se recharge) et le câble USB de l’imprimante elle-même.",
        "Precisa de um adaptador ou hub USB-C (com passagem de energia se você quiser que o celular carregue) e do cabo USB da própria impressora.",
        "Dafür braucht es einen USB-C-Adapter oder -Hub (mit Stromdurchleitung, wenn das Handy laden soll) und das eigene USB-Kabel des Druckers.")

    val REPORT_TITLE get() = tr("USB printer report", "Informe de la impresora USB", "Rapport de l’imprimante USB",
        "Relatório da impressora USB", "Bericht zum USB-Drucker")
    /**
     * Says the report only reads status, paper and prints left, so customers know opening it uses
     * no media.
     */
    val REPORT_SUB get() = tr("Reads the printer's status, paper and prints left. Prints nothing.",
        "Lee el estado de la impresora, el papel y las impresiones restantes. No imprime nada.",
        "Lit l’état de l’imprimante, le papier et le nombre d’impressions restantes. N’imprime rien.",
        "Lê o status da impressora, o papel e as impressões restantes. Não imprime nada.",
        "Liest Status, Papier und verbleibende Abzüge des Druckers. Druckt nichts.")
    /**
     * Short title for the step where USB access to the printer is allowed.
     */
    val ALLOW_TITLE get() = tr("Allow USB access", "Permitir acceso USB", "Autoriser l’accès USB",
        "Permitir acesso USB", "USB-Zugriff erlauben")
}
