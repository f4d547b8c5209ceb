package com.soltelix.labscapture

/**
 * Joining the camera card's Wi-Fi on Android 10 and up, where an app may
 * ask the system for the specific nearby network instead of connecting
 * from the phone's settings.
 *
 * Holds the rules for that and the texts shown for it.
 */
object CardJoin {

    /**
     * Android 10 is the first version that may ask the system for the
     * specific network.
     */
    const val MIN_SDK = 29

    /** Every card's network name starts with this. */
    const val SSID_PREFIX = "SolteLix_"

    /** Longest network name accepted from the card. */
    const val SSID_MAX = 32

    /** Upper limit on the number of cards. */
    const val MAX_CARDS = 6

    /** How long to wait when the card's full network name is known. */
    const val TIMEOUT_MS = 45_000L

    /** Longer, for a request that matches only the name prefix. */
    const val PREFIX_TIMEOUT_MS = 120_000L

    /** The wait to use for the kind of request given. */
    fun joinTimeoutMs(exact: Boolean): Long = if (exact) TIMEOUT_MS else PREFIX_TIMEOUT_MS

    /** The name offered for the first card. */
    const val SUGGESTED_NAME = "Camera 1"

    /** Longest card name kept, in characters. */
    const val NAME_MAX = 30

    /** Where a card reports its network name. */
    const val CARD_SSID_PATH = "/command.cgi?op=104"

    /** Whether this phone can ask for the card at all. */
    fun supported(sdk: Int): Boolean = sdk >= MIN_SDK

    /** What the Camera screen should offer. */
    enum class Offer {
        /** Nothing to offer. */
        NONE,

        /** The join button. */
        BUTTON,

        /** Only a pointer to the phone's own Wi-Fi settings. */
        SETTINGS_ONLY,
    }

    /**
     * What to offer, given the app's own card state too.
     *
     * Nothing is offered while already joined or while the import
     * choice is waiting for an answer.
     */
    fun offer(
        sdk: Int,
        cardState: WifiCardCamera.State,
        joinStatus: Status = Status.IDLE,
    ): Offer {
        // Once a request is live the button keeps showing, whatever the
        // app's own card state is.
        if (supported(sdk) && busy(joinStatus)) return Offer.BUTTON
        // Reached when no request is live or the phone is below MIN_SDK. Connected and
        // AwaitingImportChoice hide everything, even the settings pointer on an old phone.
        return when (cardState) {
            // Already have a card.
            is WifiCardCamera.State.Connected -> Offer.NONE
            // The import choice is still waiting for an answer.
            is WifiCardCamera.State.AwaitingImportChoice -> Offer.NONE
            else -> if (supported(sdk)) Offer.BUTTON else Offer.SETTINGS_ONLY
        }
    }

    /**
     * Whether pressing the button must first replace the held request:
     * only when that request has no network yet.
     */
    fun shouldReplaceRequest(holdsRequest: Boolean, hasNetwork: Boolean): Boolean =
        holdsRequest && !hasNetwork

    /** Whether the button now means cancel rather than start. */
    fun busy(status: Status): Boolean = status == Status.ASKING

    /** Where a join attempt has got to. */
    enum class Status {
        /**
         * message gives null for this status and for JOINED.
         */
        IDLE,
        /**
         * The only status for which busy is true. While it holds, the button cancels and offer
         * keeps showing it.
         */
        ASKING,
        JOINED,
        /**
         * Set by classifyUnavailable when the request ended before 90% of its time limit.
         */
        DECLINED,
        /**
         * Set by classifyUnavailable at or past 90% of the limit. For a 45 000 ms limit that is 40
         * 500 ms.
         */
        NOT_FOUND,
        FAILED,
        WIFI_OFF,
    }

    /** A network to ask for. */
    sealed interface Target {
        /**
         * Chosen when the remembered name is null or fails cleanSsid.
         */
        data object AnyCard : Target
        /**
         * As built by target, the name has already passed cleanSsid, with its quotes removed.
         */
        data class Exact(val ssid: String) : Target
    }

