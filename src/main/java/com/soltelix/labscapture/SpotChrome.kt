/*
 * Builds the Compose chrome around an open photo while spotting people in it. rememberSpotExtras
 * reads per-photo state from AppStore once per composition and packs it into SpotExtras: the
 * upload flag, highlight controls that exist only while an event is open, and a quick-share
 * callback. SpotHeader draws the close button, the title with position and face count, and the
 * upload icon from those extras. SpotBrowseLines shows either face-detection trouble or guidance
 * text, then an optional message and up to two outcome-coloured chips. Titles, counts, share
 * decisions and guidance wording are decided by the rules objects and guidanceFor, so the
 * composables mostly arrange their results.
 */
package com.soltelix.labscapture

import android.graphics.Bitmap
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val HeaderGrey = Color(0xFF4A5C68)
private val HairlineGrey = Color(0xFFDDE5EA)
private val SpottedGreen = Color(0xFF2E7D32)
/**
 * Sending chips reuse the header grey, so changing HeaderGrey also recolours the sending spinner
 * and chip fill.
 */
private val SendingGrey = HeaderGrey

/** Builds the open photo's extras: upload state, highlight controls while an
 *  event is open, and the share action for the branded bitmap. */
@Composable
fun rememberSpotExtras(
    store: AppStore,
    rollItemId: String?,
    serverPhotoId: String?,
    serverListValue: Boolean?,
    fileName: String?,
    brandedBitmap: Bitmap?,
    served: BrandedMedia.Served?,
): SpotExtras {
    // The context is captured here because the share callback runs outside composition and needs
    // it for Toasts and the share closure.
    val context = LocalContext.current
    // This scope is tied to the composition, so a share still running is cancelled when this UI
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Both lookups accept either identifier, so a photo known only locally or only on the server
    // still gets a highlight state and any refusal.
    val highlight = store.highlightState(rollItemId, serverPhotoId, serverListValue)
    val refusal = store.highlightRefusal(rollItemId, serverPhotoId)
    // Highlight is null when no event is open, so callers can hide the controls entirely. onToggle
    // computes the next state from the value read at composition time and prefers rollItemId over
    // serverPhotoId; with both null, a tap does nothing.
    return SpotExtras(
        fileName = fileName,
        uploaded = SpotChromeRules.uploaded(serverPhotoId),
        highlight = if (store.event != null) HighlightUi(
            state = highlight,
            refusal = refusal,
            onToggle = { val next = SpotChromeRules.nextHighlight(highlight)
                if (rollItemId != null) store.setHighlighted(rollItemId, next)
                else if (serverPhotoId != null) store.setHighlightedByServerId(serverPhotoId, next) },
            onAcknowledgeRefusal = { store.acknowledgeHighlightRefusal(rollItemId, serverPhotoId) },
        ) else null,
        onQuickShare = share@{
            // The decision only needs to know whether a bitmap exists, not the bitmap itself, plus
            // the served media info.
            val decision = QuickShareRules.decide(brandedBitmap != null, served)
            // An Unavailable decision carries its own wording, which is shown instead of sharing.
            if (decision is QuickShareRules.Decision.Unavailable) {
                Toast.makeText(context, decision.words, Toast.LENGTH_LONG).show()
                return@share
            }
            // This check is still needed after an allowed decision because the decision does not
            // smart-cast brandedBitmap to non-null; the generic unavailable wording covers it.
            val bmp = brandedBitmap ?: run {
                Toast.makeText(context, QuickShareRules.UNAVAILABLE_WORDS, Toast.LENGTH_LONG).show()
                return@share
            }
            // The closure object is passed as the coroutine block, so it runs in the composition
            // scope with the bitmap and file name fixed at tap time.
            scope.launch(block = SpotChromeSharePhotoClosure(context, bmp, fileName))
        },
    )
}

