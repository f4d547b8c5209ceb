/*
 * Shows the end of a capture group as a full-window dialog with the group's cover, heading, any
 * gap question, its QR and code, and the buttons to type numbers or start the next group.
 * GroupEndScreen builds one GroupEndState per group id, gives it the queue reads and a launcher
 * for split work, and every private composable below reads its fields to decide what to draw. A
 * LaunchedEffect keeps polling through GroupEndBeat while the group's code is still null. While
 * gs.holdsBack is true, the QR, the code and the Type numbers entry are hidden, so the gap answer
 * comes first. The dismiss request, the Close button and the Start next button all depend on
 * GroupEndExit.startNextEnabled(gs.splitting).
 */
package com.soltelix.labscapture

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.launch

// End-of-group screen: a full-window dialog showing the group's QR and code,
// any gap question, and the Start next / Type numbers actions.
@Composable
fun GroupEndScreen(store: AppStore, info: GroupEndInfo, onDone: () -> Unit) {
    // This scope belongs to the composition, so split jobs and confirmSplit calls launched on it
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on info.id, so the state is built again only when the group id changes; a new info
    // with the same id keeps the old state. The server URL is passed as a lambda, so
    // store.serverUrl is read each time the state calls it, not copied once here.
    val gs = remember(info.id) {
        GroupEndState(info, store.groups, store.groupGapMemory, store.groupServerMemory) { store.serverUrl }.also { s ->
            s.reads = GroupQueueReads(
                { store.queue.groupNotes() },
                { store.queue.groupRecipientRows() },
            )
            // Each split job is launched on the screen's scope, so a split ends when the screen
            // leaves composition.
            s.enableSplit { work -> scope.launch { work() } }
        }
    }
    // Not keyed, so the sheet flag lasts across recompositions and goes back to false only when
    // this composable leaves composition.
    var showNumbers by remember { mutableStateOf(false) }

    // A back press or an outside tap does nothing while a split is running, which matches the
    // disabled Start next and Close buttons.
    GroupEndDialogShell(
        onDismiss = { if (GroupEndExit.startNextEnabled(gs.splitting)) onDone() },
    ) {
        EndContent(store, gs, onDone, onTypeNumbers = { showNumbers = true })
    }

    // An open gate closes the number-entry sheet so the answer keeps focus.
    LaunchedEffect(gs.holdsBack) {
        // Clearing the flag stops the sheet from reopening on its own when holdsBack later turns
        // false; the check below only hides the sheet while the gate is open.
        if (gs.holdsBack) showNumbers = false
    }
    if (showNumbers && !gs.holdsBack) {
        GroupNumbersSheet(store, gs.info.id, gs.model.name, { showNumbers = false })
    }

    // Polls until the group's code is known.
    LaunchedEffect(gs.info.id) {
        // The event id is read once when the effect starts; the effect restarts only when the
        // group id changes.
        val eventId = gs.info.eventId
        // The last argument is true while gs.code is null, and the effect is cancelled when the
        // screen leaves composition.
        GroupEndBeat.run(
            GroupEndScreenFetchServerGroupsClosure(gs, store, eventId),
            GroupEndScreenRefreshRowsAndSplitClosure(gs),
            { gs.code == null },
        )
    }

    // The value is copied into a local so the null check smart-casts and askSplit.question can be
    // read safely, because gs.askSplit is a mutable property.
    val askSplit = gs.askSplit
    if (askSplit != null) {
        // Cancel and a dismiss both set askSplit to null, which removes this dialog. Split anyway
        // launches confirmSplit on the screen scope.
        AlertDialog(
            onDismissRequest = { gs.askSplit = null },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { gs.confirmSplit() } },
                    modifier = Modifier.thumbHeight().testTagId("group.end.split.anyway"),
                ) { Text(stringResource(R.string.group_split_anyway)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { gs.askSplit = null },
                    modifier = Modifier.thumbHeight().testTagId("group.end.split.cancel"),
                ) { Text(stringResource(R.string.group_split_cancel)) }
            },
            title = { Text(stringResource(R.string.group_split_title, gs.model.name)) },
            text = { Text(askSplit.question) },
            containerColor = Color.White,
        )
    }
}

/**
 * Hosts the content in a Dialog that covers the whole window, sets edge-to-edge drawing and full
 * brightness on that dialog's window, and paints a white background behind the system bars.
 */
@Composable
fun GroupEndDialogShell(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        // Fill the whole window; the content pads itself for the system bars.
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            usePlatformInsets = false,
        ),
    ) {
        // Both helpers must run inside the Dialog content, where LocalView's parent is the
        // dialog's DialogWindowProvider; outside it they find no window.
        EdgeToEdgeDialogWindow()
        FullBrightness()
        // The background comes before the bar paddings, so the white fill reaches under the status
        // and navigation bars while the content stays inside them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTagId("group.end.screen"),
        ) {
            content()
        }
    }
}

