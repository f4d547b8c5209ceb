/*
 * Shows a bottom sheet where a group code is typed, looked up and, once a match is found,
 * confirmed or rejected. All of its state lives in one GroupContinueState that the sheet creates
 * once. Edits go through typed, lookups through find launched on the sheet's coroutine scope, and
 * the match card calls yes or no on that same state. The sheet closes only through onClose, which
 * runs on dismissal, on the leave button, or when yes returns true.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Bottom sheet for continuing a group on this phone: the code is typed in, the group is
 * looked up, and the matching cover is shown for confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupContinueSheet(store: AppStore, onClose: () -> Unit) {
    // The state is remembered without keys, so it is built once for the sheet's time in
    // composition. If a different store is passed later, the state keeps the first store's groups
    // and the loader lambda that captured that store.
    val s = remember { GroupContinueState(store.groups, { GroupFactsLoader.load(store, it) }) }
    // Coroutines launched here are tied to the sheet's composition, so a pending find or yes is
    // cancelled when the sheet leaves the screen.
    val scope = rememberCoroutineScope()

    // With skipPartiallyExpanded, the sheet opens fully expanded instead of stopping at half
    // height.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // verticalScroll keeps every row reachable when imePadding and navigationBarsPadding
        // shrink the space left above the keyboard and system bars.
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding().imePadding().padding(horizontal = 16.dp).padding(bottom = 24.dp).testTagId("group.continue"),
            verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.group_continue_title), Modifier.weight(1f).semantics { heading() }, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                TextButton({ onClose() }, Modifier.thumbHeight().testTagId("group.continue.cancel")) { Text(stringResource(R.string.leave_group)) }
            }
            Text(GroupContinueModel.INTRO, color = Color(0xFF5F6F7A), fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each edit goes through typed, and the field shows s.text rather than the raw
                // input, so the state decides what text actually appears.
                OutlinedTextField(value = s.text, onValueChange = { s.typed(it) }, placeholder = { Text("ROCK PINE HAWK WEST") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { scope.launch { s.find() } }),
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp).testTagId("group.continue.field"))
                // The keyboard's Search action and this button start the same suspend find, and
                // the button is enabled only while canFind is true.
                Button({ scope.launch { s.find() } }, Modifier.heightIn(min = 56.dp).testTagId("group.continue.find"),
                    enabled = s.canFind, shape = RoundedCornerShape(12.dp), colors = Brand.filledColors()) {
                    // While a lookup runs, a small white spinner takes the label's place inside
                    // the button.
                    if (s.finding) CircularProgressIndicator(Modifier.size(18.dp), color = androidx.compose.ui.graphics.Color.White, strokeWidth = 2.dp)
                    else Text(stringResource(R.string.group_continue_action), fontWeight = FontWeight.SemiBold)
                }
            }
            // When the last outcome carries a message, it is shown in warning colour.
            s.outcome?.message?.let { Text(it, Modifier.testTagId("group.continue.message"), color = Brand.warnText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            // The card appears only while the state holds a match. Yes runs as a suspend call, and
            // the sheet closes only if it returns true, so a failed confirmation leaves the sheet
            // open.
            s.match?.let { m ->
                MatchCard(store, s, m) { scope.launch { if (s.yes(m)) onClose() } }
            }
            // Problem text is shown below any match card, also in warning colour.
            s.problem?.let { Text(it, Modifier.testTagId("group.continue.problem"), color = Brand.warnText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * Draws one found match: its cover at 180dp, its line of text, the question, and the yes and no
 * buttons that report back to the shared state.
 */
@Composable
private fun MatchCard(store: AppStore, state: GroupContinueState, m: GroupContinueModel.Match, onYes: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color(0xFFF4F7F9), RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        GroupCover(store, m.coverLocalId, m.coverServerId, 180.dp, m.spokenCover, "group.continue.cover")
        Text(m.line, Modifier.testTagId("group.continue.match"), color = Ink, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
        Text(GroupContinueModel.IS_THIS_THEM, Modifier.testTagId("group.continue.question"), fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Yes is disabled while finding is true, so it cannot be pressed while a lookup is
            // still running.
            Button(onYes, Modifier.weight(1f).heightIn(min = 56.dp).testTagId("group.continue.yes"),
                enabled = !state.finding, shape = RoundedCornerShape(14.dp), colors = Brand.filledColors()) { Text(stringResource(R.string.yes_correct)) }
            // no is a plain call on the state, made without the coroutine scope, unlike find and
            // yes.
            OutlinedButton({ state.no() }, Modifier.weight(1f).heightIn(min = 56.dp).testTagId("group.continue.no"),
                shape = RoundedCornerShape(14.dp)) { Text(stringResource(R.string.not_them)) }
        }
    }
}
