/*
 * Turns the local record of a manual photo share into the words a person reads, and stores that
 * record as JSON. line() checks a record from the most decisive fact to the least: a refusal, then
 * whether the server has given it a share id, then the server's status state. Each check ends in a
 * Line that pairs text with a Tone. Every text is passed to tr as five wordings in a fixed order:
 * English, Spanish, French, Portuguese, German. ManualShareRecord and ManualShareStatus write
 * themselves with toJson, and fromJson reads that JSON back, so a record's status line survives
 * being saved and loaded.
 */
package com.soltelix.labscapture

import org.json.JSONObject

// What a person reads about a manual share, written out in five languages.
object ManualShareWords {

    // How a status line is meant to be read.
    enum class Tone { WAITING, SENT, DELIVERED, PROBLEM }

    /**
     * Every path through line() returns one of these, so a caller always has text plus a Tone to
     * style it by, even when the server's state is a string this code does not know.
     */
    data class Line(val text: String, val tone: Tone)

    /**
     * Only a count of exactly 1 gets the singular wording. Any other value, including 0 or a
     * negative one, takes the plural branch, so 3 reads "Share 3 photos" and 0 reads "Share 0
     * photos".
     */
    fun title(photoCount: Int): String =
        if (photoCount == 1) {
            tr("Share this photo", "Compartir esta foto", "Partager cette photo",
                "Compartilhar esta foto", "Dieses Foto teilen")
        } else {
            // The count is spliced into each of the five wordings. The German one puts the number
            // first, so the five strings cannot share one template.
            tr("Share $photoCount photos", "Compartir $photoCount fotos",
                "Partager $photoCount photos", "Compartilhar $photoCount fotos",
                "$photoCount Fotos teilen")
        }

    /**
     * The caller picks the wording through the flag. Nothing here looks at a destination, unlike
     * line(), which decides email by looking for "@".
     */
    fun copy(email: Boolean): String = if (email) SHEET_COPY_EMAIL else SHEET_COPY