    /**
     * Which network to ask for: the remembered one when it is a valid
     * card name, otherwise any nearby card.
     */
    fun target(rememberedSsid: String?): Target =
        cleanSsid(rememberedSsid)?.let { Target.Exact(it) } ?: Target.AnyCard

    /**
     * A network name worth joining, or null.
     *
     * Surrounding quotes are removed, and the name must be the card
     * prefix followed by at least one more character.
     */
    fun cleanSsid(raw: String?): String? {
        if (raw == null) return null
        // Trimming comes before quote removal, and quotes go only when both ends have one.
        // "\"SolteLix_A1\"" becomes SolteLix_A1, but "\" SolteLix_A1\"" keeps its inner space and
        // then fails the prefix test.
        val name = raw.trim().removeSurrounding("\"")
        // The prefix alone is refused: "SolteLix_" is 9 characters and fails the length test,
        // while "SolteLix_A" (10) passes. No upper limit is applied here; SSID_MAX is checked only
        // in parseCardSsid.
        if (name.length <= SSID_PREFIX.length || !name.startsWith(SSID_PREFIX)) return null
        return name
    }

    /**
     * A card name worth showing, or null.
     *
     * Trimmed and cut to [NAME_MAX] characters; an empty name is null.
     */
    fun cleanName(raw: String?): String? {
        if (raw == null) return null
        // The second trim removes a space left at the end by the cut. For example, 29 letters, a
        // space, then more text keep only the 29 letters.
        val name = raw.trim().take(NAME_MAX).trim()
        // A whitespace-only name becomes empty after trimming and is returned as null.
        return name.takeIf { it.isNotEmpty() }
    }

    /**
     * Parse command.cgi?op=104.
     *
     * The body is the bare SSID, so anything that is not a plain card
     * name is refused.
     */
    fun parseCardSsid(body: String?): String? {
        if (body == null) return null
        val trimmed = body.trim()
        // The 32-character limit is applied to the trimmed body before cleanSsid removes any
        // quotes. So a quoted name of 31 or 32 characters inside its quotes is refused.
        if (trimmed.isEmpty() || trimmed.length > SSID_MAX) return null
        // Control characters and angle brackets have no business in a
        // network name.
        if (trimmed.any { it.isISOControl() || it == '<' || it == '>' }) return null
        // The result also meets every cleanSsid rule: it starts with the prefix and has at least
        // one character after it.
        return cleanSsid(trimmed)
    }

    /**
     * The button's label: while asking, the card's name for a
     * remembered card or the tap instruction otherwise.
     */
    fun buttonLabel(
        status: Status,
        remembered: Boolean = false,
        friendlyName: String? = null,
    ): String = when (status) {
        Status.ASKING -> if (remembered) {
            // Every tr call passes its texts in the order English, Spanish, French, Portuguese,
            // German. A blank friendlyName falls back to DEFAULT_CHIP_NAME through chipName.
            tr("Joining ${chipName(friendlyName)}...", "Conectando con ${chipName(friendlyName)}...", "Connexion à ${chipName(friendlyName)}...", "Conectando a ${chipName(friendlyName)}...", "Verbindung mit ${chipName(friendlyName)}...")
        } else {
            // A card that is not remembered gets the tap instruction instead, since the user picks
            // it in Android's box.
            ASKING_BUTTON
        }
        else -> BUTTON
    }

    /** The label on the button before anything has started. */
    val BUTTON: String
        get() = tr("Join the card's Wi-Fi", "Conectarse al Wi-Fi de la tarjeta", "Se connecter au Wi-Fi de la carte", "Conectar ao Wi-Fi do cartão", "Mit dem WLAN der Karte verbinden")

