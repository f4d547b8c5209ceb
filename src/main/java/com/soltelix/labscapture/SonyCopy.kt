/*
 * Holds the Sony camera messages the app shows: status lines, card-mode (MTP) import progress,
 * save-destination and file-format warnings, notices about photos left on the camera, and the
 * labels for the event-screen chips and the setup checklist. Each translated text is a getter or
 * function that passes five variants to tr, always in the order English, Spanish, French,
 * Portuguese, German. Counted messages pass a one-photo form and an n-photo form to plural. Shared
 * sentences such as CARD_PREFIX, CARD_SLOT1 and SAVE_OFF_AND_ON are spliced into larger messages,
 * so editing one changes every message that embeds it. The camera menu paths and STATE_OK are
 * const strings and stay in English in every language. The tone extension at the end maps each
 * SonyNoticeKind to SUCCESS, INFO, WARNING or ERROR.
 */
package com.soltelix.labscapture

// User-facing text for Sony cameras, in all five app languages. Every text is
// built on each read so that it follows the current app language.
object SonyCopy {

    /**
     * Const, so this path is fixed at compile time and never goes through tr. The menu labels are
     * shown in English whatever the app language is, and the same holds for every PATH_ constant
     * below.
     */
    const val PATH_FILE_FORMAT =
        "MENU, Shooting, Image Quality/Rec, Image Quality Settings, File Format: RAW & JPEG or JPEG; JPEG/HEIF Switch: JPEG"
    /**
     * One comma-separated path that names both the PC Remote setting and its USB connection
     * method. It uses the same MENU-first form as the other paths.
     */
    const val PATH_PC_REMOTE =
        "MENU, Network, Transfer/Remote, PC Remote Function: PC Remote On, PC Remote Cnct Method USB"
    /**
     * Same text as the private UNPLUG_AND_SET below. The two are separate constants, so editing
     * this one leaves unchanged the save-destination warnings that embed UNPLUG_AND_SET.
     */
    const val PATH_SAVE_DEST =
        "MENU, Network, Transfer/Remote, PC Remote Function, Still Img. Save Dest.: PC+Camera"
    /**
     * Gives the same advice as CARD_SLOT1, but CARD_SLOT1 spells it out in each language rather
     * than building its text from this constant.
     */
    const val PATH_SLOT1 =
        "MENU, Shooting, Media (Rec. Media Settings), Prioritize Rec. Media: Slot 1"

    /**
     * Private copy of the save-destination path, which SAVE_PC_ONLY and SAVE_OTHER insert after
     * "Unplug, then" or its translation. Because it is const, it stays in English inside every
     * translated sentence. For example, the Spanish text reads "luego vaya a MENU, Network, ...".
     */
    private const val UNPLUG_AND_SET =
        "MENU, Network, Transfer/Remote, PC Remote Function, Still Img. Save Dest.: PC+Camera"

    /**
     * Private sentence appended to SAVE_PC_ONLY and SAVE_OTHER. Each of their five variants embeds
     * it, and every variant is built before tr chooses one, so this getter runs five times per
     * read of those messages. The copy that is kept is in the current language, the same language
     * the outer tr picks.
     */
    private val SAVE_OFF_AND_ON: String
        get() = tr(
            "If it does not change, turn the camera off and on.",
            "Si no cambia, apague y vuelva a encender la cámara.",
            "Si rien ne change, éteignez puis rallumez l’appareil photo.",
            "Se não mudar, desligue a câmera e ligue de novo.",
            "Falls sich nichts ändert, schalten Sie die Kamera aus und wieder ein."
        )

    // ---- status ----------------------------------------------------------

    val READY: String
        get() = tr(
            "Sony ready (PC Remote)", "Sony lista (PC Remote)", "Sony prêt (PC Remote)",
            "Sony pronta (PC Remote)", "Sony bereit (PC Remote)"
        )
    /**
     * Not translated: a const that reads "OK" in all five languages. STATE_FIX and
     * STATE_NOT_CHECKED at the end, by contrast, are translated getters.
     */
    const val STATE_OK = "OK"