// Lets the dialog window draw behind the system bars; the content pads itself for them.
@Composable
private fun EdgeToEdgeDialogWindow() {
    // Returns without effect if the view's parent is not a DialogWindowProvider.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window ?: return
    // SideEffect runs after every successful composition, so the same false value is set again on
    // each recomposition.
    SideEffect { window.setDecorFitsSystemWindows(false) }
}

// Raises the dialog window to full brightness while it is shown and puts the
// previous value back when it leaves.
@Composable
private fun FullBrightness() {
    val view = LocalView.current
    DisposableEffect(view) {
        val window = (view.parent as? DialogWindowProvider)?.window
        // -1f is the window default that means no brightness override, so restoring it when no
        // value was read gives control back to the system setting.
        val before = window?.attributes?.screenBrightness ?: -1f
        if (window != null) {
            // The attributes object is assigned back to the window, because changing the returned
            // params alone does not apply the new brightness.
            val params = window.attributes
            params.screenBrightness = 1f
            window.attributes = params
        }
        // Keyed on the view, so if the view changes the old window's brightness is restored before
        // the new one is raised.
        onDispose {
            if (window != null) {
                val params = window.attributes
                params.screenBrightness = before
                window.attributes = params
            }
        }
    }
}

/**
 * Splits the screen into a scrolling upper column and a fixed button pane. The upper column shows
 * the gap card and the answer-first line, or the QR and the code, depending on gs.holdsBack.
 */
@Composable
private fun EndContent(store: AppStore, gs: GroupEndState, onDone: () -> Unit, onTypeNumbers: () -> Unit) {
    val m = gs.model
    val gap = gs.gap
    // The upper part scrolls; the button pane below stays pinned to the bottom.
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // weight(1f) gives the scrolling part whatever height the button pane leaves, so the
        // buttons stay visible however tall the content grows.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Header(store, gs, m, onDone)
            SplitNote(gs)
            if (gap != null) GapCard(gs, gap)
            // While the gate holds back, the QR and code are replaced by the answer-first line.
            if (gs.holdsBack) {
                Text(
                    GroupGapGate.ANSWER_FIRST_LINE,
                    modifier = Modifier.testTagId("group.end.answerFirst"),
                    color = Color(0xFF5F6F7A),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            } else {
                QrBlock(gs, m)
                CodeBlock(gs, m)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF4F7F9))
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The problem line appears only when gs.problem is non-null.
            gs.problem?.let { msg ->
                Text(
                    msg,
                    modifier = Modifier.testTagId("group.end.problem"),
                    color = Brand.warnText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Hidden while the gate holds back, so the sheet can't take the focus.
            if (!gs.holdsBack) {
                OutlinedButton(
                    onClick = onTypeNumbers,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTagId("group.end.typeNumbers"),
                    shape = RoundedCornerShape(14.dp),
                ) { Text(stringResource(R.string.group_type_numbers)) }
            }
            // The hint is resolved here because stringResource is composable and the semantics
            // block is not.
            val startNextA11y = stringResource(R.string.group_start_next_hint)
            // onDone runs only when gs.startNext() returns true, so the state can refuse the exit
            // even while the button is enabled.
            Button(
                onClick = { if (gs.startNext()) onDone() },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .semantics {
                        contentDescription = startNextA11y
                    }
                    .testTagId("group.end.startNext"),
                enabled = GroupEndExit.startNextEnabled(gs.splitting),
                shape = RoundedCornerShape(16.dp),
                colors = Brand.filledColors(),
            ) { Text(stringResource(R.string.group_next_number_cta)) }
        }
    }
}

@Composable
private fun Header(store: AppStore, gs: GroupEndState, m: GroupEndModel, onDone: () -> Unit) {
    // Resolved outside the semantics block for the same composable-call reason as the Start next
    // hint.
    val closeA11y = stringResource(R.string.group_end_close_hint)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(store, gs.coverId)
        // The visible heading and the spoken heading are separate fields, so a screen reader hears
        // m.spokenHeading and not the text shown.
        Text(
            m.heading,
            modifier = Modifier
                .weight(1f)
                .semantics {
                    heading()
                    contentDescription = m.spokenHeading
                }
                .testTagId("group.end.title"),
            color = Ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 3,
        )
        // Close calls onDone directly without gs.startNext(), but it shares the splitting gate
        // with Start next.
        TextButton(
            onClick = onDone,
            modifier = Modifier
                .thumbSquare()
                .semantics { contentDescription = closeA11y }
                .testTagId("group.end.close"),
            enabled = GroupEndExit.startNextEnabled(gs.splitting),
        ) { Text(stringResource(R.string.shots_close)) }
    }
}