    /** The label while Android's box is showing. */
    val ASKING_BUTTON: String
        get() = tr("Now tap the card's name in the box at the bottom of your screen", "Ahora toque el nombre de la tarjeta en el cuadro de la parte inferior de la pantalla", "Touchez maintenant le nom de la carte dans la boîte au bas de votre écran", "Agora toque no nome do cartão na caixa na parte inferior da tela", "Tippen Sie jetzt unten auf dem Bildschirm in dem Feld auf den Namen der Karte")

    /**
     * The full instruction for an ASKING request when no card is remembered. A remembered card
     * gets joiningRemembered instead.
     */
    val ASKING: String
        get() = tr("Android is asking which card to join. In the box at the bottom of the screen, tap the card's name (it starts with SolteLix). Nothing happens until you do. If the box says No devices found, wake the camera, wait a few seconds, then tap Try again.", "Android le pregunta a qué tarjeta conectarse. En el cuadro de la parte inferior de la pantalla, toque el nombre de la tarjeta (empieza con SolteLix). No pasa nada hasta que lo haga. Si el cuadro indica que no se encontraron dispositivos, active la cámara, espere unos segundos y toque el botón para reintentar.", "Android vous demande à quelle carte se connecter. Dans la boîte au bas de l’écran, touchez le nom de la carte (il commence par SolteLix). Rien ne se passe tant que vous ne le faites pas. Si la boîte indique qu’aucun appareil n’a été trouvé, réactivez l’appareil photo, attendez quelques secondes, puis touchez le bouton pour réessayer.", "O Android está perguntando a qual cartão se conectar. Na caixa na parte inferior da tela, toque no nome do cartão (ele começa com SolteLix). Nada acontece até você tocar. Se a caixa disser que nenhum dispositivo foi encontrado, ative a câmera, aguarde alguns segundos e toque no botão para tentar de novo.", "Android fragt, mit welcher Karte die Verbindung hergestellt werden soll. Tippen Sie unten auf dem Bildschirm in dem Feld auf den Namen der Karte (er beginnt mit SolteLix). Ohne Ihr Tippen passiert nichts. Wenn im Feld steht, dass keine Geräte gefunden wurden, wecken Sie die Kamera, warten Sie ein paar Sekunden und tippen Sie auf die Schaltfläche zum erneuten Versuch.")

    /** One line under the button before anything has started, naming
     * where the box will appear. */
    val HINT: String
        get() = tr("Android will then show a box at the bottom of your screen. Tap the card's name in it.", "Android mostrará entonces un cuadro en la parte inferior de la pantalla. Toque en él el nombre de la tarjeta.", "Android affichera ensuite une boîte au bas de votre écran. Touchez-y le nom de la carte.", "O Android vai mostrar então uma caixa na parte inferior da tela. Toque nela no nome do cartão.", "Android zeigt dann unten auf dem Bildschirm ein Feld an. Tippen Sie darin auf den Namen der Karte.")

    /** The line under the button, naming the card when one is
     * remembered. */
    fun idleHint(remembered: Boolean, friendlyName: String?): String = if (remembered) {
        // Shown only for a remembered card, named through chipName. Other cards get the general
        // HINT.
        tr("It joins ${chipName(friendlyName)} by itself, usually in a few seconds. If Android asks, tap the card's name.", "Se conecta a ${chipName(friendlyName)} automáticamente, normalmente en unos segundos. Si Android lo pide, toque el nombre de la tarjeta.", "La connexion à ${chipName(friendlyName)} se fait automatiquement, généralement en quelques secondes. Si Android le demande, touchez le nom de la carte.", "A conexão com ${chipName(friendlyName)} é feita automaticamente, normalmente em alguns segundos. Se o Android pedir, toque no nome do cartão.", "Die Verbindung mit ${chipName(friendlyName)} wird automatisch hergestellt, meist in wenigen Sekunden. Wenn Android danach fragt, tippen Sie auf den Namen der Karte.")
    } else {
        HINT
    }