    // ---- card mode ---------------------------------------------------------

    private val CARD_PREFIX: String
        get() = tr(
            "Camera is in card mode (MTP).",
            "La cámara está en modo de tarjeta (MTP).",
            "L’appareil photo est en mode carte (MTP).",
            "A câmera está no modo de cartão (MTP).",
            "Die Kamera ist im Kartenmodus (MTP)."
        )

    /**
     * Plain prompt with no CARD_PREFIX and no menu path. SETUP_CARD_BACK below is the same prompt
     * with the path added in parentheses, and the path words stay in English in every language.
     */
    val CARD_SWITCH_BACK: String
        get() = tr(
            "Switch PC Remote back on to shoot live.",
            "Vuelva a activar PC Remote para disparar en vivo.",
            "Réactivez PC Remote pour photographier en direct.",
            "Ative PC Remote de novo para fotografar ao vivo.",
            "Schalten Sie PC Remote wieder ein, um live zu fotografieren."
        )

    // Same prompt with the menu path added, for the setup screen.
    val SETUP_CARD_BACK: String
        get() = tr(
            "Switch PC Remote back on to shoot live " +
                "(Network, PC Remote Function, PC Remote On).",
            "Vuelva a activar PC Remote para disparar en vivo " +
                "(Network, PC Remote Function, PC Remote On).",
            "Réactivez PC Remote pour photographier en direct " +
                "(Network, PC Remote Function, PC Remote On).",
            "Ative PC Remote de novo para fotografar ao vivo " +
                "(Network, PC Remote Function, PC Remote On).",
            "Schalten Sie PC Remote wieder ein, um live zu fotografieren " +
                "(Network, PC Remote Function, PC Remote On)."
        )

    /**
     * Card messages are joined as CARD_PREFIX, one space, then the specific sentence. In English
     * this gives "Camera is in card mode (MTP). Reading the card." Both parts are resolved on the
     * same read, so they share one language.
     */
    val CARD_READING: String
        get() = "$CARD_PREFIX " + tr(
            "Reading the card.", "Leyendo la tarjeta.", "Lecture de la carte.",
            "Lendo o cartão.", "Karte wird gelesen."
        )

    /**
     * Uses the same prefix-plus-space form as CARD_READING. It differs from CARD_EMPTY in that it
     * adds no CARD_SLOT1 advice.
     */
    val CARD_ALL_IN: String
        get() = "$CARD_PREFIX " + tr(
            "Every photo on the card is already in this event.",
            "Todas las fotos de la tarjeta ya están en este evento.",
            "Toutes les photos de la carte sont déjà dans cet événement.",
            "Todas as fotos do cartão já estão neste evento.",
            "Alle Fotos auf der Karte sind bereits in diesem Event."
        )

    /**
     * Public on its own and also embedded in two other messages. CARD_EMPTY appends it after its
     * own sentence, and CARD_WRONG_SLOT appends it right after the prefix, so rewording it changes
     * all three messages. It carries no CARD_PREFIX itself.
     */
    val CARD_SLOT1: String
        get() = tr(
            "Card mode shows only Slot 1. Set Prioritize Rec. Media to Slot 1, or move the card to Slot 1.",
            "El modo de tarjeta solo muestra la ranura 1. Configure Prioritize Rec. Media en Slot 1, o pase la tarjeta a la ranura 1.",
            "Le mode carte n’affiche que la fente 1. Réglez Prioritize Rec. Media sur Slot 1, ou déplacez la carte dans la fente 1.",
            "O modo de cartão mostra só o slot 1. Configure Prioritize Rec. Media como Slot 1, ou passe o cartão para o slot 1.",
            "Der Kartenmodus zeigt nur Slot 1. Stellen Sie Prioritize Rec. Media auf Slot 1, oder setzen Sie die Karte in Slot 1 ein."
        )