@Composable
private fun Cover(store: AppStore, coverId: String?) {
    // Keyed on coverId, so a new id starts from null and the previous group's thumbnail is never
    // shown for it.
    var bitmap by remember(coverId) { mutableStateOf<Bitmap?>(null) }
    // A null coverId leaves bitmap null, so only the neutral placeholder box shows.
    LaunchedEffect(coverId) {
        bitmap = coverId?.let {
            GroupCoverRetry.load({ store.roll.thumb(it) })
        }
    }
    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(RoundedCornerShape(12.dp))
            // Neutral fill shown until the thumbnail arrives.
            .background(Color(0xFFE6ECEF))
            .testTagId("group.end.cover"),
        contentAlignment = Alignment.Center,
    ) {
        // The cover has a null content description, so screen readers skip it.
        bitmap?.let {
            Image(
                it.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Shows the gap question and its explanation, with a Split button when the state offers one and a
 * Keep together button.
 */
@Composable
private fun GapCard(gs: GroupEndState, gap: GroupGaps.Gap) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF4F7F9), RoundedCornerShape(14.dp))
            .padding(14.dp)
            .testTagId("group.end.gap"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The question text is built from the gap's minutes and the photo it comes after.
        Text(
            GroupGaps.gapQuestion(gap.minutes, gap.afterPhoto),
            color = Ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(GroupEndModel.gapExplain(gap), color = Color(0xFF5F6F7A), fontSize = 13.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The Split button is drawn only when gs.onSplit is set.
            gs.onSplit?.let { action ->
                Button(
                    onClick = { action(gap) },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTagId("group.end.gap.split"),
                    // Disabled while a split is running, so it can't be started twice.
                    enabled = !gs.splitting,
                    shape = RoundedCornerShape(12.dp),
                    colors = Brand.filledColors(),
                ) {
                    Text(
                        stringResource(
                            if (gs.splitting) R.string.group_splitting else R.string.group_split,
                        ),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Keep together is never disabled, even during a split.
            OutlinedButton(
                onClick = { gs.keepTogether(gap) },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .testTagId("group.end.gap.keep"),
                shape = RoundedCornerShape(12.dp),
            ) { Text(stringResource(R.string.group_keep_together)) }
        }
    }
}

@Composable
private fun SplitNote(gs: GroupEndState) {
    // With no split line nothing is drawn, so keptLine is never shown on its own.
    val line = gs.splitLine ?: return
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            line,
            modifier = Modifier.testTagId("group.end.splitNote"),
            color = if (gs.splitIsWarning) Brand.warnText else Brand.tealText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        gs.keptLine?.let {
            Text(it, modifier = Modifier.testTagId("group.end.splitKept"), color = Color(0xFF5F6F7A), fontSize = 13.sp)
        }
    }
}

@Composable
private fun QrBlock(gs: GroupEndState, m: GroupEndModel) {
    // A QR string wins over the refused case, and the missing note is shown only when there is
    // neither a QR nor a refusal.
    val qr = gs.qrString
    if (qr != null) {
        Box(
            modifier = Modifier.fillMaxWidth(0.8f).testTagId("group.end.qr"),
        ) { GroupQrView(qr, m.qrLabel) }
    } else if (gs.openRefused) {
        Text(
            GroupWords.GROUP_NOT_REGISTERED,
            modifier = Modifier.testTagId("group.end.qr.refused"),
            color = Brand.warnText,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    } else {
        Text(
            GroupEndModel.QR_MISSING,
            modifier = Modifier.testTagId("group.end.qr.missing"),
            color = Color(0xFF5F6F7A),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun CodeBlock(gs: GroupEndState, m: GroupEndModel) {
    Column(
        modifier = Modifier.fillMaxWidth().testTagId("group.end.code"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // When showsCode is true the code appears large on one line with the no-scanner page below
        // it; otherwise codeLine is shown as a smaller muted note.
        if (m.showsCode) {
            Text(
                m.codeLine,
                modifier = Modifier.semantics {
                    // A screen reader hears spokenCodeLabel when it is set, and otherwise the
                    // shown code line.
                    contentDescription = m.spokenCodeLabel ?: m.codeLine
                },
                color = Ink,
                fontSize = 44.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            // Page address for typing the code in without a scanner; nothing when unknown.
            val page = gs.qrBase?.let { GroupQr.codePageText(it) }
            // page is null when qrBase is null or codePageText returns null, and then no
            // no-scanner line is shown.
            if (page != null) {
                Text(
                    stringResource(R.string.group_no_scanner, page),
                    color = Color(0xFF5F6F7A),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            Text(m.codeLine, color = Color(0xFF5F6F7A), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
}