    /** Name shown when a camera has not been given one yet. */
    val DEFAULT_CHIP_NAME: String
        get() = tr("SMP card", "Tarjeta SMP", "Carte SMP", "Cartão SMP", "SMP-Karte")

    /** Label for picking another card. */
    val USE_DIFFERENT: String
        get() = tr("Use a different card", "Usar otra tarjeta", "Utiliser une autre carte", "Usar outro cartão", "Andere Karte verwenden")

    val RENAME: String
        get() = tr("Rename", "Cambiar nombre", "Renommer", "Renomear", "Umbenennen")

    /**
     * nameButtonLabel uses this text for the button, so the button and the dialog title always
     * match.
     */
    val NAME_TITLE: String
        get() = tr("Name this card", "Asigne un nombre a esta tarjeta", "Donnez un nom à cette carte", "Dê um nome a este cartão", "Dieser Karte einen Namen geben")

    val NAME_HELP: String
        get() = tr("A short name so you can tell your cards apart. You can change it later.", "Un nombre corto para distinguir sus tarjetas. Puede cambiarlo después.", "Un nom court pour distinguer vos cartes. Vous pourrez le changer plus tard.", "Um nome curto para distinguir seus cartões. Você pode mudá-lo depois.", "Ein kurzer Name, um Ihre Karten zu unterscheiden. Sie können ihn später ändern.")

    /**
     * Returned by nameProblem when another card's cleaned name matches, ignoring case.
     */
    val NAME_TAKEN: String
        get() = tr("Another card already has that name. Pick a different name.", "Otra tarjeta ya tiene ese nombre. Elija un nombre diferente.", "Une autre carte porte déjà ce nom. Choisissez un nom différent.", "Outro cartão já tem esse nome. Escolha um nome diferente.", "Eine andere Karte hat diesen Namen schon. Wählen Sie einen anderen.")

    val FORGET: String
        get() = tr("Forget this card", "Olvidar esta tarjeta", "Oublier cette carte", "Esquecer este cartão", "Diese Karte vergessen")

    /**
     * The first "Camera N" name not yet in use, ignoring case. Names
     * that read otherwise do not shift the count.
     */
    fun nextFreeName(usedNames: List<String>): String {
        // Cleaning before lowercasing makes " CAMERA 2 " count as "camera 2". Blank labels drop
        // out.
        val taken = usedNames
            .mapNotNull { label ->
                cleanName(label)?.lowercase()
            }.toSet()
        var n = 1
        // Counting stops at the first gap, so ["Camera 1", "camera 3", " Kitchen "] gives "Camera
        // 2". The set is finite, so the loop always ends. An empty list gives "Camera 1", the same
        // as SUGGESTED_NAME. MAX_CARDS is not consulted here.
        while ("camera $n" in taken) n++
        return "Camera $n"
    }

    /**
     * Why a typed name cannot be kept, or null.
     *
     * Names differing only in case or surrounding spaces count as the
     * same name.
     */
    fun nameProblem(raw: String?, otherNames: List<String?>): String? {
        // A null or blank name reports no problem here. Refusing an empty name is left to the
        // caller.
        val name = cleanName(raw) ?: return null
        // otherNames must leave out the card being named. Otherwise keeping its current name, or
        // changing only its case, reports NAME_TAKEN. Null and blank entries are skipped. Both
        // sides are cut to NAME_MAX before comparing, so two names that share their first 30
        // characters clash.
        val taken = otherNames.any { cleanName(it)?.equals(name, ignoreCase = true) == true }
        return if (taken) NAME_TAKEN else null
    }

    /** The saved name, or the default one. */
    fun chipName(savedName: String?): String = cleanName(savedName) ?: DEFAULT_CHIP_NAME

    /**
     * The name shown for a card: its saved name, or "Card" followed by
     * the part of its network name after the prefix.
     */
    fun cardLabel(savedName: String?, ssid: String): String =
        cleanName(savedName)
            ?: (tr("Card ", "Tarjeta ", "Carte ", "Cartão ", "Karte ") + ssid.removePrefix(SSID_PREFIX))

