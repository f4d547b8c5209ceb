/*
 * Supplies the sentences shown when a group change is refused or only partly done, each written in
 * English, Spanish, French, Portuguese and German and passed in that order to tr every time it is
 * read. refusal turns a server status, error code and optional message into one sentence, and
 * falls back to a wording picked by GroupAction when no status rule matches. The count-based
 * builders hand a one-photo and a many-photo form to plural. isPermanentOpenRefusal and
 * isNeverUploaded recognise finished sentences by their text, so they hold copies or fragments of
 * the wordings here and must be edited together with them. Nothing is stored between calls.
 */
package com.soltelix.labscapture

/**
 * Words spoken when a group change cannot do what was asked, in the
 * phone's own language.
 */
object GroupWords {

    /**
     * Like every property here, this is a custom getter, so each read calls tr again rather than
     * keeping the first result. refusal returns it for a 403 with error not_allowed. All five
     * wordings are repeated character for character in isPermanentOpenRefusal, which compares with
     * ==, so any edit here, even to spacing or the French apostrophe, must be copied there or that
     * check stops matching.
     */
    val NOT_ALLOWED: String
        get() = tr("You can only change groups on events you are on.",
            "Solo puede cambiar grupos en los eventos en los que participa.",
            "Vous ne pouvez modifier les groupes que sur les événements auxquels vous participez.",
            "Você só pode alterar grupos nos eventos de que participa.",
            "Sie können Gruppen nur bei Events ändern, an denen Sie beteiligt sind.")

    /**
     * This sentence also says a group did not reach the server, but isNeverUploaded does not match
     * it. Its Spanish "aún no llegó al servidor" lacks the longer "foto no llegó al servidor, así
     * que no se" fragment, and its other wordings say "not reached", "pas encore", "ainda não" and
     * "noch nicht", not the "never" forms the matcher looks for.
     */
    val GROUP_NOT_ON_SERVER: String
        get() = tr("That group has not reached the server yet, so this was not sent. " +
                "Its photos are safe.",
            "Ese grupo aún no llegó al servidor, así que esto no se envió. " +
                "Sus fotos están a salvo.",
            "Ce groupe n’a pas encore atteint le serveur, alors rien n’a été envoyé. " +
                "Ses photos sont en sécurité.",
            "Esse grupo ainda não chegou ao servidor, então nada foi enviado. " +
                "As fotos dele estão seguras.",
            "Diese Gruppe hat den Server noch nicht erreicht, deshalb wurde " +
                "nichts gesendet. Ihre Fotos sind sicher.")

    /**
     * Speaks of a move the server refused as a whole, so it names no count. The partial outcomes,
     * where only some photos stayed behind, are worded by photosNeverUploaded, skippedNotYours and
     * splitMoveRefused.
     */
    val MOVE_NOT_ALLOWED: String
        get() = tr("The server would not move those photos. One of them may belong to a different event.",
            "El servidor no quiso mover esas fotos. Puede que una pertenezca a otro evento.",
            "Le serveur a refusé de déplacer ces photos. L’une d’elles appartient " +
                "peut-être à un autre événement.",
            "O servidor não quis mover essas fotos. Uma delas pode pertencer a outro evento.",
            "Der Server wollte diese Fotos nicht verschieben. Eines davon gehört " +
                "möglicherweise zu einem anderen Event.")

    /**
     * refusal returns this only for status 429 with error limit when the server's message contains
     * "group". Without that word the same status and error give the per-person daily-limit
     * sentence instead.
     */
    val GROUP_FULL: String
        get() = tr("This group is full, so the number was not added. " +
                "Start another group for the rest.",
            "Este grupo está lleno, así que no se agregó el número. " +
                "Inicie otro grupo para el resto.",
            "Ce groupe est plein, alors le numéro n’a pas été ajouté. " +
                "Démarrez un autre groupe pour les autres.",
            "Este grupo está cheio, então o número não foi adicionado. " +
                "Inicie outro grupo para os demais.",
            "Diese Gruppe ist voll, deshalb wurde die Nummer nicht hinzugefügt. " +
                "Starten Sie eine weitere Gruppe für die übrigen.")