    /**
     * Three parts with a single space between each: the prefix, the empty-list sentence, then
     * CARD_SLOT1. The English result is "Camera is in card mode (MTP). No photos are listed on the
     * card. Card mode shows only Slot 1. Set Prioritize Rec. Media to Slot 1, or move the card to
     * Slot 1."
     */
    val CARD_EMPTY: String
        get() = "$CARD_PREFIX " + tr(
            "No photos are listed on the card.", "No hay fotos en la lista de la tarjeta.",
            "Aucune photo dans la liste de la carte.", "Não há fotos na lista do cartão.",
            "In der Liste der Karte sind keine Fotos vorhanden."
        ) + " " + CARD_SLOT1

    /**
     * Same as CARD_EMPTY minus the empty-list sentence: just the prefix, one space and CARD_SLOT1.
     */
    val CARD_WRONG_SLOT: String
        get() = "$CARD_PREFIX $CARD_SLOT1"

    /**
     * Has no CARD_PREFIX, so it stands as a sentence on its own even though it concerns photos on
     * the card.
     */
    val ONLINE_CHECK_FAILED: String
        get() = tr(
            "Could not check the event online, photos already sent from another phone may be offered again.",
            "No se pudo consultar el evento en línea; es posible que se vuelvan a ofrecer fotos ya enviadas desde otro teléfono.",
            "Impossible de vérifier l’événement en ligne; des photos déjà envoyées depuis un autre téléphone pourraient être proposées de nouveau.",
            "Não foi possível consultar o evento online; fotos já enviadas de outro celular podem ser oferecidas de novo.",
            "Das Event konnte online nicht geprüft werden; bereits von einem anderen Telefon gesendete Fotos werden möglicherweise erneut angeboten."
        )

    /**
     * A button label rather than a sentence, so it has no prefix and no final period. The Spanish
     * and Portuguese variants are the same word.
     */
    val CARD_IMPORT_BUTTON: String
        get() = tr(
            "Import", "Importar", "Importer", "Importar", "Importieren"
        )

    // Only the newest n photos on the card were looked at.
    fun cardChecked(n: Int): String = "$CARD_PREFIX " + tr(
        "Checked the newest $n photos on the card.",
        "Se revisaron las $n fotos más recientes de la tarjeta.",
        "Les $n photos les plus récentes de la carte ont été vérifiées.",
        "Foram verificadas as $n fotos mais recentes do cartão.",
        "Die neuesten $n Fotos auf der Karte wurden geprüft."
    )

    /**
     * Both forms go to plural as whole sentences. The first is written for a count of one and the
     * second contains $n. Kotlin evaluates every argument first, so both forms are translated
     * before plural runs. With n = 3 the English text is "Camera is in card mode (MTP). 3 photos
     * on the card are not in this event yet."
     */
    fun cardCatchUp(n: Int): String = "$CARD_PREFIX " + plural(
        n,
        tr("1 photo on the card is not in this event yet.",
            "1 foto de la tarjeta aún no está en este evento.",
            "1 photo de la carte n’est pas encore dans cet événement.",
            "1 foto do cartão ainda não está neste evento.",
            "1 Foto auf der Karte ist noch nicht in diesem Event."),
        tr("$n photos on the card are not in this event yet.",
            "$n fotos de la tarjeta aún no están en este evento.",
            "$n photos de la carte ne sont pas encore dans cet événement.",
            "$n fotos do cartão ainda não estão neste evento.",
            "$n Fotos auf der Karte sind noch nicht in diesem Event.")
    )

    /**
     * No prefix and no final period, and done and total are inserted as given, with no singular or
     * plural choice. For done = 2 and total = 5 the English reads "Importing 2 of 5 from the
     * card". The German puts the counts first: "2 von 5 werden von der Karte importiert".
     */
    fun cardImporting(done: Int, total: Int): String = tr(
        "Importing $done of $total from the card",
        "Importando $done de $total desde la tarjeta",
        "Importation de $done sur $total depuis la carte",
        "Importando $done de $total do cartão",
        "$done von $total werden von der Karte importiert"
    )