    /** Shown when a remembered card was not found nearby. */
    fun notFoundRemembered(friendlyName: String?): String {
        val name = chipName(friendlyName)
        // USE_DIFFERENT is read in the same language as the message, so the text names the button
        // as it is labelled.
        return tr("$name was not found nearby. Check the camera is awake and the card is close, or tap $USE_DIFFERENT to pick another card.", "No se encontró $name cerca. Revise que la cámara esté activa y la tarjeta esté cerca, o toque $USE_DIFFERENT para elegir otra tarjeta.", "$name est introuvable à proximité. Vérifiez que l’appareil photo est actif et que la carte est proche, ou touchez $USE_DIFFERENT pour choisir une autre carte.", "$name não foi encontrado por perto. Verifique se a câmera está ativa e o cartão está perto, ou toque em $USE_DIFFERENT para escolher outro cartão.", "$name wurde in der Nähe nicht gefunden. Prüfen Sie, ob die Kamera aktiv und die Karte nah ist, oder tippen Sie auf $USE_DIFFERENT, um eine andere Karte zu wählen.")
    }

    /**
     * Why a request became unavailable: ending before 90% of its time
     * limit counts as declined, later as not found.
     */
    fun classifyUnavailable(elapsedMs: Long, timeoutMs: Long = TIMEOUT_MS): Status =
        if (elapsedMs < 9 * timeoutMs / 10) Status.DECLINED else Status.NOT_FOUND

    fun joiningRemembered(friendlyName: String?): String {
        val name = chipName(friendlyName)
        return tr("$name is joining. This can take up to 30 seconds and needs no tap. If Android asks, tap the card's name.", "$name se está conectando. Puede tardar hasta 30 segundos y no hace falta tocar nada. Si Android lo pide, toque el nombre de la tarjeta.", "$name se connecte. Cela peut prendre jusqu’à 30 secondes et ne demande aucun toucher. Si Android le demande, touchez le nom de la carte.", "$name está se conectando. Pode levar até 30 segundos e não exige nenhum toque. Se o Android pedir, toque no nome do cartão.", "$name wird verbunden. Das kann bis zu 30 Sekunden dauern und erfordert kein Tippen. Wenn Android danach fragt, tippen Sie auf den Namen der Karte.")
    }

    fun message(
        status: Status,
        remembered: Boolean = false,
        friendlyName: String? = null,
    ): String? = when (status) {
        // A remembered card is joined without a tap, so it gets the shorter joining text rather
        // than the tap instruction.
        Status.ASKING -> if (remembered) joiningRemembered(friendlyName) else ASKING
        Status.DECLINED -> DECLINED
        // remembered changes only the ASKING and NOT_FOUND texts. The other statuses read the same
        // for any card.
        Status.NOT_FOUND -> if (remembered) notFoundRemembered(friendlyName) else NOT_FOUND
        Status.FAILED -> FAILED
        Status.WIFI_OFF -> WIFI_OFF
        // Nothing to show while idle or once joined.
        Status.IDLE, Status.JOINED -> null
    }

    /** The user dismissed the system dialog. Not an error. */
    val DECLINED: String
        get() = tr("The join was cancelled. Tap Join the card's Wi-Fi to try again.", "Se canceló la conexión. Toque Conectarse al Wi-Fi de la tarjeta para intentarlo de nuevo.", "La connexion a été annulée. Touchez Se connecter au Wi-Fi de la carte pour réessayer.", "A conexão foi cancelada. Toque em Conectar ao Wi-Fi do cartão para tentar de novo.", "Die Verbindung wurde abgebrochen. Tippen Sie auf Mit dem WLAN der Karte verbinden, um es erneut zu versuchen.")