    /**
     * The checks run in a fixed order, and the first match returns. The default Waiting(0, 0) lets
     * callers with no queue information still get a line: it reaches waitingWords, and if that
     * returns null the plain queued line is shown.
     */
    fun line(
        r: ManualShareRecord,
        waiting: ManualShareQueueRules.Waiting = ManualShareQueueRules.Waiting(0, 0),
    ): Line {
        // A refusal outranks everything else. A record with both a refusal and a server status
        // shows the refusal, with PROBLEM tone.
        r.refusal?.let { return Line(it, Tone.PROBLEM) }

        if (r.shareId == null) {
            // Not on the server yet: the queue says where it stands, and
            // without a position the plain queued line is shown.
            ManualShareQueueRules.waitingWords(waiting, email = r.destination.contains("@"))
                ?.let { return Line(it, Tone.WAITING) }
            // Reached only when waitingWords gives back null for this queue position.
            return Line(QUEUED_LINE, Tone.WAITING)
        }

        // A share id with no status means the server accepted the share but no status has been
        // stored yet. The text and WAITING tone are the same as the fallback at the end of line().
        val status = r.status ?: return Line(
            tr(
                "The server has it. Checking on it.",
                "El servidor la tiene. Verificando.",
                "Le serveur l\u2019a re\u00e7ue. V\u00e9rification en cours.",
                "O servidor a recebeu. Verificando.",
                "Der Server hat sie. Wird gepr\u00fcft.",
            ),
            Tone.WAITING,
        )

        // "waiting", "failed" and "not_sent" show the server's label exactly as sent, and that
        // label can be empty because ManualShareStatus.fromJson turns a missing label into "". For
        // "sent", only simulated == true gives the PROBLEM line; false and null both give SENT. A
        // state not named here falls through to the line after the when.
        when (status.state) {
            "waiting" ->
                return Line(status.label, Tone.WAITING)
            "sending" -> return Line(
                tr("Sending now.", "Enviando ahora.", "Envoi en cours.",
                    "Enviando agora.", "Wird jetzt gesendet."),
                Tone.WAITING,
            )
            "sent" -> if (status.simulated == true) return Line(
                tr(
                    "Not really sent: messages are turned off on this server.",
                    "No se envi\u00f3 de verdad: los mensajes est\u00e1n desactivados en este servidor.",
                    "Pas vraiment envoy\u00e9 : les messages sont d\u00e9sactiv\u00e9s sur ce serveur.",
                    "N\u00e3o foi enviado de verdade: as mensagens est\u00e3o desativadas neste servidor.",
                    "Nicht wirklich gesendet: Nachrichten sind auf diesem Server ausgeschaltet.",
                ),
                Tone.PROBLEM,
            ) else return Line(
                tr(
                    "Sent, waiting for the carrier.",
                    "Enviado, esperando al operador.",
                    "Envoy\u00e9, en attente de l\u2019op\u00e9rateur.",
                    "Enviado, aguardando o operador.",
                    "Gesendet, wartet auf den Betreiber.",
                ),
                Tone.SENT,
            )
            "delivered" -> return Line(
                tr("Delivered.", "Entregado.", "Remis.", "Entregue.", "Zugestellt."),
                Tone.DELIVERED,
            )
            // Delivery could not be confirmed, so it will not be sent again.
            "unknown" -> return Line(
                tr(
                    "May have been sent. We could not confirm it, so it will not be sent again.",
                    "Puede que se haya enviado. No pudimos confirmarlo, as\u00ed que no se enviar\u00e1 de nuevo.",
                    "Il a peut-\u00eatre \u00e9t\u00e9 envoy\u00e9. Nous n\u2019avons pas pu le confirmer, donc il ne sera pas renvoy\u00e9.",
                    "Pode ter sido enviado. N\u00e3o conseguimos confirmar, ent\u00e3o n\u00e3o ser\u00e1 enviado de novo.",
                    "Es wurde m\u00f6glicherweise gesendet. Wir konnten es nicht best\u00e4tigen, deshalb wird es nicht erneut gesendet.",
                ),
                Tone.PROBLEM,
            )
            "opted_out" -> return Line(
                tr(
                    "This number has opted out of texts.",
                    "Este n\u00famero se dio de baja de los mensajes de texto.",
                    "Ce num\u00e9ro s\u2019est d\u00e9sabonn\u00e9 des textos.",
                    "Este n\u00famero cancelou o recebimento de mensagens de texto.",
                    "Diese Nummer hat sich von SMS abgemeldet.",
                ),
                Tone.PROBLEM,
            )
            "revoked" -> return Line(
                tr(
                    "This share was turned off.",
                    "Este env\u00edo se desactiv\u00f3.",
                    "Cet envoi a \u00e9t\u00e9 d\u00e9sactiv\u00e9.",
                    "Este envio foi desativado.",
                    "Dieser Versand wurde deaktiviert.",
                ),
                Tone.PROBLEM,
            )
            "failed", "not_sent" ->
                return Line(status.label, Tone.PROBLEM)
        }
        // Any state not matched above, such as a misspelled or newly added one, gets the same
        // WAITING text as a record whose status is still missing. A status stored without a state
        // does not arrive here: fromJson reads it as "unknown", which shows the "may have been
        // sent" PROBLEM line.
        return Line(
            tr(
                "The server has it. Checking on it.",
                "El servidor la tiene. Verificando.",
                "Le serveur l\u2019a re\u00e7ue. V\u00e9rification en cours.",
                "O servidor a recebeu. Verificando.",
                "Der Server hat sie. Wird gepr\u00fcft.",
            ),
            Tone.WAITING,
        )
    }

    // A share is done when it was refused, the server marks its status
    // final, or its state is one that will not change any more.
    fun isFinal(r: ManualShareRecord): Boolean =
        r.refusal != null || r.status?.final == true ||
            r.status?.state in setOf("delivered", "failed", "unknown")