/** Header: close button, file name with position and face count, upload status icon. */
@Composable
fun SpotHeader(
    position: Pair<Int, Int>?,
    extras: SpotExtras,
    people: PhotoFaces,
    showCount: Boolean,
    onClose: () -> Unit,
    panelOpen: Boolean = false,
) {
    // The string is resolved here because stringResource is composable and cannot be called inside
    // the semantics block.
    val closePhoto = stringResource(R.string.spot_close_photo)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .heightIn(min = 56.dp)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // This is a 48 dp circular touch target whose accessible name comes from semantics, which
        // is why the inner icon has no description.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.White)
                .border(1.dp, HairlineGrey, CircleShape)
                .clickable(role = Role.Button, onClick = onClose)
                .semantics { contentDescription = closePhoto }
                .testTagId("spot.back"),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Close, null, Modifier.size(22.dp), tint = Ink) }

        // weight(1f) gives the title column all the width left between the two 48 dp boxes.
        Column(
            Modifier.weight(1f).padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Panel open: panel title; otherwise the header title.
            val head = if (panelOpen) SpotChromeRules.panelTitle(extras.fileName, position)
            else SpotChromeRules.headerTitle(extras.fileName, position)
            // Shortening is done by middleEllipsis, so both ends of the name stay visible; Clip
            // then cuts anything still too wide on the single line.
            Text(
                SpotChromeRules.middleEllipsis(head),
                Modifier.testTagId("spot.fileName"),
                color = Ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Clip, maxLines = 1, // single line
            )
            // Face count, only when asked for and faces are drawn.
            val count = if (showCount && !people.looking && people.drawable.isNotEmpty())
                // The count is only built from faces already drawn and never while detection is
                // still looking; with no drawable faces, no count appears.
                SpottingRules.countLabel(SpottingRules.spottingCount(SpottingRules.facesOf(people.drawable), 0))
            else null
            // With the panel open, the subtitle row is left out, so neither position nor count
            // shows; the panel title covers that role.
            if (!panelOpen) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Position is skipped when the title itself already states it, to avoid
                    // repeating it.
                    if (position != null && !SpotChromeRules.positionIsTitle(extras.fileName, position)) {
                        Text(
                            SpotChromeRules.positionText(position),
                            Modifier.testTagId("spot.position"),
                            color = HeaderGrey, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                    if (count != null) {
                        // This condition must match the one above so the separator appears only
                        // when a position text actually sits before the count.
                        if (position != null && !SpotChromeRules.positionIsTitle(extras.fileName, position))
                            Text(" · ", color = HeaderGrey, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            count,
                            Modifier.testTagId("spot.count"),
                            color = TealDark, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        // Upload status: teal check when uploaded, grey cloud-upload icon when not.
        Box(
            Modifier
                .size(48.dp)
                .semantics { contentDescription = SpotChromeRules.uploadWords(extras.uploaded) }
                .testTagId("spot.uploadStatus"),
            contentAlignment = Alignment.Center,
        ) {
            // uploaded comes from SpotChromeRules.uploaded(serverPhotoId), so this icon tracks
            // whether a server id exists. The icons have null descriptions because the Box
            // semantics supplies the words.
            if (extras.uploaded) {
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(28.dp), tint = Teal)
            } else {
                Icon(Icons.Outlined.CloudUpload, null, Modifier.size(28.dp), tint = HeaderGrey)
            }
        }
    }
}

/** Guidance (or face trouble) with its hint, the message line, and the two
 *  newest spotted chips coloured by outcome. */
@Composable
fun SpotBrowseLines(
    people: PhotoFaces,
    locallySpotted: Set<String>,
    spotted: List<SpottedChip>,
    spotOutcomes: Map<String, SpotOutcome>,
    message: String?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 10.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Copied to a local so the null check smart-casts for the Text below.
        val trouble = people.trouble
        if (trouble != null) {
            // Face detection trouble replaces the guidance lines.
            Text(
                trouble,
                Modifier.testTagId("spot.faceTrouble"),
                color = Brand.warnText, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
        } else {
            // A face counts as spottable only if it has no spot and has not been spotted locally.
            // For example, with 3 drawn faces, one already spotted and one in locallySpotted,
            // spottable is 1.
            val guidance = guidanceFor(
                looking = people.looking,
                drawn = people.drawable.size,
                spottable = people.drawable.count {
                    it.spot == null && it.detectionId !in locallySpotted
                },
                spotted = spotted.isNotEmpty(),
            )
            Text(
                guidance, Modifier.testTagId("spot.guidance"),
                color = TealDark, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(
                SpotChromeRules.GUIDANCE_HINT, Modifier.testTagId("spot.guidance.hint"),
                color = TealDark, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
        }
        // The message line shows in both branches, under trouble or under guidance.
        if (message != null) {
            Text(
                message, color = Brand.warnText, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
        }
        // With spotted [a, b, c], takeLast(2) gives [b, c] and reversed gives [c, b], so index 0
        // and tag spot.spottedChip.0 always mean the newest chip.
        if (spotted.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only the newest two chips, newest first.
                spotted.takeLast(2).reversed().forEachIndexed { n, chip ->
                    SpottedChipView(n, chip, spotOutcomes)
                }
            }
        }
    }

}

@Composable
private fun SpottedChipView(n: Int, chip: SpottedChip, chipStates: Map<String, SpotOutcome>) {
    // State is looked up by the chip's opId in the outcomes map.
    val state = SpotChipState.of(chip.opId, chipStates)
    // SPOTTED and ALREADY_SPOTTED share the green fill; each state gets a light tint of its accent
    // colour.
    val fill = when (state) {
        SpotChipState.SPOTTED, SpotChipState.ALREADY_SPOTTED -> SpottedGreen.copy(alpha = 0.15f)
        SpotChipState.NOT_SPOTTED -> Brand.warnText.copy(alpha = 0.12f)
        SpotChipState.SENDING -> SendingGrey.copy(alpha = 0.12f)
    }
    // The row's content description joins the state words and the label, so screen readers hear
    // both as one item.
    Row(
        Modifier
            .background(fill, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .testTagId("spot.spottedChip.$n")
            .semantics { contentDescription = "${state.words}, ${chip.label}" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Sending shows a 14 dp spinner instead of a 16 dp icon. This when is exhaustive, so a new
        // SpotChipState value must be handled here and in the fill above.
        when (state) {
            SpotChipState.SPOTTED, SpotChipState.ALREADY_SPOTTED ->
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(16.dp), tint = SpottedGreen)
            SpotChipState.NOT_SPOTTED ->
                Icon(Icons.Filled.Warning, null, Modifier.size(16.dp), tint = Brand.warnText)
            SpotChipState.SENDING ->
                CircularProgressIndicator(Modifier.size(14.dp), color = SendingGrey, strokeWidth = 2.dp)
        }
        // Only NOT_SPOTTED uses the warning colour for its state word; the other states use Ink.
        Text(
            state.words,
            Modifier
                .padding(start = 4.dp)
                .testTagId("spot.spottedChip.$n.state"),
            color = if (state == SpotChipState.NOT_SPOTTED) Brand.warnText else Ink,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // The label alone ellipsizes, so a long name shortens while the icon and state word stay
        // whole.
        Text(
            chip.label,
            Modifier.padding(start = 4.dp),
            color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

/** The guidance line: still looking, someone left to tap, or everyone drawn already spotted. */
private fun guidanceFor(looking: Boolean, drawn: Int, spottable: Int, spotted: Boolean): String = when {
    // Branch order matters: looking wins even if chips exist. For example, not looking with drawn
    // 2 and spottable 0 gives "Tap someone else", while drawn 0 and no chips falls through to "Tap
    // the person". Each branch passes tr the same sentence in five languages.
    looking -> tr("Looking for faces…", "Buscando rostros…", "Recherche de visages…", "Procurando rostos…", "Gesichter werden gesucht…")
    spotted || (drawn > 0 && spottable == 0) -> tr(
        "Tap someone else, or go back to the photos",
        "Toque a otra persona, o vuelva a las fotos",
        "Touchez quelqu’un d’autre, ou revenez aux photos",
        "Toque em outra pessoa, ou volte para as fotos",
        "Tippen Sie auf jemand anderen, oder gehen Sie zurück zu den Fotos",
    )
    else -> tr(
        "Tap the person you want to spot",
        "Toque a la persona que quiere identificar",
        "Touchez la personne à repérer",
        "Toque na pessoa que você quer identificar",
        "Tippen Sie auf die Person, die Sie zuordnen möchten",
    )
}