    /** Nothing answered within the time limit. */
    val NOT_FOUND: String
        get() = tr("No card was found nearby. If Android's box is still open, tap Cancel on it, then tap Join the card's Wi-Fi again.", "No se encontró ninguna tarjeta cerca. Si el cuadro de Android sigue abierto, toque Cancelar en él y luego toque Conectarse al Wi-Fi de la tarjeta otra vez.", "Aucune carte n’a été trouvée à proximité. Si la boîte d’Android est encore ouverte, touchez Annuler, puis touchez de nouveau Se connecter au Wi-Fi de la carte.", "Nenhum cartão foi encontrado por perto. Se a caixa do Android ainda estiver aberta, toque em Cancelar nela e depois toque em Conectar ao Wi-Fi do cartão de novo.", "In der Nähe wurde keine Karte gefunden. Wenn das Feld von Android noch offen ist, tippen Sie darin auf Abbrechen und dann erneut auf Mit dem WLAN der Karte verbinden.")

    /** The phone's own Wi-Fi is off. */
    val WIFI_OFF: String
        get() = tr("Wi-Fi is off on this phone. Turn on Wi-Fi, then tap Join the card's Wi-Fi.", "El Wi-Fi está desactivado en este teléfono. Active el Wi-Fi y luego toque Conectarse al Wi-Fi de la tarjeta.", "Le Wi-Fi est désactivé sur ce téléphone. Activez le Wi-Fi, puis touchez Se connecter au Wi-Fi de la carte.", "O Wi-Fi está desativado neste celular. Ative o Wi-Fi e depois toque em Conectar ao Wi-Fi do cartão.", "Das WLAN ist auf diesem Handy ausgeschaltet. Schalten Sie das WLAN ein und tippen Sie dann auf Mit dem WLAN der Karte verbinden.")

    /** What happens to photos while the phone is locked. */
    val LOCKED_NOTE: String
        get() = tr("While your phone is locked, photos wait on the card and arrive when you unlock it. Keep the screen on while you shoot.", "Mientras el teléfono está bloqueado, las fotos esperan en la tarjeta y llegan cuando lo desbloquea. Mantenga la pantalla encendida mientras fotografía.", "Pendant que votre téléphone est verrouillé, les photos attendent sur la carte et arrivent quand vous le déverrouillez. Gardez l’écran allumé pendant que vous photographiez.", "Enquanto seu celular está bloqueado, as fotos esperam no cartão e chegam quando você o desbloqueia. Mantenha a tela ligada enquanto fotografa.", "Solange Ihr Handy gesperrt ist, warten die Fotos auf der Karte und kommen an, sobald Sie es entsperren. Lassen Sie den Bildschirm beim Fotografieren eingeschaltet.")

    val FAILED: String
        get() = tr("Android could not start the join. Join the card's Wi-Fi in your phone's Wi-Fi settings.", "Android no pudo iniciar la conexión. Conéctese al Wi-Fi de la tarjeta en la configuración de Wi-Fi del teléfono.", "Android n’a pas pu lancer la connexion. Connectez-vous au Wi-Fi de la carte dans les paramètres Wi-Fi du téléphone.", "O Android não conseguiu iniciar a conexão. Conecte-se ao Wi-Fi do cartão nas configurações de Wi-Fi do celular.", "Android konnte die Verbindung nicht starten. Verbinden Sie sich in den WLAN-Einstellungen des Handys mit dem WLAN der Karte.")

    /** The card's network was lost after joining. */
    val LOST: String
        get() = tr("The card's Wi-Fi dropped. It will reconnect on its own when the card is back in range.", "Se perdió el Wi-Fi de la tarjeta. Se reconectará solo cuando la tarjeta vuelva a estar al alcance.", "La connexion au Wi-Fi de la carte a été perdue. Elle se rétablira toute seule quand la carte sera de nouveau à portée.", "A conexão com o Wi-Fi do cartão foi perdida. Ela se reconecta sozinha quando o cartão voltar ao alcance.", "Die Verbindung zum WLAN der Karte ist abgebrochen. Sie wird von selbst wiederhergestellt, sobald die Karte wieder in Reichweite ist.")

