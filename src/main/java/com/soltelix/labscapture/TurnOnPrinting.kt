package com.soltelix.labscapture

import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The Turn-on-printing confirmation, as PURE functions.
 *
 * An HTTP success alone is not treated as proof that printing is on; the
 * response JSON's `printing_enabled` field is what counts.
 */
internal object TurnOnPrinting {

    /**
     * The server-confirmed state of an event-update response body: the value of
     * `printing_enabled`, or `null` when the body is not JSON or the field is
     * missing or null.
     */
    fun confirmed(body: String): Boolean? {
        // A body that is not a JSON object gives null instead of throwing.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        return when {
            !json.has("printing_enabled") -> null
            // This check is needed because optBoolean returns false for a JSON null, which would
            // turn "unknown" into "off".
            json.isNull("printing_enabled") -> null
            else -> json.optBoolean("printing_enabled")
        }
    }

    /**
     * The customer-facing failure line for an ENABLE attempt.
     * The 404 / 403 / 401 and no-connection cases are named explicitly;
     * everything else collapses to a single retryable line.
     */
    fun failureLine(e: Throwable): String = when {
        // The status-code checks come before the connectivity check, so a 404, 403 or 401 always
        // gets its specific line.
        e is ApiError.Http && e.code == 404 -> tr(
            "This event could not be found, so printing was not turned on.",
            "No se encontró este evento, por lo que no se activó la impresión.",
            "Cet événement est introuvable, l’impression n’a donc pas été activée.",
            "Este evento não foi encontrado, então a impressão não foi ativada.",
            "Dieses Event wurde nicht gefunden, deshalb wurde das Drucken nicht eingeschaltet.",
        )
        e is ApiError.Http && e.code == 403 -> tr(
            "Your account is not allowed to turn printing on for this event.",
            "Su cuenta no tiene permiso para activar la impresión en este evento.",
            "Votre compte n’a pas la permission d’activer l’impression pour cet événement.",
            "Sua conta não tem permissão para ativar a impressão neste evento.",
            "Ihr Konto darf das Drucken für dieses Event nicht einschalten.",
        )
        e is ApiError.Http && e.code == 401 -> tr(
            "Please sign in again, then try turning printing on.",
            "Inicie sesión de nuevo e intente activar la impresión.",
            "Reconnectez-vous, puis essayez d’activer l’impression.",
            "Entre de novo e depois tente ativar a impressão.",
            "Melden Sie sich erneut an und versuchen Sie dann, das Drucken einzuschalten.",
        )
        e is ApiError && e.isConnectivity() -> tr(
            "No connection, so printing was not turned on. Try again when the phone is online.",
            "No hay conexión, por lo que no se activó la impresión. Intente de nuevo cuando el teléfono tenga conexión.",
            "Aucune connexion, l’impression n’a donc pas été activée. Réessayez quand le téléphone sera en ligne.",
            "Sem conexão, então a impressão não foi ativada. Tente de novo quando o celular estiver online.",
            "Keine Verbindung, deshalb wurde das Drucken nicht eingeschaltet. Versuchen Sie es erneut, wenn das Handy online ist.",
        )
        else -> tr(
            "Printing was not turned on. Try again.",
            "No se activó la impresión. Intente de nuevo.",
            "L’impression n’a pas été activée. Réessayez.",
            "A impressão não foi ativada. Tente de novo.",
            "Das Drucken wurde nicht eingeschaltet. Versuchen Sie es erneut.",
        )
    }
}

/**
 * Turns printing on for the current event. The backend must confirm the change
 * before it is recorded locally, then the print station list is refreshed.
 *
 * Returns null on success, a short failure reason otherwise.
 */
suspend fun AppStore.turnOnEventPrinting(): String? {
    // IllegalStateException is not an ApiError, so these local failures fall through to the
    // generic retry line.
    val ev = event ?: return TurnOnPrinting.failureLine(IllegalStateException("no event"))
    val c = client ?: return TurnOnPrinting.failureLine(IllegalStateException("no client"))
    val enabled = try {
        c.setEventPrinting(ev.id, true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return TurnOnPrinting.failureLine(e)
    }
    // Both false and null (field missing or unreadable) count as not confirmed.
    if (enabled != true) return TurnOnPrinting.failureLine(IllegalStateException("not confirmed"))
    // The local record changes only after the server confirms. The station list is refreshed after
    // that, so it sees the new state.
    confirmEventPrintingOn(ev.id)
    refreshPrintStations()
    return null
}
