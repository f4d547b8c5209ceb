/*
 * Shows a bottom sheet where a phone number or e-mail is entered and sent for one group, and lists
 * that group's recipients under a counts line. A GroupNumbersState remembered per group holds the
 * entry, channel, asked flag, notice and a detached flag that the sheet clears on entry and sets
 * on disposal. Two loops fill the screen's data: one reads the queue's recipient records every
 * second, the other asks the server for its group list every five seconds. GroupNumbersModel turns
 * both into rows and the counts line, and the refused rows are acknowledged in the group ledger
 * while the screen is resumed.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The group-numbers sheet: enter a number or e-mail for the group, send it, and see the
 * group's recipients and the server's counts line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongMethod")
fun GroupNumbersSheet(store: AppStore, groupId: String, groupName: String, onClose: () -> Unit) {
    // The state is keyed on groupId, so opening another group builds a fresh state, while records
    // and facts carry over until the loops below refresh them.
    val state = remember(groupId) { GroupNumbersState(store.groups, groupId) }
    val scope = rememberCoroutineScope()
    var records by remember { mutableStateOf<List<GroupRecipientRow>>(emptyList()) }
    var facts by remember { mutableStateOf<GroupServerFacts?>(null) }
    // Focus is tracked here only so rememberContactSettled can tell when the typed text has
    // settled.
    var fieldFocused by remember { mutableStateOf(false) }

    // Poll the roster every second while the sheet is up.
    LaunchedEffect(groupId) {
        // The first read runs before the first delay, so rows appear at once; the loop stops only
        // when the effect is cancelled, which happens when the sheet leaves or groupId changes.
        while (true) {
            records = store.queue.groupRecipientRows()
            delay(1_000)
        }
    }

    // The server's group list — the one source of the counts line. Polled every 5 s and
    // remembered per server and event.
    LaunchedEffect(groupId) {
        // The event id is read once per launch; if there is none, no request is ever made and the
        // counts line stays at COUNTS_OFFLINE for this group.
        val eventId = state.countsEventId() ?: return@LaunchedEffect
        while (true) {
            // The client is read again on every pass, so a client that appears later is picked up;
            // while it is null the loop still waits five seconds each time.
            val client = store.client
            if (client != null) {
                // When orNull yields null, the let is skipped and facts keeps its last value, so a
                // failed poll does not blank a counts line already shown.
                GroupNet.orNull { client.listGroups(eventId) }?.let { answer ->
                    facts = store.groupServerMemory.remember(answer, store.serverUrl, eventId)
                }
            }
            delay(5_000)
        }
    }

    // The typed text settles before it is judged.
    val settled = rememberContactSettled(state.text, fieldFocused)
    // The field's own correction line.
    val contactProblem = ContactProblem.words(state.text, state.mode, settled)

    // All queue records go in together with groupId, and the model builds the displayed rows from
    // them.
    val rows = GroupNumbersModel.rows(records, groupId)
    // The line falls back to COUNTS_OFFLINE both when no answer has arrived yet and when the
    // answer has no row for this group.
    val counts = facts?.row(groupId)?.let {
        GroupNumbersModel.countsLine(it.recipientCount, it.sentCount)
    } ?: GroupNumbersModel.COUNTS_OFFLINE
    // Refused rows are synced while the screen is resumed, and again whenever the rows change.
    val refused = GroupNumbersModel.refusedIds(rows)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The key joins each row's id and text, so a row whose text changes restarts the sync even if
    // the set of ids stays the same; repeatOnLifecycle runs it again each time the screen returns
    // to RESUMED.
    LaunchedEffect(rows.map { it.id + it.text }) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { syncRefused(refused, store) }
    }

    // Keyed on state, so when groupId changes, the old state's onDispose marks it detached before
    // the new state is marked attached.
    DisposableEffect(state) {
        state.detached = false
        onDispose { disposeSheet(state) }
    }

    // Swiping the sheet away and the Done button both end in onClose; skipping the partial state
    // opens the sheet fully expanded.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp).testTagId("group.numbers.sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(GroupNumbersModel.TITLE, modifier = Modifier.weight(1f),
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
                TextButton(
                    onClick = onClose,
                    modifier = Modifier.thumbHeight().testTagId("group.numbers.done"),
                ) { doneLabel() }
            }
            Text(GroupNumbersModel.intro(groupName), color = Color(0xFF5F6F7A), fontSize = 14.sp)

            // The two segments are item 0 and item 1 of 2; false selects the phone channel and
            // true selects e-mail, matching state.email.
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.fillMaxWidth().testTagId("group.numbers.channel"),
            ) {
                SegmentedButton(
                    selected = !state.email, onClick = { state.switchTo(false) },
                    shape = SegmentedButtonDefaults.itemShape(0, 2),
                    label = { Text(GroupNumbersModel.CHANNEL_PHONE) },
                )
                SegmentedButton(
                    selected = state.email, onClick = { state.switchTo(true) },
                    shape = SegmentedButtonDefaults.itemShape(1, 2),
                    label = { Text(GroupNumbersModel.CHANNEL_EMAIL) },
                )
            }
            // The keyboard type and the placeholder both follow state.email, so switching the
            // channel changes them together.
            OutlinedTextField(
                value = state.entry, onValueChange = state::onTextChanged,
                modifier = Modifier.fillMaxWidth().onFocusChanged { fieldFocused = it.isFocused }
                    .testTagId("group.numbers.field"),
                placeholder = { entryPlaceholder(state) },
                keyboardOptions = KeyboardOptions(keyboardType =
                    if (state.email) KeyboardType.Email else KeyboardType.Phone),
                singleLine = true,
            )
            // The correction line shows only when ContactProblem.words returns text for the
            // settled entry.
            contactProblem?.let {
                Text(it, modifier = Modifier.testTagId("group.numbers.contactProblem"),
                    color = Brand.warnText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(ManualShareWords.copy(state.email), color = Color(0xFF5F6F7A), fontSize = 13.sp)
            state.notice?.let {
                Text(it, modifier = Modifier.testTagId("group.numbers.notice"),
                    color = Brand.warnText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // Tapping anywhere on the row or on the checkbox flips the same asked flag; the row
            // keeps the target at least 48 dp tall.
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clickable { state.asked = !state.asked }
                .testTagId("group.numbers.asked"), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = state.asked, onCheckedChange = { state.asked = it })
                Text(GroupNumbersModel.ASKED_LINE, color = Ink, fontSize = 14.sp)
            }
            // The send runs on the sheet's own coroutine scope, so it is cancelled if the sheet
            // leaves composition, and a second tap starts a second send with a different id.
            Button(
                onClick = {
                    // The request id is made here, once per tap.
                    val tap = UUID.randomUUID().toString()
                    scope.launch { state.send(tap) }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                    .testTagId("group.numbers.send"),
                enabled = state.canSend, colors = Brand.filledColors(),
            ) { sendLabel() }

            // The header and rows are drawn only when the group has rows, but the counts line
            // below is always drawn.
            if (rows.isNotEmpty()) {
                Text(GroupNumbersModel.listTitle(groupName), fontSize = 16.sp,
                    fontWeight = FontWeight.Bold)
                rows.forEach { GroupNumberRowView(it) }
            }
            Text(
                text = counts,
                modifier = Modifier.testTagId("group.numbers.counts"),
                color = Color(0xFF5F6F7A), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The tone name is lowercased into the test tag, so a PROBLEM row is tagged
 * group.numbers.row.problem.
 */