    /**
     * refusal returns this for every 404, whatever the error code, and that rule comes right after
     * the 403 rule.
     */
    val SERVER_HAS_NO_GROUPS: String
        get() = tr("This server does not have groups yet, so the group change was not sent. " +
                "Nothing else is affected.",
            "Este servidor aún no tiene grupos, así que el cambio de grupo no se envió. " +
                "Nada más se ve afectado.",
            "Ce serveur n’a pas encore les groupes, alors le changement de groupe " +
                "n’a pas été envoyé. Rien d’autre n’est touché.",
            "Este servidor ainda não tem grupos, então a alteração de grupo não foi enviada. " +
                "Nada mais é afetado.",
            "Dieser Server kennt noch keine Gruppen, deshalb wurde die Gruppenänderung " +
                "nicht gesendet. Alles andere bleibt unverändert.")

    /**
     * refusal returns this as the OPEN fallback. Like NOT_ALLOWED, its five wordings are
     * duplicated in isPermanentOpenRefusal, so edits must be made in both places.
     */
    val OPEN_NOT_ACCEPTED: String
        get() = tr("The server did not accept this group. Photos taken in it are still safe.",
            "El servidor no aceptó este grupo. Las fotos tomadas en él siguen a salvo.",
            "Le serveur n’a pas accepté ce groupe. Les photos prises dedans sont toujours en sécurité.",
            "O servidor não aceitou este grupo. As fotos tiradas nele continuam seguras.",
            "Der Server hat diese Gruppe nicht akzeptiert. Die darin aufgenommenen " +
                "Fotos sind weiterhin sicher.")

    /**
     * Gives two possible causes in one sentence because nothing in the text tells them apart. It
     * is a separate sentence from the CONTINUE fallback inside refusal.
     */
    val CONTINUE_DECLINED: String
        get() = tr("That group could not be continued. It may already be open, or the server " +
                "does not have it any more.",
            "No se pudo continuar ese grupo. Puede que ya esté abierto, o que el " +
                "servidor ya no lo tenga.",
            "Ce groupe n’a pas pu être poursuivi. Il est peut-être déjà ouvert, ou le " +
                "serveur ne l’a plus.",
            "Não foi possível continuar esse grupo. Ele pode já estar aberto, ou o " +
                "servidor não o tem mais.",
            "Diese Gruppe konnte nicht fortgesetzt werden. Sie ist vielleicht schon " +
                "offen, oder der Server hat sie nicht mehr.")

    /**
     * Blames this phone's own data, not the server, for the change not being sent.
     */
    val MALFORMED: String
        get() = tr("A group change on this phone was incomplete, so it was not sent.",
            "Un cambio de grupo en este teléfono estaba incompleto, así que no se envió.",
            "Un changement de groupe sur ce téléphone était incomplet, alors il n’a pas été envoyé.",
            "Uma alteração de grupo neste celular estava incompleta, então não foi enviada.",
            "Eine Gruppenänderung auf diesem Handy war unvollständig und wurde " +
                "deshalb nicht gesendet.")

    /**
     * Asks for the number to be typed again, so it applies where the typed number itself was not
     * kept for sending.
     */
    val NUMBER_NOT_SENT: String
        get() = tr("This number was not sent. Type it again.",
            "Este número no se envió. Escríbalo de nuevo.",
            "Ce numéro n’a pas été envoyé. Saisissez-le de nouveau.",
            "Este número não foi enviado. Digite-o de novo.",
            "Diese Nummer wurde nicht gesendet. Geben Sie sie erneut ein.")