    // The server's own message wins when it sent one; otherwise each
    // reason gets a sentence written here.
    fun refusalText(reason: String, message: String?): String =
        message?.trim()?.takeIf { it.isNotEmpty() } ?: when (reason) {
            "bad_destination" -> tr(
                "That does not look like a phone number or an email address.",
                "Eso no parece un n\u00famero de tel\u00e9fono ni un correo electr\u00f3nico.",
                "Cela ne ressemble ni \u00e0 un num\u00e9ro de t\u00e9l\u00e9phone ni \u00e0 un courriel.",
                "Isso n\u00e3o parece um n\u00famero de celular nem um e-mail.",
                "Das sieht weder nach einer Telefonnummer noch nach einer E-Mail-Adresse aus.",
            )
            "held" -> tr(
                "Some of these photos are held. Show them first to send them.",
                "Algunas de estas fotos est\u00e1n retenidas. Publ\u00edquelas primero para enviarlas.",
                "Certaines de ces photos sont retenues. Publiez-les d\u2019abord pour les envoyer.",
                "Algumas destas fotos est\u00e3o retidas. Libere-as primeiro para envi\u00e1-las.",
                "Einige dieser Fotos sind zur\u00fcckgehalten. Geben Sie sie zuerst frei, um sie zu senden.",
            )
            "photo_unavailable" -> tr(
                "One of these photos is not available to share.",
                "Una de estas fotos no est\u00e1 disponible para compartir.",
                "L\u2019une de ces photos n\u2019est pas disponible pour le partage.",
                "Uma destas fotos n\u00e3o est\u00e1 dispon\u00edvel para compartilhar.",
                "Eines dieser Fotos steht nicht zum Teilen zur Verf\u00fcgung.",
            )
            "opted_out" -> tr(
                "This number has opted out of texts.",
                "Este n\u00famero se dio de baja de los mensajes de texto.",
                "Ce num\u00e9ro s\u2019est d\u00e9sabonn\u00e9 des textos.",
                "Este n\u00famero cancelou o recebimento de mensagens de texto.",
                "Diese Nummer hat sich von SMS abgemeldet.",
            )
            "limit" -> tr(
                "Too many shares for now. Try again later.",
                "Demasiados env\u00edos por ahora. Intente de nuevo m\u00e1s tarde.",
                "Trop d\u2019envois pour le moment. R\u00e9essayez plus tard.",
                "Envios demais por enquanto. Tente de novo mais tarde.",
                "Gerade zu viele Sendungen. Versuchen Sie es sp\u00e4ter erneut.",
            )
            "not_allowed" -> tr(
                "You can only share photos from events you are on.",
                "Solo puede compartir fotos de los eventos en los que participa.",
                "Vous ne pouvez partager que les photos des \u00e9v\u00e9nements auxquels vous participez.",
                "Voc\u00ea s\u00f3 pode compartilhar fotos dos eventos de que participa.",
                "Sie k\u00f6nnen nur Fotos von Events teilen, an denen Sie beteiligt sind.",
            )
            "too_many_photos" -> tr(
                "Pick between 1 and 50 photos.",
                "Elija entre 1 y 50 fotos.",
                "Choisissez entre 1 et 50 photos.",
                "Escolha de 1 a 50 fotos.",
                "W\u00e4hlen Sie zwischen 1 und 50 Fotos.",
            )
            else -> tr(
                "The share could not be sent.",
                "No se pudo enviar.",
                "Impossible de l\u2019envoyer.",
                "N\u00e3o foi poss\u00edvel enviar.",
                "Das konnte nicht gesendet werden.",
            )
        }

    /** What the sheet says when a share was not queued: the refusal's own words, else the general one. */
    fun failureNotice(result: ManualShareOutcome): String =
        (result as? ManualShareOutcome.Refused)?.text ?: refusalText("", null)