    /**
     * Builds the waiting sentence first, then joins it after cardDone(done) with one space, so
     * each count goes through plural separately. For example, done = 4 and waiting = 1 gives "4
     * photos imported from the card. 1 other photo is waiting."
     */
    fun cardDoneWithWaiting(done: Int, waiting: Int): String {
        val more = plural(
            waiting,
            tr("1 other photo is waiting.", "Hay 1 foto más en espera.", "1 autre photo attend.",
                "Há mais 1 foto aguardando.", "1 weiteres Foto wartet."),
            tr("$waiting other photos are waiting.", "Hay $waiting fotos más en espera.",
                "$waiting autres photos attendent.", "Há mais $waiting fotos aguardando.",
                "$waiting weitere Fotos warten.")
        )
        return "${cardDone(done)} $more"
    }

    /**
     * Has no CARD_PREFIX, so cardDoneWithWaiting, which begins with this text, has none either.
     */
    fun cardDone(n: Int): String = plural(
        n,
        tr("1 photo imported from the card.", "1 foto importada desde la tarjeta.",
            "1 photo importée depuis la carte.", "1 foto importada do cartão.",
            "1 Foto von der Karte importiert."),
        tr("$n photos imported from the card.", "$n fotos importadas desde la tarjeta.",
            "$n photos importées depuis la carte.", "$n fotos importadas do cartão.",
            "$n Fotos von der Karte importiert.")
    )

    // ---- no answer in PC Remote mode ---------------------------------------

    val NO_ANSWER: String
        get() = tr(
            "Sony did not answer in PC Remote mode. Check PC Remote is on, use a USB-C data cable, then replug it",
            "Sony no respondió en modo PC Remote. Revise que PC Remote esté activado, use un cable de datos USB-C y vuelva a conectarlo",
            "Le Sony n’a pas répondu en mode PC Remote. Vérifiez que PC Remote est activé, utilisez un câble de données USB-C et rebranchez-le",
            "A Sony não respondeu no modo PC Remote. Confira se PC Remote está ativado, use um cabo de dados USB-C e conecte de novo",
            "Die Sony hat im PC-Remote-Modus nicht geantwortet. Prüfen Sie, ob PC Remote eingeschaltet ist, verwenden Sie ein USB-C-Datenkabel und stecken Sie es erneut ein"
        )

    // ---- save destination --------------------------------------------------

    val SAVE_PC_ONLY: String
        get() = tr(
            "Sony is set to PC Only, so photos come to the phone but are not saved on the camera card. Unplug, then $UNPLUG_AND_SET. $SAVE_OFF_AND_ON",
            "Sony está en PC Only, así que las fotos llegan al teléfono pero no se guardan en la tarjeta de la cámara. Desconecte el cable y luego vaya a $UNPLUG_AND_SET. $SAVE_OFF_AND_ON",
            "Le Sony est réglé sur PC Only : les photos arrivent sur le téléphone mais ne sont pas enregistrées sur la carte de l’appareil photo. Débranchez le câble, puis allez à $UNPLUG_AND_SET. $SAVE_OFF_AND_ON",
            "A Sony está em PC Only, então as fotos chegam ao celular mas não são salvas no cartão da câmera. Desconecte o cabo e depois vá para $UNPLUG_AND_SET. $SAVE_OFF_AND_ON",
            "Die Sony steht auf PC Only, daher kommen die Fotos auf dem Telefon an, werden aber nicht auf der Kamerakarte gespeichert. Ziehen Sie das Kabel ab und gehen Sie dann zu $UNPLUG_AND_SET. $SAVE_OFF_AND_ON"
        )