    /**
     * The reason here is a local backlog, not a server refusal, and the advice is to wait for some
     * numbers to go through before retyping this one.
     */
    val TOO_MANY_WAITING: String
        get() = tr("Too many numbers are still waiting to send. Wait for some to go " +
                "through, then type this one again.",
            "Hay demasiados números esperando para enviarse. Espere a que salgan " +
                "algunos y luego escriba este de nuevo.",
            "Trop de numéros attendent d’être envoyés. Attendez que certains " +
                "partent, puis saisissez celui-ci de nouveau.",
            "Há números demais aguardando envio. Espere alguns saírem e digite " +
                "este de novo.",
            "Zu viele Nummern warten noch auf das Senden. Warten Sie, bis einige " +
                "durch sind, und geben Sie diese dann erneut ein.")

    /**
     * Unlike the other number sentences, this reports a success on the server together with a
     * local bookkeeping loss.
     */
    val RECIPIENT_ROW_LOST: String
        get() = tr("A number you typed was added to a group, but this phone had lost its " +
                "place in the list for it.",
            "Un número que escribió se agregó a un grupo, pero este teléfono perdió " +
                "su lugar en la lista.",
            "Un numéro que vous avez saisi a été ajouté à un groupe, mais ce téléphone " +
                "a perdu sa place dans la liste.",
            "Um número que você digitou foi adicionado a um grupo, mas este celular " +
                "perdeu o lugar dele na lista.",
            "Eine von Ihnen eingegebene Nummer wurde einer Gruppe hinzugefügt, " +
                "aber dieses Handy hat dafür seinen Platz in der Liste verloren.")

    // Status labels for the numbers in a group's list.
    val WAITING_TO_SEND: String
        get() = tr("Waiting to send", "En espera de envío", "En attente d’envoi", "Aguardando envio", "Wartet auf Senden")
    /**
     * Paired with WAITING_TO_SEND as the two status labels. Both are single words or short
     * phrases, not sentences, and they end without a full stop.
     */
    val NUMBER_ADDED: String
        get() = tr("Added", "Agregado", "Ajouté", "Adicionado", "Hinzugefügt")

    /**
     * Says that nothing was split at all, as opposed to photosNeverUploaded with SPLIT, which
     * reports that the rest went through.
     */
    val SPLIT_NOT_IN_GROUP: String
        get() = tr("Some of those photos are not in this group, so nothing was split.",
            "Algunas de esas fotos no están en este grupo, así que no se dividió nada.",
            "Certaines de ces photos ne sont pas dans ce groupe, alors rien n’a été divisé.",
            "Algumas dessas fotos não estão neste grupo, então nada foi dividido.",
            "Einige dieser Fotos sind nicht in dieser Gruppe, deshalb wurde nichts geteilt.")

    /**
     * Tells the user that guests cannot sign up yet, so the group exists but cannot be registered.
     */
    val GROUP_NOT_REGISTERED: String
        get() = tr("This group could not be registered. Guests can not sign up for it yet.",
            "No se pudo registrar este grupo. Los invitados aún no pueden registrarse en él.",
            "Ce groupe n’a pas pu être enregistré. Les invités ne peuvent pas encore s’y inscrire.",
            "Não foi possível registrar este grupo. Os convidados ainda não podem se cadastrar nele.",
            "Diese Gruppe konnte nicht registriert werden. Gäste können sich " +
                "noch nicht dafür anmelden.")

    /**
     * Says the change was not queued, not that it was refused, because nobody is signed in to
     * queue it for.
     */
    val NOBODY_SIGNED_IN: String
        get() = tr("Nobody is signed in, so this was not queued.",
            "No hay sesión iniciada, así que esto no se puso en cola.",
            "Personne n’est connecté, alors ceci n’a pas été mis en file.",
            "Ninguém está conectado, então isto não foi colocado na fila.",
            "Niemand ist angemeldet, deshalb wurde dies nicht eingereiht.")

