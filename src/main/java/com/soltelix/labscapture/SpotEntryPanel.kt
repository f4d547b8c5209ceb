package com.soltelix.labscapture

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Drag depth (dp) past which a swipe-down on the field cancels spotting. */
internal const val SWIPE_DOWN_CANCEL_DP = 56

/** Whether a freshly mounted spot panel opens on the email channel. */
val LocalSpotStartOnEmail: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Contact entry for a chosen face: the thumbnail, a Phone|Email channel selector, the contact field with
 * its submit button, and a line under it for the contact problem or the place and rates note.
 */
@Composable
internal fun SpotEntryPanel(
    thumb: Bitmap?,
    /** Identity of the chosen face — re-keys the contact drafts below. */
    faceKey: Any?,
    channel: SpotChannel,
    onChannelChange: (SpotChannel) -> Unit,
    field: TextFieldValue,
    onFieldChange: (TextFieldValue) -> Unit,
    /** Enables the submit button. */
    complete: Boolean,
    /** Labels the submit action "Move" instead of "Spot". */
    moving: Boolean,
    fieldFocus: FocusRequester,
    onCommit: () -> Unit,
) {
    /** Per-face drafts per channel — flipping Phone⇄Email carries the typing over to the other side.
     *  `remember` (not saveable). */
    val drafts = remember(thumb, faceKey) { ContactDrafts() }
    // Keyed on the current channel, field and drafts so a tap always saves the text shown now. A
    // stale closure would file old text under the old channel.
    val changeChannel: (SpotChannel) -> Unit = remember(channel, drafts, field, onFieldChange, onChannelChange) {
        { next: SpotChannel ->
            if (next != channel) {
                // The current text goes to the drafts under the outgoing channel's mode, and
                // whatever they return for the incoming mode becomes the new field text.
                val shown = drafts.switching(channel.contactMode, next.contactMode, field.text)
                // The field is set before the channel flips, so the field keyed on the new channel
                // mounts already holding the carried-over text, with the caret at its end.
                onFieldChange(TextFieldValue(
                    text = shown,
                    selection = androidx.compose.ui.text.TextRange(shown.length),
                ))
                // Tapping the segment that is already selected skips all of this and leaves the
                // drafts untouched.
                onChannelChange(next)
            }
        }
    }
    // Focus feeds whether the typed contact counts as settled for showing a problem.
    var focused by remember { mutableStateOf(false) }
    val settled = rememberContactSettled(field.text, focused)
    // A problem is reported only once the contact counts as settled, so half-typed input stays
    // quiet while focus is in the field.
    val problem = ContactProblem.words(field.text, channel.contactMode, settled)
    // The place is derived straight from what is typed: it supplies the flag and the place name.
    val place = PhoneFormat.place(field.text)
    val line = SpotChromeRules.placeLine(place, channel)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a thumbnail, the channel pill takes the whole row width.
        if (thumb != null) {
            Image(
                bitmap = thumb.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .border(2.dp, Teal, RoundedCornerShape(10.dp))
                    .testTagId("spot.chosenFace"),
                contentScale = ContentScale.Crop,
            )
        }
        // Outside the field: a segmented pill. These are modes, not punctuation.
        ChannelSegments(channel, changeChannel, Modifier.weight(1f))
    }

    // Each channel gets a fresh text field. Its internal state is discarded on a flip, and the
    // keyboard type from channel.keyboard is built anew rather than updated in place.
    key(channel) {
        OutlinedTextField(
            value = field,
            onValueChange = { next ->
                // Phone text is regrouped as typed, with the caret moved to the end when grouping changes
                // it; email is left as typed.
                val grouped = if (channel == SpotChannel.PHONE) PhoneFormat.live(next.text) else next.text
                onFieldChange(
                    if (grouped == next.text) next
                    else TextFieldValue(grouped, selection = androidx.compose.ui.text.TextRange(grouped.length))
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(fieldFocus)
                .onFocusChanged { focused = it.isFocused }
                .testTagId("spot.destination"),
            placeholder = { Text(channel.placeholder) },
            leadingIcon = if (channel == SpotChannel.PHONE) {{
                // `+1` — a printed marker, not a control; the flag names the country aloud.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // With no place recognised yet, the flag shows the US flag, matching the fixed
                    // "+1" printed beside it.
                    val flag = place?.flag ?: "🇺🇸"
                    Text(
                        flag,
                        modifier = Modifier
                            .semantics {
                                // The spoken name falls back the same way as the flag, so the
                                // screen reader and the glyph always agree.
                                contentDescription = place?.name ?: tr(
                                    "United States", "Estados Unidos", "États-Unis", "Estados Unidos", "USA")
                            }
                            .testTagId("spot.numberFlag"),
                        fontSize = 20.sp,
                    )
                    // The prefix is printed for every phone entry, whatever place the typed digits
                    // resolve to.
                    Text("+1", modifier = Modifier.padding(start = 6.dp).testTagId("spot.countryCode"),
                        color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }} else null,
            trailingIcon = {
                IconButton(
                    onClick = onCommit,
                    modifier = Modifier
                        .size(40.dp)
                        .semantics {
                            // Five translations in the same order as the other tr calls; each slot
                            // flips between the move and spot wording.
                            this.contentDescription = tr(
                                if (moving) "Move" else "Spot", if (moving) "Mover" else "Identificar",
                                if (moving) "Déplacer" else "Identifier",
                                if (moving) "Mover" else "Identificar", if (moving) "Verschieben" else "Zuordnen")
                        }
                        .testTagId("spot.submit"),
                    enabled = complete,
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = TealDark,
                        contentColor = Color.White,
                        disabledContainerColor = Brand.teal.copy(alpha = 0.38f),
                        disabledContentColor = Color.White,
                    ),
                ) { Text("→", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
            },
            keyboardOptions = KeyboardOptions(keyboardType = channel.keyboard, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onCommit() }),
            singleLine = true,
        )
    }

    // Fixed-height row under the field: the problem text and the place line share one slot.
    // With a place, the place name sits left and the rates note right; otherwise the rates note is centred.
    Row(
        modifier = Modifier.fillMaxWidth().height(30.dp).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A contact problem takes the slot ahead of the place line. The 30dp row height keeps the
        // field from jumping when either one swaps in.
        when {
            problem != null -> Text(
                problem, modifier = Modifier.fillMaxWidth().testTagId("spot.contactProblem"),
                color = Brand.warnText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1)
            // The place check is needed even when the rule asks for place-left, since place.name
            // is read directly below.
            line == SpotChromeRules.PlaceLine.PLACE_LEFT_RATES_RIGHT && place != null -> {
                Text(place.name, modifier = Modifier.weight(1f).testTagId("spot.numberPlace"),
                    color = Color(0xFF4A5C68),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(SpotChromeRules.RATES_NOTE, modifier = Modifier.padding(start = 8.dp)
                    .testTagId("spot.ratesNote"),
                    color = Color(0xFF4A5C68), fontSize = 12.sp, textAlign = TextAlign.End, maxLines = 1)
            }
            else -> Text(SpotChromeRules.RATES_NOTE, modifier = Modifier.fillMaxWidth().testTagId("spot.ratesNote"),
                color = Color(0xFF4A5C68), fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}

/**
 * Phone | Email selector as one segmented pill.
 */
@Composable
private fun ChannelSegments(channel: SpotChannel, onChange: (SpotChannel) -> Unit, modifier: Modifier) {
    Row(
        modifier = modifier
            .height(36.dp)
            .background(Color(0xFFE9EEF1), RoundedCornerShape(50))
            .padding(3.dp)
            .testTagId("spot.channel"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Segments follow the enum's declared order, and each takes an equal share of the pill's
        // width.
        SpotChannel.values().forEach { c ->
            val selected = channel == c
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(30.dp)
                    .background(if (selected) TealDark else Color.Transparent, RoundedCornerShape(50))
                    .clickable(role = Role.RadioButton) { onChange(c) }
                    .semantics {
                        // Together with Role.RadioButton, this lets accessibility services
                        // announce which channel is active.
                        this.selected = selected
                        this.contentDescription = tr(
                            if (c == SpotChannel.PHONE) "Phone" else "Email",
                            if (c == SpotChannel.PHONE) "Teléfono" else "Correo",
                            if (c == SpotChannel.PHONE) "Téléphone" else "Courriel",
                            if (c == SpotChannel.PHONE) "Celular" else "E-mail",
                            if (c == SpotChannel.PHONE) "Telefon" else "E-Mail",
                        )
                    }
                    .testTagId(if (c == SpotChannel.PHONE) "spot.channel.phone" else "spot.channel.email"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    SpotChromeRules.channelLabel(c),
                    color = if (selected) Color.White else Ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Channel seeded once per panel mount from [LocalSpotStartOnEmail] — `remember` (not saveable); see
 * SpotChannel.opening.
 */
@Composable
internal fun rememberSpotChannel(): MutableState<SpotChannel> {
    // The local is read on every composition, but remember has no key, so only the value at first
    // mount seeds the channel. Later changes to LocalSpotStartOnEmail leave an open panel alone.
    val email = LocalSpotStartOnEmail.current
    return remember { mutableStateOf(SpotChannel.opening(email)) }
}

/**
 * Opening channel: email when the panel should start on email, phone otherwise.
 */
internal fun SpotChannel.Companion.opening(startOnEmail: Boolean): SpotChannel =
    if (startOnEmail) SpotChannel.EMAIL else SpotChannel.PHONE

/** Hands pointer input to a swipe-down handler that calls [onCancel] past [SWIPE_DOWN_CANCEL_DP]. */
internal fun Modifier.swipeDownToCancel(onCancel: () -> Unit): Modifier = composed {
    // The threshold is converted to pixels for the current density, e.g. 56dp at density 2.75 is
    // 154px.
    val swipeDownCancelPx = with(LocalDensity.current) { SWIPE_DOWN_CANCEL_DP.dp.toPx() }
    // The handler closure is rebuilt only when the pixel threshold or the cancel callback changes.
    this.pointerInput(Unit, block = remember(swipeDownCancelPx, onCancel) {
        SpotEntryPanelSwipeDownToCancelClosure(swipeDownCancelPx, onCancel)
    })
}

/** System back calls [onCancel] while [enabled]. */
@Composable
internal fun SpotBackCancels(enabled: Boolean, onCancel: () -> Unit) {
    // While disabled, this handler does not intercept back presses, so back goes to the next
    // handler in line.
    BackHandler(enabled = enabled, onBack = { onCancel() })
}
