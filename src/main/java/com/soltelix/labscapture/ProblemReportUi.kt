/*
 * Renders a modal feedback form that collects a feedback type and a free-text note, sends them as
 * a problem report, and then swaps the form for the result of that send. Everything is held in
 * local Compose state: the send button sets a busy flag, launches a coroutine that drafts, mints
 * an id for, builds and submits the report, and stores the result. While the busy flag is set,
 * every input, Cancel and outside dismissal are inert. A stored result makes the dialog draw only
 * the answer view until Done either closes it or, after a rejection, returns to the form.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.soltelix.labscapture.ProblemReports.Submitted
import kotlinx.coroutines.launch

/**
 * The "Report a problem" dialog: pick a feedback type, write a free-text note and send it,
 * then show the submission's answer. The dialog can't be dismissed while a send is running.
 */
@Composable
fun ProblemReportDialog(store: AppStore, onDismiss: () -> Unit) {
    // Plain remember keeps these values across recompositions only, so closing and reopening the
    // dialog starts again from an empty note and the PROBLEM type.
    var note by remember { mutableStateOf("") }
    var feedbackType by remember { mutableStateOf(FeedbackType.PROBLEM) }
    var sending by remember { mutableStateOf(false) }
    // Null means the form is shown; any non-null result switches the whole dialog body to the
    // answer view.
    var answer by remember { mutableStateOf<Submitted?>(null) }
    // The scope is bound to this composition, so a send still running when the dialog leaves the
    // screen is cancelled with it.
    val scope = rememberCoroutineScope()

    // Back presses and outside taps are ignored while a send is running; otherwise they close the
    // dialog like Cancel.
    Dialog(onDismissRequest = { if (!sending) onDismiss() }) {
        Column(
            Modifier.fillMaxWidth()
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(20.dp)
        ) {
            Text(
                FeedbackCopy.TITLE, color = Ink, fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))

            // A local copy is needed because a delegated state property can't be smart-cast, and
            // it keeps one value for the whole pass.
            val shown = answer
            if (shown != null) {
                Text(
                    FeedbackCopy.title(shown),
                    color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    modifier = testTagId(Modifier, "problem.answer")
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    FeedbackCopy.detail(shown),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
                    modifier = testTagId(Modifier, "problem.answer.detail")
                )
                // A rejected submission shows no offline card.
                if (shown != Submitted.REJECTED) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        FeedbackCopy.OFFLINE_CARD, color = Ink, fontSize = 13.sp,
                        modifier = testTagId(Modifier, "problem.answer.offline")
                    )
                }
                Spacer(Modifier.height(16.dp))
                // After a rejection, clearing the answer returns to the form with the note and
                // type unchanged, since the send path didn't clear them; any other result closes
                // the dialog.
                Button(
                    onClick = { if (shown == Submitted.REJECTED) answer = null else onDismiss() },
                    modifier = testTagId(Modifier.fillMaxWidth().thumbHeight(), "problem.done"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Brand.tealFill, contentColor = Color.White
                    )
                ) { Text("Done") }
                // Ends the Column content early so the type buttons, text field and send controls
                // are not drawn under the answer.
                return@Column
            }

            // One button per feedback type; disabled while sending.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (type in FeedbackType.entries) {
                    // The disabled colors copy the enabled ones, so the chosen type stays visible
                    // while inputs are locked during a send.
                    val on = feedbackType == type
                    Button(
                        onClick = { feedbackType = type },
                        enabled = !sending,
                        modifier = testTagId(
                            Modifier.weight(1f).thumbHeight(),
                            "problem.type.${type.fact}"
                        ),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (on) Brand.tealFill else Color(0xFFEFF3F5),
                            contentColor = if (on) Color.White else Brand.tealFill,
                            disabledContainerColor = if (on) Brand.tealFill else Color(0xFFEFF3F5),
                            disabledContentColor = if (on) Color.White else Brand.tealFill
                        )
                    ) { Text(type.title) }
                }
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                enabled = !sending,
                modifier = testTagId(
                    Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    "problem.text"
                ),
                label = { Text("What went wrong — your own words.") },
                placeholder = { Text(feedbackType.placeholder) },
                maxLines = 8,
                minLines = 4
            )
            Spacer(Modifier.height(8.dp))
            Text(
                FeedbackCopy.NOTE_SCRUBBED, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp, modifier = testTagId(Modifier, "problem.what")
            )
            Spacer(Modifier.height(16.dp))

            // Sending is set before the coroutine is launched, so the inputs lock on the next
            // recomposition rather than after the submission starts.
            Button(
                onClick = {
                    sending = true
                    scope.launch {
                        // The type and text are snapshotted before the id is minted.
                        val draft = ProblemReports.draft(feedbackType, note)
                        val id = ProblemReports.mintId()
                        // The result is stored, then the note is conditionally cleared, then the
                        // busy flag is reset, all on the composition's scope.
                        val result = ProblemReports.build(draft, store, id).submit()
                        // Setting this triggers the answer view on the next recomposition, even
                        // though the form is still drawn until then.
                        answer = result
                        // A failed send leaves the note editable and re-sendable.
                        if (result != Submitted.REJECTED) {
                            note = ""
                        }
                        // Resetting the flag last re-enables the form, which matters only after a
                        // rejection because the Done button is the sole control in the answer
                        // view.
                        sending = false
                    }
                },
                modifier = testTagId(Modifier.fillMaxWidth().thumbHeight(), "problem.send"),
                enabled = ProblemReports.canSend(note) && !sending,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Brand.tealFill, contentColor = Color.White
                )
            ) { Text(if (sending) FeedbackCopy.SENDING else "Send report") }
            Spacer(Modifier.height(8.dp))
            // Cancel calls onDismiss directly and is locked during a send, matching the guard on
            // outside dismissal.
            OutlinedButton(
                onClick = onDismiss,
                modifier = testTagId(Modifier.fillMaxWidth().thumbHeight(), "problem.cancel"),
                enabled = !sending
            ) { Text("Cancel") }
        }
    }
}