    /** Shown where the phone is too old to join for the user. */
    val OLD_PHONE: String
        get() = tr("This phone's Android is too old to join for you, so join the card's Wi-Fi in your phone's Wi-Fi settings.", "El Android de este teléfono es demasiado antiguo para conectarse por usted. Conéctese al Wi-Fi de la tarjeta en la configuración de Wi-Fi del teléfono.", "Le système Android de ce téléphone est trop ancien pour se connecter à votre place. Connectez-vous au Wi-Fi de la carte dans les paramètres Wi-Fi du téléphone.", "O Android deste celular é antigo demais para se conectar por você. Conecte-se ao Wi-Fi do cartão nas configurações de Wi-Fi do celular.", "Das Android dieses Handys ist zu alt, um die Verbindung für Sie herzustellen. Verbinden Sie sich in den WLAN-Einstellungen des Handys mit dem WLAN der Karte.")

    /** Map the request's own reason strings onto plain messages. */
    fun plainReason(raw: String): String = when {
        // The checks run in this order, so a reason containing both "bind" and "did not answer"
        // maps to NOT_ON_CARD. Matching is by substring, ignoring case. Any other reason is
        // returned as given, untranslated.
        raw.contains("bind", ignoreCase = true) -> NOT_ON_CARD
        raw.contains("did not answer", ignoreCase = true) -> NO_ANSWER
        else -> raw
    }

    val NOT_ON_CARD: String
        get() = tr("Not on the card's Wi-Fi yet. Wake the camera, then tap Join the card's Wi-Fi.", "Aún no está en el Wi-Fi de la tarjeta. Active la cámara y luego toque Conectarse al Wi-Fi de la tarjeta.", "Vous n’êtes pas encore sur le Wi-Fi de la carte. Réactivez l’appareil photo, puis touchez Se connecter au Wi-Fi de la carte.", "Ainda não está no Wi-Fi do cartão. Ative a câmera e depois toque em Conectar ao Wi-Fi do cartão.", "Noch nicht im WLAN der Karte. Wecken Sie die Kamera und tippen Sie dann auf Mit dem WLAN der Karte verbinden.")

    /** The card did not answer - distinct from never getting onto its
     * network, which is [NOT_ON_CARD]. */
    val NO_ANSWER: String
        get() = tr("The card did not answer. Wake the camera and try again.", "La tarjeta no respondió. Active la cámara y vuelva a intentarlo.", "La carte n’a pas répondu. Réactivez l’appareil photo et réessayez.", "O cartão não respondeu. Ative a câmera e tente de novo.", "Die Karte hat nicht geantwortet. Wecken Sie die Kamera und versuchen Sie es erneut.")

    /**
     * Whether the name dialog can be shown: not while the import choice
     * is waiting for an answer.
     */
    fun nameDialogReady(
        askForName: Boolean,
        cardState: WifiCardCamera.State,
    ): Boolean =
        askForName && cardState !is WifiCardCamera.State.AwaitingImportChoice

    /**
     * Whether to ask about importing the photos already on the card:
     * only if never answered, nothing handled yet and the card has
     * photos.
     */
    fun shouldAskImport(
        answeredBefore: Boolean,
        handledCount: Int,
        onCardCount: Int,
    ): Boolean = !answeredBefore && handledCount == 0 && onCardCount > 0

    /**
     * Whether a freshly connected card needs naming: a valid card
     * network with no saved name, unless naming was skipped.
     */
    fun shouldAskForName(
        ssid: String?,
        savedName: String?,
        skipped: Boolean = false,
    ): Boolean = cleanSsid(ssid) != null && cleanName(savedName) == null && !skipped

    /** The button reads exactly as the dialog it opens is titled. */
    fun nameButtonLabel(savedName: String?, skipped: Boolean): String =
        if (cleanName(savedName) == null && !skipped) NAME_TITLE else RENAME
}