    // The confirmation the person is asked before sending.
    val ASKED_LINE: String
        get() = tr(
            "This person asked me to send them these photos.",
            "Esta persona me pidi\u00f3 que le env\u00ede estas fotos.",
            "Cette personne m\u2019a demand\u00e9 de lui envoyer ces photos.",
            "Esta pessoa me pediu que eu enviasse estas fotos.",
            "Diese Person hat mich gebeten, ihr diese Fotos zu senden.",
        )

    // Sheet copy for a phone number and for an email address.
    val SHEET_COPY: String
        get() = tr(
            "Sends only these photos to this number. Nobody is spotted, and face matching is not used.",
            "Env\u00eda solo estas fotos a este n\u00famero. No se identifica a nadie y no se usa reconocimiento facial.",
            "Envoie seulement ces photos \u00e0 ce num\u00e9ro. Personne n\u2019est identifi\u00e9 et la reconnaissance faciale n\u2019est pas utilis\u00e9e.",
            "Envia somente estas fotos a este n\u00famero. Ningu\u00e9m \u00e9 identificado e o reconhecimento facial n\u00e3o \u00e9 usado.",
            "Sendet nur diese Fotos an diese Nummer. Niemand wird zugeordnet und die Gesichtserkennung wird nicht verwendet.",
        )
    /**
     * Like the other texts in this object, this is a getter with no stored value, so tr is called
     * again on every read rather than once when the object is created.
     */
    val SHEET_COPY_EMAIL: String
        get() = tr(
            "Sends only these photos to this address. Nobody is spotted, and face matching is not used.",
            "Env\u00eda solo estas fotos a esta direcci\u00f3n. No se identifica a nadie y no se usa reconocimiento facial.",
            "Envoie seulement ces photos \u00e0 cette adresse. Personne n\u2019est identifi\u00e9 et la reconnaissance faciale n\u2019est pas utilis\u00e9e.",
            "Envia somente estas fotos a este endere\u00e7o. Ningu\u00e9m \u00e9 identificado e o reconhecimento facial n\u00e3o \u00e9 usado.",
            "Sendet nur diese Fotos an diese Adresse. Niemand wird zugeordnet und die Gesichtserkennung wird nicht verwendet.",
        )

    /**
     * Tells the person nothing went out because one photo never reached the server. Like the
     * others, it is recomputed on each read.
     */
    val PHOTO_NEVER_UPLOADED: String
        get() = tr(
            "One of these photos never reached the server, so nothing was sent.",
            "Una de estas fotos nunca lleg\u00f3 al servidor, as\u00ed que no se envi\u00f3 nada.",
            "L\u2019une de ces photos n\u2019est jamais arriv\u00e9e sur le serveur, donc rien n\u2019a \u00e9t\u00e9 envoy\u00e9.",
            "Uma destas fotos nunca chegou ao servidor, ent\u00e3o nada foi enviado.",
            "Eines dieser Fotos ist nie auf dem Server angekommen, deshalb wurde nichts gesendet.",
        )

    // The line a queued record shows before the server has answered.
    val QUEUED_LINE: String
        get() = tr(
            "Waiting to send. The server says when it goes out.",
            "En espera de env\u00edo. El servidor decide cu\u00e1ndo sale.",
            "En attente d\u2019envoi. Le serveur indique quand il part.",
            "Aguardando envio. O servidor informa quando sai.",
            "Wartet aufs Senden. Der Server meldet, wann es rausgeht.",
        )

    // Shown when the share is no longer visible to the current login.
    val GONE_LINE: String
        get() = tr(
            "This share is no longer visible on this login.",
            "Este env\u00edo ya no es visible con este acceso.",
            "Cet envoi n\u2019est plus visible avec cet acc\u00e8s.",
            "Este envio n\u00e3o est\u00e1 mais vis\u00edvel com este acesso.",
            "Dieser Versand ist mit diesem Zugang nicht mehr sichtbar.",
        )

