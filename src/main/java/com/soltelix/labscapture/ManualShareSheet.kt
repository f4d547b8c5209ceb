package com.soltelix.labscapture

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The manual text/email share sheet: one email/text switch at the top, one field, one line of
 *  copy, and the explicit "I've asked" acknowledgement. [store] supplies the ledger and the
 *  outboxes; [eventId]/[uploadOpIds]/[serverPhotoIds] pin one request attempt to exactly the
 *  selection shown on this sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManualShareSheet(
    store: AppStore,
    eventId: String,
    uploadOpIds: List<String>,
    serverPhotoIds: List<String>,
    onClose: () -> Unit,
) {
    val ledger = store.queue.manualShares
    val records by ledger.records.collectAsState()
    val scope = rememberCoroutineScope()
    // remember keeps these values only while this sheet is shown, so each opening starts on text
    // with an unchecked acknowledgement.
    var email by remember { mutableStateOf(false) } // fresh sheet → text by default
    var field by remember { mutableStateOf(TextFieldValue("")) }
    var asked by remember { mutableStateOf(false) } // fresh acknowledgement every sheet
    var requestId by remember { mutableStateOf<String?>(null) } // set on first send; status follows it
    var notice by remember { mutableStateOf<String?>(null) }
    // The title counts pending uploads and photos already on the server together, for example 2 +
    // 3 = 5.
    val count = uploadOpIds.size + serverPhotoIds.size

    // `live` formatting: the text channel groups digits as they are typed; email is never
    // touched. The draft survives the channel switch.
    val drafts = remember { ContactDrafts() }
    val mode = if (email) ContactMode.EMAIL else ContactMode.TEXT
    val text = field.text
    // Null while the input is invalid. The normalized value, not the formatted text in the field,
    // is what gets enqueued.
    val destination = ContactInput.validate(text, mode).normalized

    // Switching channel hands the current draft over and puts the caret at its end.
    fun switchTo(toEmail: Boolean) {
        // Re-selecting the current channel is a no-op, so the draft is not handed over to itself.
        if (toEmail == email) return
        val shown = drafts.switching(mode, if (toEmail) ContactMode.EMAIL else ContactMode.TEXT, text)
        email = toEmail
        field = TextFieldValue(shown, TextRange(shown.length))
    }

    // Gentle contact feedback: the hint is offered only once typing has settled. After Send,
    // the status line takes over.
    var fieldFocused by remember { mutableStateOf(false) }
    val settled = rememberContactSettled(text, fieldFocused)
    val contactProblem = ContactProblem.words(text, mode, settled)

    // The created request's ledger row (after the first send). While a request is pending, the
    // ledger is refreshed and the waiting counts are re-read from the outboxes every five seconds.
    val record = requestId?.let { id -> records.firstOrNull { it.id == id } }
    var waiting by remember { mutableStateOf(mapOf<String, ManualShareQueueRules.Waiting>()) }
    // Keyed on requestId: setting an id starts the loop, and resetting it to null after a refusal
    // cancels the loop, whose replacement returns at once.
    androidx.compose.runtime.LaunchedEffect(requestId) {
        if (requestId == null) return@LaunchedEffect
        while (true) {
            waiting = store.queue.shareWaitingCounts()
            ledger.refresh(eventId, store.signedInAccount, store.signedInWorkspaceId) {
                // With no client the fetch reports Unreachable, so the refresh still runs while
                // signed out or offline.
                store.client?.shareStatus(it) ?: ManualShareFetch.Unreachable
            }
            kotlinx.coroutines.delay(5_000)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)
                .testTagId("share.sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(ManualShareWords.title(count), color = Ink, fontSize = 20.sp)
            if (record != null) {
                // Created: the receipt surface — destination plus the status line.
                val line = ManualShareWords.line(record, waiting[record.id] ?: ManualShareQueueRules.Waiting(0, 0))
                Text(record.destination, color = Ink, fontSize = 17.sp)
                Text(
                    line.text,
                    color = if (line.tone == ManualShareWords.Tone.PROBLEM) Brand.warnText else Ink,
                    fontSize = 16.sp,
                    modifier = Modifier.testTagId("share.status"),
                )
                TextButton(onClick = onClose, modifier = Modifier.testTagId("share.close")) { Text("Done") }
                // Once the row exists the form is not drawn again for this sheet, so the request
                // cannot be edited or resent from here.
                return@Column
            }
            // The top-level selector: one switch, one field, one line of copy.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().testTagId("share.channel")) {
                // List order sets each segment's shape. Index 0 gets the leading rounded end and
                // the last index gets the trailing one.
                val choices = listOf("Text message" to false, "Email" to true)
                choices.forEachIndexed { index, (label, isEmail) ->
                    SegmentedButton(
                        selected = email == isEmail,
                        onClick = { switchTo(isEmail) },
                        shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                        label = { Text(label) },
                    )
                }
            }
            // Formatting applies only on the text channel. The incoming value, with its caret and
            // selection, is kept when formatting changes nothing. Otherwise the caret jumps to the
            // end of the reformatted text.
            OutlinedTextField(
                value = field,
                onValueChange = { incoming ->
                    val shown = if (email) incoming.text else PhoneFormat.live(incoming.text)
                    field = if (shown == incoming.text) incoming
                        else TextFieldValue(shown, TextRange(shown.length))
                },
                modifier = Modifier.fillMaxWidth()
                    .onFocusChanged { fieldFocused = it.isFocused }.testTagId("share.field"),
                label = { Text(if (email) DuringEventCopy.EMAIL else DuringEventCopy.TEXT) },
                keyboardOptions = KeyboardOptions(keyboardType = if (email) KeyboardType.Email else KeyboardType.Phone),
                singleLine = true,
            )
            // The quiet contact hint; the Send button still owns the authoritative validity.
            contactProblem?.let {
                Text(
                    it,
                    color = Brand.warnText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTagId("share.contactProblem"),
                )
            }
            Text(
                ManualShareWords.copy(email),
                color = Color(0xFF5F6F7A),
                fontSize = 13.sp,
                modifier = Modifier.testTagId("share.copy"),
            )
            notice?.let {
                Text(it, color = Brand.warnText, fontSize = 13.sp, modifier = Modifier.testTagId("share.notice"))
            }
            // The whole row toggles the acknowledgement, and the checkbox writes the same state,
            // so both stay in step.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { asked = !asked }.testTagId("share.asked"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = asked, onCheckedChange = { asked = it })
                Text(ManualShareWords.ASKED_LINE, color = Ink, fontSize = 14.sp)
            }
            // Send disabled until the destination is valid AND the acknowledgement is checked,
            // and while a request is already in flight.
            val sendEnabled = destination != null && asked && requestId == null
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = {
                        if (!asked || requestId != null) return@Button
                        val dest = destination ?: return@Button
                        val id = java.util.UUID.randomUUID().toString()
                        requestId = id
                        scope.launch {
                            val result = store.queue.enqueueManualShare(eventId, dest, uploadOpIds, serverPhotoIds,
                                store.signedInAccount, store.signedInWorkspaceId, id)
                            if (result is ManualShareOutcome.Accepted) {
                                notice = null
                            } else {
                                // Refused/offline → the typed notice. Nothing was created, so a
                                // re-tap is a fresh attempt with a fresh id.
                                requestId = null
                                notice = ManualShareWords.failureNotice(result)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTagId("share.send"),
                    enabled = sendEnabled,
                    colors = Brand.filledColors(),
                ) { Text("Send") }
            }
        }
    }
}