    /**
     * Built like SAVE_PC_ONLY above: a translated sentence, then the English UNPLUG_AND_SET path,
     * then the SAVE_OFF_AND_ON sentence in the current language. Both warnings point to the same
     * PC+Camera setting. The difference is that this one says no photos are downloaded at all.
     */
    val SAVE_OTHER: String
        get() = tr(
            "Sony is not set to save to PC+Camera, so no photos are downloaded. Unplug, then $UNPLUG_AND_SET. $SAVE_OFF_AND_ON",
            "Sony no está configurada para guardar en PC+Camera, así que no se descargan fotos. Desconecte el cable y luego vaya a $UNPLUG_AND_SET. $SAVE_OFF_AND_ON",
            "Le Sony n’est pas réglé pour enregistrer sur PC+Camera, donc aucune photo n’est téléchargée. Débranchez le câble, puis allez à $UNPLUG_AND_SET. $SAVE_OFF_AND_ON",
            "A Sony não está configurada para salvar em PC+Camera, então nenhuma foto é baixada. Desconecte o cabo e depois vá para $UNPLUG_AND_SET. $SAVE_OFF_AND_ON",
            "Die Sony ist nicht auf PC+Camera als Speicherziel eingestellt, daher werden keine Fotos heruntergeladen. Ziehen Sie das Kabel ab und gehen Sie dann zu $UNPLUG_AND_SET. $SAVE_OFF_AND_ON"
        )

    /**
     * Unlike SAVE_PC_ONLY and SAVE_OTHER, it gives no menu path and no off-and-on sentence. The
     * only advice is to check the cable and replug it.
     */
    val SAVE_UNREADABLE: String
        get() = tr(
            "Sony save destination could not be read, so no photos are downloaded. Check the cable, then replug it",
            "No se pudo leer el destino de guardado de la Sony, así que no se descargan fotos. Revise el cable y vuelva a conectarlo",
            "Impossible de lire la destination d’enregistrement du Sony, donc aucune photo n’est téléchargée. Vérifiez le câble et rebranchez-le",
            "Não foi possível ler o destino de gravação da Sony, então nenhuma foto é baixada. Confira o cabo e conecte de novo",
            "Das Speicherziel der Sony konnte nicht gelesen werden, daher werden keine Fotos heruntergeladen. Prüfen Sie das Kabel und stecken Sie es erneut ein"
        )

    // ---- RAW only ----------------------------------------------------------

    val RAW_ONLY: String
        get() = tr(
            "Sony is shooting RAW only. Set File Format to RAW & JPEG or JPEG",
            "Sony está disparando solo en RAW. Configure File Format en RAW & JPEG o JPEG",
            "Le Sony ne prend des photos qu’en RAW. Réglez File Format sur RAW & JPEG ou JPEG",
            "A Sony está fotografando só em RAW. Configure File Format como RAW & JPEG ou JPEG",
            "Die Sony fotografiert nur im RAW-Format. Stellen Sie File Format auf RAW & JPEG oder JPEG"
        )

    // ---- incomplete photo --------------------------------------------------

    val INCOMPLETE: String
        get() = tr(
            "A Sony photo arrived incomplete and was not used. It is still on the camera card",
            "Una foto de la Sony llegó incompleta y no se usó. Sigue en la tarjeta de la cámara",
            "Une photo du Sony est arrivée incomplète et n’a pas été utilisée. Elle est toujours sur la carte de l’appareil photo",
            "Uma foto da Sony chegou incompleta e não foi usada. Ela continua no cartão da câmera",
            "Ein Foto der Sony ist unvollständig angekommen und wurde nicht verwendet. Es befindet sich weiterhin auf der Kamerakarte"
        )

    // ---- HEIF --------------------------------------------------------------

    val HEIF: String
        get() = tr(
            "Sony is set to HEIF. Set JPEG/HEIF Switch to JPEG.",
            "Sony está configurada en HEIF. Configure JPEG/HEIF Switch en JPEG.",
            "Le Sony est réglé sur HEIF. Réglez JPEG/HEIF Switch sur JPEG.",
            "A Sony está configurada em HEIF. Configure JPEG/HEIF Switch como JPEG.",
            "Die Sony ist auf HEIF eingestellt. Stellen Sie JPEG/HEIF Switch auf JPEG."
        )