    /**
     * Says the share could not be queued because no one is signed in, and asks the person to sign
     * in and retry.
     */
    val NOBODY_SIGNED_IN: String
        get() = tr(
            "Nobody is signed in on this phone, so this could not be queued. Sign in, then try again.",
            "No hay sesi\u00f3n iniciada en este tel\u00e9fono, as\u00ed que no se pudo poner en cola. Inicie sesi\u00f3n e intente de nuevo.",
            "Personne n\u2019est connect\u00e9 sur ce t\u00e9l\u00e9phone, donc cela n\u2019a pas pu \u00eatre mis en file. Connectez-vous et r\u00e9essayez.",
            "Ningu\u00e9m est\u00e1 conectado neste celular, ent\u00e3o n\u00e3o foi poss\u00edvel colocar na fila. Entre e tente de novo.",
            "Auf diesem Handy ist niemand angemeldet, deshalb konnte nichts eingereiht werden. Melden Sie sich an und versuchen Sie es erneut.",
        )
}

/**
 * A key that is missing, or present as JSON null, gives null. Any other value goes through
 * getString, so an empty string stays "" instead of becoming null.
 */
private fun JSONObject.optStr(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

/** One attempted manual share as the ledger keeps it; [refusal] is set once it will not go out. */
data class ManualShareRecord(
    val id: String,
    val eventId: String,
    val destination: String,
    val account: String?,
    val workspaceId: String?,
    val createdAtMillis: Long,
    val photoCount: Int,
    val shareId: String? = null,
    val status: ManualShareStatus? = null,
    val refusal: String? = null,
    val aliases: List<String> = emptyList(),
    val dismissed: Boolean = false,
) {
    /**
     * In org.json, put with a null value removes the key, so a null account, workspaceId, shareId,
     * status or refusal is simply left out. fromJson reads those absent keys back as null through
     * optStr and optJSONObject. Aliases are written as a JSON array of strings.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("eventId", eventId).put("destination", destination)
        .put("account", account).put("workspaceId", workspaceId).put("createdAtMillis", createdAtMillis)
        .put("photoCount", photoCount).put("shareId", shareId).put("status", status?.toJson())
        .put("refusal", refusal).put("aliases", org.json.JSONArray(aliases)).put("dismissed", dismissed)

    companion object {
        // id, eventId, destination and createdAtMillis are read with getString and getLong, which
        // throw JSONException when the key is missing. The other fields fall back to defaults:
        // photoCount to 0, dismissed to false, and aliases to an empty list. status is parsed only
        // when the key holds a JSON object.
        fun fromJson(o: JSONObject) = ManualShareRecord(
            o.getString("id"), o.getString("eventId"), o.getString("destination"), o.optStr("account"),
            o.optStr("workspaceId"), o.getLong("createdAtMillis"), o.optInt("photoCount"), o.optStr("shareId"),
            o.optJSONObject("status")?.let(ManualShareStatus::fromJson), o.optStr("refusal"),
            o.optJSONArray("aliases")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty(),
            o.optBoolean("dismissed"),
        )
    }
}

/** A share's progress as the server words it: [state] (waiting, sending, sent, delivered...) and [label]. */
data class ManualShareStatus(val state: String, val label: String, val simulated: Boolean?, val final: Boolean?) {
    /**
     * As with the record, a null simulated or final removes that key from the object, and fromJson
     * reads the missing key back as null.
     */
    fun toJson(): JSONObject =
        JSONObject().put("state", state).put("label", label).put("simulated", simulated).put("final", final)

    companion object {
        // org.json's isNull is true both for a missing key and for an explicit null, so either one
        // gives a null simulated or final. A missing state becomes "unknown", which line() shows
        // as a PROBLEM that will not be sent again. A missing label becomes an empty string.
        fun fromJson(o: JSONObject) = ManualShareStatus(
            o.optStr("state") ?: "unknown", o.optStr("label").orEmpty(),
            if (o.isNull("simulated")) null else o.getBoolean("simulated"),
            if (o.isNull("final")) null else o.getBoolean("final"),
        )
    }
}
