package com.soltelix.labscapture

import org.json.JSONObject

/**
 * What one send of the rename queue's pending name came back as, mapped from the relabel
 * `Result` by [RelabelOutcome.of].
 */
sealed class RelabelOutcome {
    /** Accepted - [name] is the label the server returned. */
    data class Stored(val name: String) : RelabelOutcome()

    /** 409 `label_changed`: the server reports the label is now [name]. */
    data class Superseded(val name: String) : RelabelOutcome()

    /** 409 otherwise, or a `label_changed` answer without a usable label. */
    object NameTaken : RelabelOutcome()

    /** 400: the server rejected the name. */
    object Invalid : RelabelOutcome()

    /** Any other failure, or a success whose label is blank. */
    object Unreachable : RelabelOutcome()

    companion object {
        /** Map the relabel `Result<String>` to an outcome. Only [ApiError.Http] 409 and 400
         *  are told apart; every other failure is [Unreachable]. */
        fun of(result: Result<String>): RelabelOutcome {
            // A success always maps to Stored or Unreachable, so a blank label returned by the
            // server is never stored as a name.
            result.getOrNull()?.let { return if (it.isBlank()) Unreachable else Stored(it) }
            return when (val err = result.exceptionOrNull()) {
                is ApiError.Http -> when (err.code) {
                    // Only the exact, case-sensitive message "label_changed" means the server
                    // renamed it. Any other 409 reads as a clash with an existing name.
                    409 ->
                        if (err.serverMessage == "label_changed") {
                            // The new label comes in the error body; unreadable or blank means NameTaken.
                            val label = runCatching {
                                // A missing "label" key gives "", and a body that is not a JSON
                                // object throws. Both end as NameTaken below.
                                JSONObject(err.body).optString("label")
                            }.getOrDefault("")
                            if (label.isNotBlank()) Superseded(label) else NameTaken
                        } else {
                            NameTaken
                        }
                    400 -> Invalid
                    // Any other status is treated like a transport failure.
                    else -> Unreachable
                }

                else -> Unreachable
            }
        }
    }
}