    // ---- left on the camera ------------------------------------------------

    fun leftOnCamera(reason: String): String = tr(
        "Sony shots are waiting on the camera: $reason.",
        "Hay fotos de la Sony esperando en la cámara: $reason.",
        "Des photos du Sony attendent sur l’appareil photo : $reason.",
        "Há fotos da Sony aguardando na câmera: $reason.",
        "Fotos der Sony warten auf der Kamera: $reason."
    )

    /**
     * A lowercase fragment with no final period, shaped to follow the colon in leftOnCamera, which
     * adds the period. For example, leftOnCamera(REASON_NO_SPACE) in English gives "Sony shots are
     * waiting on the camera: the phone is out of space."
     */
    val REASON_NO_SPACE: String
        get() = tr(
            "the phone is out of space",
            "el teléfono se quedó sin espacio",
            "le téléphone n’a plus d’espace",
            "o celular ficou sem espaço",
            "das Telefon hat keinen Speicherplatz mehr"
        )

    /**
     * Same fragment form as REASON_NO_SPACE. The Spanish and Portuguese variants use a feminine
     * plural pronoun (recibirlas, recebê-las), which agrees with "fotos" in the leftOnCamera
     * sentence.
     */
    val REASON_NOT_READY: String
        get() = tr(
            "nothing is ready to receive them",
            "no hay nada listo para recibirlas",
            "rien n’est prêt à les recevoir",
            "não há nada pronto para recebê-las",
            "nichts ist bereit, sie zu empfangen"
        )

    /**
     * The pronoun changes along with the noun. With n = 1 the English reads "1 Sony photo did not
     * save to the phone. It is on the camera's card."; with n = 2 it reads "2 Sony photos did not
     * save to the phone. They are on the camera's card."
     */
    fun notSaved(n: Int): String = plural(
        n,
        tr("1 Sony photo did not save to the phone. It is on the camera's card.",
            "1 foto de la Sony no se guardó en el teléfono. Está en la tarjeta de la cámara.",
            "1 photo du Sony n’a pas été enregistrée sur le téléphone. Elle est sur la carte de l’appareil photo.",
            "1 foto da Sony não foi salva no celular. Ela está no cartão da câmera.",
            "1 Foto der Sony wurde nicht auf dem Telefon gespeichert. Es befindet sich auf der Kamerakarte."),
        tr("$n Sony photos did not save to the phone. They are on the camera's card.",
            "$n fotos de la Sony no se guardaron en el teléfono. Están en la tarjeta de la cámara.",
            "$n photos du Sony n’ont pas été enregistrées sur le téléphone. Elles sont sur la carte de l’appareil photo.",
            "$n fotos da Sony não foram salvas no celular. Elas estão no cartão da câmera.",
            "$n Fotos der Sony wurden nicht auf dem Telefon gespeichert. Sie befinden sich auf der Kamerakarte.")
    )

    /**
     * Same two-form structure as notSaved. Only the second form inserts n, because the first
     * spells out 1. With n = 2 the English begins "2 Sony shots were waiting when the camera
     * reconnected."
     */
    fun queueLeft(n: Int): String = plural(
        n,
        tr("1 Sony shot was waiting when the camera reconnected. It is on the camera's card.",
            "1 toma de la Sony estaba en espera cuando la cámara se reconectó. Está en la tarjeta de la cámara.",
            "1 prise de vue du Sony était en attente quand l’appareil photo s’est reconnecté. Elle est sur la carte de l’appareil photo.",
            "1 disparo da Sony estava aguardando quando a câmera se reconectou. Ele está no cartão da câmera.",
            "1 Aufnahme der Sony wartete, als sich die Kamera erneut verbunden hat. Sie befindet sich auf der Kamerakarte."),
        tr("$n Sony shots were waiting when the camera reconnected. They are on the camera's card.",
            "$n tomas de la Sony estaban en espera cuando la cámara se reconectó. Están en la tarjeta de la cámara.",
            "$n prises de vue du Sony étaient en attente quand l’appareil photo s’est reconnecté. Elles sont sur la carte de l’appareil photo.",
            "$n disparos da Sony estavam aguardando quando a câmera se reconectou. Eles estão no cartão da câmera.",
            "$n Aufnahmen der Sony warteten, als sich die Kamera erneut verbunden hat. Sie befinden sich auf der Kamerakarte.")
    )