@Composable
private fun GroupNumberRowView(row: GroupNumberRow) {
    // The whole row is read out as the row's one spoken description.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .clearAndSetSemantics { contentDescription = row.spoken }
            .testTagId("group.numbers.row.${row.tone.name.lowercase()}"),
    ) {
        Text(row.destination, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // Only PROBLEM rows use the warning colour; every other tone uses the grey of the
        // secondary text.
        Text(
            text = row.text,
            color = if (row.tone == GroupNumberRow.Tone.PROBLEM) Brand.warnText else Color(0xFF5F6F7A),
            fontSize = 14.sp,
        )
    }
}

/**
 * tr is given the same label in five languages, in the same order as in sendLabel.
 */
@Composable
private fun doneLabel() = Text(tr("Done", "Listo", "Terminé", "Concluído", "Fertig"))

@Composable
private fun sendLabel() = Text(tr("Send", "Enviar", "Envoyer", "Enviar", "Senden"))

@Composable
private fun entryPlaceholder(state: GroupNumbersState) =
    Text(if (state.email) ContactInput.EMAIL_PLACEHOLDER else ContactInput.PHONE_PLACEHOLDER)

/** The refused rows shown on screen count as seen: their notice settles. */
private suspend fun syncRefused(ids: List<String>, store: AppStore) =
    withContext(Dispatchers.IO) { ids.forEach { store.queue.groupLedger.acknowledge(it) } }

/** Once the sheet is gone, a refusal still to come is reported to the controller. */
private fun disposeSheet(state: GroupNumbersState) {
    // The flag is cleared again only when a DisposableEffect attaches this same state once more.
    state.detached = true
}