    /**
     * Whether [text] is the not-allowed or the open-not-accepted sentence,
     * in any of the five languages.
     */
    fun isPermanentOpenRefusal(text: String) =
        text == "You can only change groups on events you are on." ||
        text == "Solo puede cambiar grupos en los eventos en los que participa." ||
        text == "Vous ne pouvez modifier les groupes que sur les événements " +
            "auxquels vous participez." ||
        text == "Você só pode alterar grupos nos eventos de que participa." ||
        text == "Sie können Gruppen nur bei Events ändern, an denen Sie beteiligt sind." ||
        text == "The server did not accept this group. Photos taken in it are still safe." ||
        text == "El servidor no aceptó este grupo. Las fotos tomadas en él siguen a salvo." ||
        text == "Le serveur n’a pas accepté ce groupe. Les photos prises dedans " +
            "sont toujours en sécurité." ||
        text == "O servidor não aceitou este grupo. As fotos tiradas nele " +
            "continuam seguras." ||
        text == "Der Server hat diese Gruppe nicht akzeptiert. Die darin " +
            "aufgenommenen Fotos sind weiterhin sicher."

    /**
     * The sentence for a refused group change, picked by the server's
     * [status] and [error]; [message] only tells a full group from a
     * per-person limit. Anything not named here is worded by [action].
     */
    fun refusal(action: GroupAction, status: Int, error: String, message: String = "") = when {
        // The branches are tried from top to bottom and the first true one wins. A 403 with any
        // other error, such as "forbidden", skips this rule and falls through to the wording for
        // the action.
        status == 403 && error == "not_allowed" -> NOT_ALLOWED
        // This matches on status alone. For example, status 404 with error "not_allowed" still
        // gives SERVER_HAS_NO_GROUPS, because the rule above requires status 403.
        status == 404 -> SERVER_HAS_NO_GROUPS
        // The error codes are compared exactly and are case-sensitive. For example, 409 with
        // "Opted_out" matches neither 409 rule and ends in the action fallback.
        status == 409 && error == "opted_out" -> tr(
            "This number has opted out of texts, so it was not added.",
            "Este número se dio de baja de los mensajes de texto, así que no se agregó.",
            "Ce numéro s’est désabonné des textos, alors il n’a pas été ajouté.",
            "Este número optou por não receber mensagens de texto, então não foi adicionado.",
            "Diese Nummer hat sich von SMS abgemeldet, deshalb wurde sie nicht hinzugefügt."
        )
        // A 409 whose error is neither opted_out nor closed also falls through to the action
        // fallback.
        status == 409 && error == "closed" -> tr(
            "Sign-ups for this group are closed, so the number was not added.",
            "El registro en este grupo está cerrado, así que no se agregó el número.",
            "Les inscriptions à ce groupe sont fermées, alors le numéro n’a pas été ajouté.",
            "O cadastro neste grupo está encerrado, então o número não foi adicionado.",
            "Die Anmeldungen für diese Gruppe sind geschlossen, deshalb wurde die " +
                "Nummer nicht hinzugefügt."
        )
        // A 422 needs one of the two codes listed here. Any other 422 error is worded by the
        // action.
        status == 422 && error == "bad_destination" -> tr(
            "That does not look like a phone number or an email address, so it was not added.",
            "Eso no parece un número de teléfono ni un correo electrónico, así que no se agregó.",
            "Cela ne ressemble ni à un numéro de téléphone ni à un courriel, alors cela n’a pas été ajouté.",
            "Isso não parece um número de celular nem um e-mail, então não foi adicionado.",
            "Das sieht weder nach einer Telefonnummer noch nach einer E-Mail-Adresse aus, " +
                "deshalb wurde es nicht hinzugefügt."
        )
        // The \" escapes put literal quote marks around the confirmation label inside each
        // sentence.
        status == 422 && error == "not_attested" -> tr(
            "The number was not added because \"This person asked me to send them " +
                "these photos\" was not ticked.",
            "No se agregó el número porque no se marcó \"Esta persona me pidió que le " +
                "envíe estas fotos\".",
            "Le numéro n’a pas été ajouté parce que la case \"Cette personne m’a " +
                "demandé de lui envoyer ces photos\" n’était pas cochée.",
            "O número não foi adicionado porque \"Esta pessoa pediu que eu enviasse " +
                "estas fotos\" não estava marcado.",
            "Die Nummer wurde nicht hinzugefügt, weil \"Diese Person hat mich gebeten, " +
                "ihr diese Fotos zu senden\" nicht angehakt war."
        )
        // This must stay above the next rule, which has the same status and error test.
        // String.contains is case-sensitive, so the message "group limit reached" gives GROUP_FULL
        // while "Group limit" does not.
        status == 429 && error == "limit" && message.contains("group") -> GROUP_FULL
        // Reached for 429 with limit whenever the message does not contain "group", including the
        // default empty message. A caller that passes no message therefore always gets this
        // per-person wording.
        status == 429 && error == "limit" -> tr(
            "Too many numbers were added for this person today, so this one was not " +
                    "added. Try again tomorrow.",
                "Se agregaron demasiados números para esta persona hoy, así que este " +
                    "no se agregó. Intente de nuevo mañana.",
                "Trop de numéros ont été ajoutés pour cette personne aujourd’hui, alors " +
                    "celui-ci n’a pas été ajouté. Réessayez demain.",
                "Números demais foram adicionados para esta pessoa hoje, então este " +
                    "não foi adicionado. Tente de novo amanhã.",
                "Für diese Person wurden heute zu viele Nummern hinzugefügt, deshalb " +
                    "wurde diese nicht hinzugefügt. Versuchen Sie es morgen erneut."
            )
        else -> {
            // This when has no else and its result is used as a value, so it must cover every
            // GroupAction case to compile. Adding a case to GroupAction means adding its wording
            // here.
            val none = when (action) {
                // This fallback covers RECIPIENT refusals that none of the status rules above
                // matched, for example a 500, or a 409 with an unknown error.
                GroupAction.RECIPIENT -> tr("The server did not accept that number, so it was not added.",
                    "El servidor no aceptó ese número, así que no se agregó.",
                    "Le serveur n’a pas accepté ce numéro, alors il n’a pas été ajouté.",
                    "O servidor não aceitou esse número, então ele não foi adicionado.",
                    "Der Server hat diese Nummer nicht akzeptiert, deshalb wurde sie nicht hinzugefügt.")
                // Tells the user the photos stay where the server has them, so nothing on the
                // server side changed.
                GroupAction.MOVE -> tr("The server did not accept that move, so the photos stay where it has them.",
                    "El servidor no aceptó ese movimiento, así que las fotos quedan donde las tiene.",
                    "Le serveur n’a pas accepté ce déplacement, alors les photos restent là où il les a.",
                    "O servidor não aceitou essa movimentação, então as fotos ficam onde ele as tem.",
                    "Der Server hat dieses Verschieben nicht akzeptiert, deshalb bleiben " +
                        "die Fotos dort, wo er sie hat.")
                // Mirrors the MOVE wording, with the photos staying in their group.
                GroupAction.SPLIT -> tr("The server did not accept that split, so the photos stay in their group.",
                    "El servidor no aceptó esa división, así que las fotos siguen en su grupo.",
                    "Le serveur n’a pas accepté cette division, alors les photos restent dans leur groupe.",
                    "O servidor não aceitou essa divisão, então as fotos continuam no grupo delas.",
                    "Der Server hat diese Teilung nicht akzeptiert, deshalb bleiben " +
                        "die Fotos in ihrer Gruppe.")
                // Reusing OPEN_NOT_ACCEPTED means every OPEN refusal that reaches this fallback is
                // recognised by isPermanentOpenRefusal. A 404 or a 409 on OPEN returns a different
                // sentence that is not recognised.
                GroupAction.OPEN -> OPEN_NOT_ACCEPTED
                // Like OPEN and CONTINUE, it reassures the user that the photos taken in the group
                // are still safe.
                GroupAction.CLOSE -> tr("The server did not accept the end of this group. Photos taken in it are still safe.",
                    "El servidor no aceptó el fin de este grupo. Las fotos tomadas en él siguen a salvo.",
                    "Le serveur n’a pas accepté la fin de ce groupe. Les photos prises dedans sont toujours en sécurité.",
                    "O servidor não aceitou o encerramento deste grupo. As fotos tiradas nele continuam seguras.",
                    "Der Server hat das Ende dieser Gruppe nicht akzeptiert. Die " +
                        "darin aufgenommenen Fotos sind weiterhin sicher.")
                // This is not CONTINUE_DECLINED, which is its own property and is never returned
                // by refusal.
                GroupAction.CONTINUE -> tr("The server did not accept that continue. Photos taken in it are still safe.",
                    "El servidor no aceptó esa continuación. Las fotos tomadas en él siguen a salvo.",
                    "Le serveur n’a pas accepté cette reprise. Les photos prises dedans sont toujours en sécurité.",
                    "O servidor não aceitou essa continuação. As fotos tiradas nele continuam seguras.",
                    "Der Server hat diese Fortsetzung nicht akzeptiert. Die " +
                        "darin aufgenommenen Fotos sind weiterhin sicher.")
            }
            // As the last expression of the else block, none becomes refusal's result whenever no
            // status rule matched. For example, status 500 with action MOVE returns the move
            // wording.
            none
        }
    }