    // ---- event-screen chips and setup checklist ----------------------------

    val CHIP_READY: String
        get() = tr("Sony ready", "Sony lista", "Sony prêt", "Sony pronta", "Sony bereit")
    /**
     * Short chip labels with no final period, unlike the sentence messages above. The German chip
     * text is identical to SETUP_LINK and SETUP_TITLE.
     */
    val CHIP_SETUP: String
        get() = tr(
            "Sony needs setup", "Sony necesita configuración", "Sony à configurer",
            "Sony precisa de configuração", "Sony einrichten"
        )
    /**
     * Chip counterpart of the card-mode messages, written without CARD_PREFIX or the MTP note.
     */
    val CHIP_CARD_MODE: String
        get() = tr(
            "Sony in card mode", "Sony en modo de tarjeta", "Sony en mode carte",
            "Sony no modo de cartão", "Sony im Kartenmodus"
        )
    /**
     * Holds the same five texts as SETUP_TITLE. They are separate getters, so either can be
     * reworded without affecting the other.
     */
    val SETUP_LINK: String
        get() = tr(
            "Set up a Sony", "Configurar una Sony", "Configurer un Sony",
            "Configurar uma Sony", "Sony einrichten"
        )

    val SETUP_TITLE: String
        get() = tr(
            "Set up a Sony", "Configurar una Sony", "Configurer un Sony",
            "Configurar uma Sony", "Sony einrichten"
        )
    val SETUP_CABLE_LINE: String
        get() = tr(
            "Use a USB-C data cable, camera on.",
            "Use un cable de datos USB-C, con la cámara encendida.",
            "Utilisez un câble de données USB-C, l’appareil photo allumé.",
            "Use um cabo de dados USB-C, com a câmera ligada.",
            "Verwenden Sie ein USB-C-Datenkabel, Kamera eingeschaltet."
        )
    /**
     * General caveat that applies to the PATH_ constants, whose menu labels are fixed English
     * text.
     */
    val SETUP_MENU_NOTE: String
        get() = tr(
            "The menu name can differ by model and firmware.",
            "El nombre del menú puede variar según el modelo y el firmware.",
            "Le nom du menu peut varier selon le modèle et le micrologiciel.",
            "O nome do menu pode variar conforme o modelo e o firmware.",
            "Der Menüname kann je nach Modell und Firmware abweichen."
        )
    /**
     * Gives the same advice as the private SAVE_OFF_AND_ON but in its own words. The two are
     * separate texts, so editing one leaves the other as it is.
     */
    val SETUP_UNPLUG_LINE: String
        get() = tr(
            "Change camera settings with the cable unplugged. If a change does not show, turn the camera off and on.",
            "Cambie la configuración de la cámara con el cable desconectado. Si un cambio no se ve, apague y vuelva a encender la cámara.",
            "Modifiez les réglages de l’appareil photo câble débranché. Si un changement ne s’affiche pas, éteignez puis rallumez l’appareil photo.",
            "Mude as configurações da câmera com o cabo desconectado. Se uma mudança não aparecer, desligue a câmera e ligue de novo.",
            "Ändern Sie die Kameraeinstellungen bei abgezogenem Kabel. Wenn eine Änderung nicht angezeigt wird, schalten Sie die Kamera aus und wieder ein."
        )
    val SETUP_CLOSE: String
        get() = tr("Done", "Listo", "Terminé", "Concluído", "Fertig")

