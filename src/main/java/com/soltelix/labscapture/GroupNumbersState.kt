package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Entry state for sending a number or e-mail address to one group.
 */
class GroupNumbersState(private val groups: GroupController, val groupId: String) {
    private val drafts = ContactDrafts()
    var entry by mutableStateOf(TextFieldValue(""))
        private set
    var email by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var notice by mutableStateOf<String?>(null)
        private set
    var asked by mutableStateOf(false)

    /**
     * When set, a refusal is also reported to the controller as a problem,
     * together with the text that was typed.
     */
    var detached = false

    val text: String get() = entry.text
    val mode: ContactMode get() = if (email) ContactMode.EMAIL else ContactMode.TEXT
    val destination: String? get() = ContactInput.validate(text, mode).normalized
    val canSend: Boolean get() = GroupNumbersModel.canSend(destination, asked, busy)

    /** Swapping between phone and e-mail entry; the text shown afterwards comes from the drafts. */
    fun switchTo(toEmail: Boolean) {
        if (toEmail == email) return
        val origin = mode
        val next = if (toEmail) ContactMode.EMAIL else ContactMode.TEXT
        // Called before email flips, so origin still names the mode being left.
        val moved = drafts.switching(origin, next, text)
        email = toEmail
        entry = TextFieldValue(moved, TextRange(moved.length))
    }

    fun onTextChanged(new: TextFieldValue) {
        val displayed = if (email) new.text else PhoneFormat.live(new.text)
        // Keeps the user's selection unless formatting changed the text; then the cursor goes to
        // the end.
        entry = if (displayed == new.text) new
            else TextFieldValue(displayed, TextRange(displayed.length))
    }

    /**
     * Clears the field before the controller answers and restores it on a
     * refusal; the call runs in NonCancellable so a cancellation does not
     * interrupt it.
     */
    suspend fun send(requestId: String): Boolean {
        if (!canSend) return false
        // Taken before the field is cleared, because destination is derived from the entry text.
        val destination = destination ?: return false
        // The typed value, cursor included, is kept so a refusal can put it back exactly as it
        // was.
        val typed = entry
        entry = TextFieldValue("")
        asked = false
        notice = null
        busy = true
        val result = try {
            withContext(NonCancellable) {
                groups.typeNumber(groupId, destination, requestId)
            }
        } finally {
            // Runs even if typeNumber throws, so busy never stays set.
            busy = false
        }
        // Only a refusal restores the entry; any other result counts as sent.
        if (result is GroupEnqueueResult.Refused) {
            notice = result.words
            entry = typed
            if (detached) groups.problem = result.words + " (" + typed.text + ")"
            return false
        }
        return true
    }

    /** Event id of the group's record, if there is one. */
    fun countsEventId(): String? = groups.record(groupId)?.eventId
}