    /** Says that [count] photos were not moved or split because they never
     *  reached the server, while the rest went through. */
    fun photosNeverUploaded(count: Int, action: GroupAction): String {
        // Only SPLIT picks the split verb. Every other action, including RECIPIENT and OPEN, gets
        // the moved wording.
        val split = action == GroupAction.SPLIT
        // Both the one-photo and many-photo forms are built before plural receives them. With
        // count 3 and SPLIT, the many form reads "3 photos never reached the server, so they were
        // not split. The rest went through." isNeverUploaded relies on fragments of these
        // sentences, such as "never reached the server", "jamais atteint le serveur" and "den
        // Server nie erreicht". It matches them as substrings, so rewording any language here must
        // be mirrored there. Unlike isPermanentOpenRefusal, text around a fragment does not stop
        // it matching.
        return plural(count, tr(
            "1 photo never reached the server, so it was not ${if (split) "split" else "moved"}. The rest went through.",
            "1 foto no llegó al servidor, así que no se ${if (split) "dividió" else "movió"}. El resto sí se procesó.",
            "1 photo n’a jamais atteint le serveur, elle n’a donc pas été " +
                    "${if (split) "divisée" else "déplacée"}. Le reste est passé.",
            "1 foto nunca chegou ao servidor, então não foi ${if (split) "dividida" else "movida"}. As demais foram processadas.",
            "1 Foto hat den Server nie erreicht und wurde deshalb nicht " +
                    "${if (split) "geteilt" else "verschoben"}. Der Rest wurde verarbeitet."
        ), tr(
            "$count photos never reached the server, so they were not ${if (split) "split" else "moved"}. The rest went through.",
            "$count fotos no llegaron al servidor, así que no se ${if (split) "dividieron" else "movieron"}. El resto sí se procesó.",
            "$count photos n’ont jamais atteint le serveur, elles n’ont donc pas été " +
                    "${if (split) "divisées" else "déplacées"}. Le reste est passé.",
            "$count fotos nunca chegaram ao servidor, então não foram ${if (split) "divididas" else "movidas"}. As demais foram processadas.",
            "$count Fotos haben den Server nie erreicht und wurden deshalb nicht " +
                    "${if (split) "geteilt" else "verschoben"}. Der Rest wurde verarbeitet."
        ))
    }