    /**
     * The ITEM_ texts are phrased as conditions that are true once a step is set up. The STATE_
     * texts are phrased as statuses.
     */
    val ITEM_PC_REMOTE: String
        get() = tr(
            "PC Remote is on", "PC Remote está activado", "PC Remote est activé",
            "PC Remote está ativado", "PC Remote ist eingeschaltet"
        )
    val ITEM_SAVE_DEST: String
        get() = tr(
            "Save destination is PC+Camera", "El destino de guardado es PC+Camera",
            "La destination d’enregistrement est PC+Camera",
            "O destino de gravação é PC+Camera", "Das Speicherziel ist PC+Camera"
        )
    /**
     * Says "includes JPEG" so that both File Format choices named in PATH_FILE_FORMAT, RAW & JPEG
     * and JPEG, meet it.
     */
    val ITEM_FILE_FORMAT: String
        get() = tr(
            "File format includes JPEG", "El formato de archivo incluye JPEG",
            "Le format de fichier inclut JPEG", "O formato do arquivo inclui JPEG",
            "Das Dateiformat enthält JPEG"
        )
    /**
     * Longer than the other items because it also gives the reason, which matches the CARD_SLOT1
     * message that card mode shows only Slot 1.
     */
    val ITEM_SLOT1: String
        get() = tr(
            "Record to Slot 1 so card mode can see every photo",
            "Grabe en la ranura 1 para que el modo de tarjeta vea todas las fotos",
            "Enregistrez sur la fente 1 pour que le mode carte voie toutes les photos",
            "Grave no slot 1 para que o modo de cartão veja todas as fotos",
            "Speichern Sie auf Slot 1, damit der Kartenmodus alle Fotos sehen kann"
        )

    /**
     * Translated on each read, unlike STATE_OK, which is a const.
     */
    val STATE_FIX: String
        get() = tr(
            "Needs fixing", "Requiere ajuste", "À corriger", "Precisa de ajuste",
            "Muss korrigiert werden"
        )
    val STATE_NOT_CHECKED: String
        get() = tr(
            "Not checked yet", "Aún sin revisar", "Pas encore vérifié",
            "Ainda não verificado", "Noch nicht geprüft"
        )
}

// The tone each notice kind is shown in.
val SonyNoticeKind.tone: SonyTone
    get() = when (this) {
        // The when is an expression with no else branch, so it must cover every SonyNoticeKind.
        // Adding a new kind without a branch here stops the build instead of falling back to a
        // default tone. These three kinds get SUCCESS.
        SonyNoticeKind.READY,
        SonyNoticeKind.CARD_ALL_IN,
        SonyNoticeKind.CARD_DONE,
        -> SonyTone.SUCCESS

        // The four kinds in this group get INFO. That includes CARD_CATCH_UP, even though it
        // reports photos still missing from the event.
        SonyNoticeKind.CARD_READING,
        SonyNoticeKind.CARD_CATCH_UP,
        SonyNoticeKind.CARD_IMPORTING,
        SonyNoticeKind.CARD_CHECKED,
        -> SonyTone.INFO

        // The seven kinds in this group get WARNING. CARD_EMPTY sits here rather than with the
        // card kinds in the INFO group above.
        SonyNoticeKind.CARD_EMPTY,
        SonyNoticeKind.QUEUE_LEFT,
        SonyNoticeKind.LEFT_ON_CAMERA,
        SonyNoticeKind.SAVE_PC_ONLY,
        SonyNoticeKind.SAVE_OTHER,
        SonyNoticeKind.RAW_ONLY,
        SonyNoticeKind.HEIF,
        -> SonyTone.WARNING

        // The four kinds in this last group get ERROR. Moving a kind to another group changes only
        // the tone this getter returns for it.
        SonyNoticeKind.NO_ANSWER,
        SonyNoticeKind.SAVE_UNREADABLE,
        SonyNoticeKind.INCOMPLETE,
        SonyNoticeKind.NOT_SAVED,
        -> SonyTone.ERROR
    }