/**
 * The persistent per-attempt share banner: shows the latest request for this event that is
 * under an hour old, not dismissed and belongs to the signed-in account, and follows its ledger
 * record like the sheet's status line.
 */
@Composable
fun ManualShareBanner(store: AppStore, eventId: String) {
    val ledger = store.queue.manualShares
    val records by ledger.records.collectAsState()
    var waiting by remember { mutableStateOf(mapOf<String, ManualShareQueueRules.Waiting>()) }
    // The banner's own refresh loop: waiting counts and a ledger refresh every five seconds,
    // independent of the sheet.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            waiting = store.queue.shareWaitingCounts()
            ledger.refresh(eventId, store.signedInAccount, store.signedInWorkspaceId) {
                store.client?.shareStatus(it) ?: ManualShareFetch.Unreachable
            }
            kotlinx.coroutines.delay(5_000)
        }
    }
    // Takes the last qualifying row in ledger order. 3_600_000 ms is 60 minutes. The age is
    // checked only when this recomposes.
    val r = records.lastOrNull {
        it.eventId == eventId && !it.dismissed &&
            System.currentTimeMillis() - it.createdAtMillis < 3_600_000 &&
            ManualShareLedger.belongs(it, store.signedInAccount, store.signedInWorkspaceId)
    } ?: return
    val line = ManualShareWords.line(r, waiting[r.id] ?: ManualShareQueueRules.Waiting(0, 0))
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .testTagId("share.banner"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.share_to, r.destination), color = Ink, fontSize = 13.sp)
            Text(
                line.text,
                color = if (line.tone == ManualShareWords.Tone.PROBLEM) Brand.warnText else Color(0xFF5F6F7A),
                fontSize = 12.sp,
                modifier = Modifier.testTagId("share.banner.status"),
            )
        }
        // Dismissing removes this row from the filter, so an older qualifying row for the same
        // event, if any, is shown next.
        TextButton(onClick = { ledger.dismiss(r.id) }) { Text("Dismiss") }
    }
}