    /** Whether [text] is a sentence from [photosNeverUploaded], in any of
     *  the five languages. */
    fun isNeverUploaded(text: String): Boolean =
        text.contains("never reached the server") ||
            text.contains("foto no llegó al servidor, así que no se") ||
            text.contains("no llegaron al servidor") ||
            text.contains("jamais atteint le serveur") ||
            text.contains("nunca chegou ao servidor") ||
            text.contains("nunca chegaram ao servidor") ||
            text.contains("den Server nie erreicht")

    /** Says that [count] photos sent by another phone stayed where they are. */
    fun skippedNotYours(count: Int): String = plural(count,
        tr("1 photo was sent by another phone, so it stayed where it is.",
            "Otro teléfono envió 1 foto, así que se quedó donde está.",
            "Un autre téléphone a envoyé 1 photo, alors elle est restée où elle est.",
            "Outro celular enviou 1 foto, então ela ficou onde está.",
            "Ein anderes Handy hat 1 Foto gesendet, deshalb ist es dort geblieben, wo es ist."),
        tr("$count photos were sent by another phone, so they stayed where they are.",
            "Otro teléfono envió $count fotos, así que se quedaron donde están.",
            "Un autre téléphone a envoyé $count photos, alors elles sont restées où elles sont.",
            "Outro celular enviou $count fotos, então elas ficaram onde estão.",
            "Ein anderes Handy hat $count Fotos gesendet, deshalb sind sie dort geblieben, wo sie sind."))

    /** Says that nothing was moved or split because none of the photos
     *  reached the server. */
    fun nothingLeft(action: GroupAction): String =
        if (action == GroupAction.SPLIT) tr(
            "Nothing was split: none of those photos reached the server.",
            "No se dividió nada: ninguna de esas fotos llegó al servidor.",
            "Rien n’a été divisé : aucune de ces photos n’a atteint le serveur.",
            "Nada foi dividido: nenhuma dessas fotos chegou ao servidor.",
            "Es wurde nichts geteilt: Keines dieser Fotos hat den Server erreicht."
        ) else tr(
            "Nothing was moved: none of those photos reached the server.",
            "No se movió nada: ninguna de esas fotos llegó al servidor.",
            "Rien n’a été déplacé : aucune de ces photos n’a atteint le serveur.",
            "Nada foi movido: nenhuma dessas fotos chegou ao servidor.",
            "Es wurde nichts verschoben: Keines dieser Fotos hat den Server erreicht."
        )

    /** Says that the photos of a move could not be moved and are back in
     *  [sourceName]: all of them when [allBack], otherwise [back] of them. */
    fun splitMoveRefused(allBack: Boolean, back: Int, sourceName: String): String =
        if (allBack)
            /**
             * When allBack is true, back is ignored and no count is shown. Otherwise back picks
             * the form: with back 2 and sourceName "Table 4" the result is "Could not move 2 of
             * those photos. They are back in Table 4." sourceName is inserted as given, with no
             * quoting.
             */
            tr("Could not move those photos. They are back in $sourceName.",
               "No se pudieron mover esas fotos. Volvieron a $sourceName.",
               "Ces photos n’ont pas pu être déplacées. Elles sont de retour dans $sourceName.",
               "Não foi possível mover essas fotos. Elas voltaram para $sourceName.",
               "Diese Fotos konnten nicht verschoben werden. Sie sind wieder in $sourceName.")
        else plural(back,
            tr("Could not move 1 of those photos. It is back in $sourceName.",
               "No se pudo mover 1 de esas fotos. Volvió a $sourceName.",
               "1 de ces photos n’a pas pu être déplacée. Elle est de retour dans $sourceName.",
               "Não foi possível mover 1 dessas fotos. Ela voltou para $sourceName.",
               "1 dieser Fotos konnte nicht verschoben werden. Es ist wieder in $sourceName."),
            tr("Could not move $back of those photos. They are back in $sourceName.",
               "No se pudieron mover $back de esas fotos. Volvieron a $sourceName.",
               "$back de ces photos n’ont pas pu être déplacées. Elles sont de retour dans $sourceName.",
               "Não foi possível mover $back dessas fotos. Elas voltaram para $sourceName.",
               "$back dieser Fotos konnten nicht verschoben werden. Sie sind wieder in $sourceName.")
        )
}
