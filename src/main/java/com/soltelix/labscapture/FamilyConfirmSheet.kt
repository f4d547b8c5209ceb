/*
 * Shows a confirmation dialog that collects one choice per detected face and then reports the
 * faces to save. Three state maps keyed by faceKey hold the work: the chosen answer, whether the
 * user tapped a chip, and whether a move switch is on. The choices start from familyDefaultChoices
 * for the current roster, and each time the roster changes they are rebuilt by
 * familyUpgradedChoices, which keeps the user's own picks. FamilyFaceRow draws each face using
 * ChoiceChip, and the confirm button turns the included faces' choices into FamilyFace values for
 * onConfirm.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dialog that asks who each detected face is before saving. A face that was
 * already spotted elsewhere is only included when its move switch is on, and
 * never when it already belongs to this family. [onConfirm] fires only on the
 * confirm tap, once every included face has a choice; back only dismisses.
 */
@Composable
fun FamilyConfirmSheet(
    destination: String,
    faces: List<FamilyCandidateFace>,
    roster: FamilyRosterState,
    unmatchedCount: Int = 0,
    onBack: () -> Unit,
    onConfirm: (List<FamilyFace>) -> Unit,
) {
    // Reset if the face set ever changes.
    val faceKeys = faces.map { it.faceKey }
    // remember compares the key list by equality, so the same keys in the same order keep the
    // state even if the face objects are new, while a reordered list resets it. Faces whose
    // default is null get no entry here, so they start undecided.
    val choices = remember(faceKeys) {
        mutableStateMapOf<String, FaceChoice>().apply { putAll(familyDefaultChoices(faces, roster)) }
    }
    // Only the keys matter here, because entries are only ever set to true. The key set is passed
    // to familyUpgradedChoices as the user's picks, so those answers survive a roster change.
    val touched = remember(faceKeys) { mutableStateMapOf<String, Boolean>() }
    // Only already-spotted faces get an entry, and it starts off, so every spotted face begins
    // outside the saved set until its switch is turned on.
    val moveOn = remember(faceKeys) {
        mutableStateMapOf<String, Boolean>().apply {
            faces.forEach { if (it.existingSpot != null) put(it.faceKey, false) }
        }
    }
    // This runs on the first composition and again whenever roster changes by equality. For
    // example, going from Loading to KnownFamily replaces an untouched Unsure with the one
    // suggested member. Both maps are copied before the clear, so the merge reads the old values.
    LaunchedEffect(roster) {
        val hydrated = familyUpgradedChoices(choices.toMap(), touched.keys.toSet(), faces, roster)
        choices.clear()
        choices.putAll(hydrated)
    }

    // A face never spotted before is always included. A spotted face is included only when its
    // person is not already in this roster's family and its move switch is on.
    val included: (FamilyCandidateFace) -> Boolean = { face ->
        if (face.existingSpot == null) true else !isAlreadyInFamily(roster, face) && moveOn[face.faceKey] == true
    }
    val includedFaces = faces.filter(included)
    // Spotted faces that are already in the family fall into neither list: they are not saved and
    // are not counted in the summary.
    val excludedAlreadySpotted = faces.filter { face ->
        face.existingSpot != null && !isAlreadyInFamily(roster, face) && moveOn[face.faceKey] != true
    }

    // Tapping outside the dialog or pressing back goes to onBack, just like the back button, so
    // the choices are never delivered that way.
    AlertDialog(
        onDismissRequest = onBack,
        title = {
            Text(FamilyConfirmWords.title(destination, roster, includedFaces.size))
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Under Loading, defaultChoice gives Unsure and no chips are shown, so the faces
                // already count as decided while this note is up.
                if (roster == FamilyRosterState.Loading) {
                    Text(
                        tr(
                            "Looking up this family...",
                            "Buscando qui\u00e9n est\u00e1 en esta familia\u2026",
                            "Recherche des membres de cette famille\u2026",
                            "Procurando quem est\u00e1 nesta fam\u00edlia\u2026",
                            "Wer zu dieser Familie geh\u00f6rt, wird gesucht\u2026",
                        ),
                        color = Color(0xFF4A5C68),
                        fontSize = 13.sp,
                        modifier = Modifier.testTagId("family.confirm.loading"),
                    )
                }
                if (roster == FamilyRosterState.NewNumber) {
                    Text(
                        FamilyConfirmWords.NEW_NUMBER_NOTE,
                        color = Color(0xFF4A5C68),
                        fontSize = 13.sp,
                        modifier = Modifier.testTagId("family.confirm.newNumberNote"),
                    )
                }
                // key ties each row's composition to its faceKey, so a row's internal state stays
                // with its face when the list changes.
                faces.forEach { face ->
                    key(face.faceKey) {
                        FamilyFaceRow(
                            destination = destination,
                            face = face,
                            roster = roster,
                            choice = choices[face.faceKey],
                            onChoose = { choice ->
                                choices[face.faceKey] = choice
                                touched[face.faceKey] = true
                            },
                            moveSelected = moveOn[face.faceKey] == true,
                            onMoveChanged = { moveOn[face.faceKey] = it },
                            isAlreadyInFamily = isAlreadyInFamily(roster, face),
                        )
                    }
                }
                // unmatchedSentence may return null, and then nothing is shown even for a positive
                // count.
                if (unmatchedCount > 0) {
                    FamilyConfirmWords.unmatchedSentence(unmatchedCount)?.let { sentence ->
                        Text(
                            sentence,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Brand.warnText,
                            modifier = Modifier.testTagId("family.confirm.unmatched"),
                        )
                    }
                }
                // The first excluded face's spot supplies the name and masked destination for the
                // whole summary, even when several spotted faces are left out.
                if (excludedAlreadySpotted.isNotEmpty()) {
                    val representative = excludedAlreadySpotted.first().existingSpot
                    Text(
                        FamilyConfirmWords.summaryLine(
                            includedFaces.size,
                            excludedAlreadySpotted.size,
                            representative?.displayName,
                            representative?.destinationMasked,
                        ),
                        fontSize = 12.sp,
                        color = Color(0xFF4A5C68),
                        modifier = Modifier.testTagId("family.confirm.summary"),
                    )
                }
            }
        },
        confirmButton = {
            val allDecided = includedFaces.isNotEmpty() && includedFaces.all { choices[it.faceKey] != null }
            Button(
                onClick = {
                    // Faces without a choice are left out.
                    onConfirm(
                        includedFaces.mapNotNull { face ->
                            val choice = choices[face.faceKey] ?: return@mapNotNull null
                            // Each choice becomes a FamilyMember tagged with a kind string; only
                            // Person carries an id.
                            val member = when (choice) {
                                is FaceChoice.New -> FamilyMember("new")
                                is FaceChoice.Person -> FamilyMember("person", choice.personId)
                                is FaceChoice.Unsure -> FamilyMember("unsure")
                            }
                            // The point is sent only when there is no detection id. An included
                            // spotted face always has its switch on, so its spotId is always sent;
                            // fresh faces send null.
                            FamilyFace(
                                face.faceKey,
                                face.detectionId,
                                if (face.detectionId == null) face.point else null,
                                member,
                                face.existingSpot?.spotId?.takeIf { moveOn[face.faceKey] == true },
                            )
                        },
                    )
                },
                enabled = allDecided,
                colors = Brand.filledColors(),
                modifier = Modifier.testTagId("family.confirm.spot"),
            ) {
                // The label counts the included faces, whether or not each one has a choice yet; a
                // zero count also leaves the button disabled through allDecided.
                Text(FamilyConfirmWords.confirmButton(includedFaces.size))
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.testTagId("family.confirm.back"),
            ) {
                Text(FamilyConfirmWords.BACK)
            }
        },
    )
}

/**
 * True when the face was already spotted as a person who is a member of the
 * known family roster.
 */
private fun isAlreadyInFamily(roster: FamilyRosterState, face: FamilyCandidateFace): Boolean {
    // A face with no earlier spot, or a spot without a personId, is never treated as a member.
    val personId = face.existingSpot?.personId ?: return false
    // Only a KnownFamily roster can match. While the roster is Loading, Offline or NewNumber, a
    // spotted face is treated as outside the family and gets a move switch.
    return roster is FamilyRosterState.KnownFamily && roster.members.any { it.personId == personId }
}

/**
 * Holds no state of its own: every selection and switch change goes back through onChoose and
 * onMoveChanged to the maps in FamilyConfirmSheet.
 */
@Composable
private fun FamilyFaceRow(
    destination: String,
    face: FamilyCandidateFace,
    roster: FamilyRosterState,
    choice: FaceChoice?,
    onChoose: (FaceChoice) -> Unit,
    moveSelected: Boolean,
    onMoveChanged: (Boolean) -> Unit,
    isAlreadyInFamily: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A face without a thumbnail shows no image, and so has no face test tag either.
            face.thumb?.let { thumb ->
                Image(
                    bitmap = thumb.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(48.dp)
                        .border(2.dp, Teal, RoundedCornerShape(8.dp))
                        .testTagId("family.confirm.face.${face.faceKey}"),
                )
            }
            // The new label appears only for a fresh face when the destination is a new number.
            if (face.existingSpot == null && roster == FamilyRosterState.NewNumber) {
                Text(
                    FamilyConfirmWords.NEW_LABEL,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTagId("family.confirm.newLabel.${face.faceKey}"),
                )
            }
        }

        // A face already in the family gets only this note, with no switch and no chips, which
        // matches its exclusion from the saved list.
        if (face.existingSpot != null && isAlreadyInFamily) {
            Text(
                FamilyConfirmWords.ALREADY_IN_FAMILY,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF4A5C68),
                modifier = Modifier.testTagId("family.confirm.alreadyInFamily.${face.faceKey}"),
            )
        } else {
            // The switch appears only for spotted faces outside the family; turning it on both
            // includes the face and shows its chips.
            if (face.existingSpot != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = moveSelected,
                        onCheckedChange = onMoveChanged,
                        enabled = true,
                        modifier = Modifier.testTagId("family.confirm.move.${face.faceKey}"),
                    )
                    Text(
                        FamilyConfirmWords.alreadySpottedRow(face.existingSpot.displayName, face.existingSpot.destinationMasked),
                        fontSize = 12.sp,
                        modifier = Modifier.testTagId("family.confirm.moveText.${face.faceKey}"),
                    )
                }
            }
            // When a spotted face's switch is off, its chips are hidden, but any choice stays in
            // the map and is ignored at confirm time.
            if (face.existingSpot == null || moveSelected) {
                when (roster) {
                // No chips here; the face keeps its Unsure default until the roster arrives.
                FamilyRosterState.Loading -> Unit

                // No chips for a new number: every face defaults to New, and familyUpgradedChoices
                // resets the faces to that default.
                FamilyRosterState.NewNumber -> Unit
            FamilyRosterState.Offline -> {
                // No roster available, so no member chips.
                Text(FamilyConfirmWords.WHO_IS_THIS, fontSize = 12.sp, color = Color(0xFF4A5C68))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    ChoiceChip(
                        label = FamilyConfirmWords.SOMEONE_NEW,
                        selected = choice is FaceChoice.New,
                        onClick = { onChoose(FaceChoice.New) },
                        tag = "family.confirm.chip.${face.faceKey}.new",
                    )
                    ChoiceChip(
                        label = FamilyConfirmWords.NOT_SURE_LATER,
                        selected = choice is FaceChoice.Unsure,
                        onClick = { onChoose(FaceChoice.Unsure) },
                        tag = "family.confirm.chip.${face.faceKey}.unsure",
                    )
                }
            }
            is FamilyRosterState.KnownFamily -> {
                Text(FamilyConfirmWords.WHO_IS_THIS, fontSize = 12.sp, color = Color(0xFF4A5C68))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each roster member gets a chip, and a member with no first name falls back
                    // to a generic label. A chip is selected only when the choice is a Person with
                    // that member's personId.
                    roster.members.forEach { member ->
                        val label = member.firstName ?: "A family member"
                        ChoiceChip(
                            label = label,
                            selected = choice is FaceChoice.Person && choice.personId == member.personId,
                            onClick = { onChoose(FaceChoice.Person(member.personId)) },
                            tag = "family.confirm.chip.${face.faceKey}.${member.personId}",
                        )
                    }
                    // At the family's ceiling, a new face is shown as
                    // unreachable rather than offered.
                    ChoiceChip(
                        label = FamilyConfirmWords.SOMEONE_NEW,
                        selected = choice is FaceChoice.New,
                        onClick = { if (!roster.full) onChoose(FaceChoice.New) },
                        tag = "family.confirm.chip.${face.faceKey}.new",
                        disabled = roster.full,
                    )
                    // Unsure is always offered, even when the family is full, so each face can
                    // still be decided.
                    ChoiceChip(
                        label = FamilyConfirmWords.NOT_SURE_LATER,
                        selected = choice is FaceChoice.Unsure,
                        onClick = { onChoose(FaceChoice.Unsure) },
                        tag = "family.confirm.chip.${face.faceKey}.unsure",
                    )
                }
                // The reason line is repeated under each face row whenever the family is full.
                if (roster.full) {
                    Text(
                        FamilyConfirmWords.familyFullReason(destination),
                        fontSize = 11.sp,
                        color = Brand.warnText,
                        modifier = Modifier.testTagId("family.confirm.fullReason.${face.faceKey}"),
                    )
                }
            }
            }
            }
        }
    }
}

/**
 * Draws a pill-shaped chip whose colours depend on its state; a disabled chip ignores taps.
 */
@Composable
private fun ChoiceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    tag: String,
    disabled: Boolean = false,
) {
    // disabled is checked first, so a disabled chip that is also selected still shows the disabled
    // colours.
    val background = when {
        disabled -> Color(0xFFE7ECEF)
        selected -> Brand.teal.copy(alpha = 0.18f)
        else -> Color(0xFFF1F4F6)
    }
    val foreground = when {
        disabled -> Color(0xFF9AA6AD)
        selected -> Brand.tealText
        else -> Color(0xFF1B2A33)
    }
    // percent = 50 rounds the corners into a pill. padding comes after clickable, so the padded
    // area also responds to taps.
    Box(
        modifier = Modifier
            .background(background, RoundedCornerShape(percent = 50))
            .clickable(enabled = !disabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTagId(tag),
    ) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = foreground)
    }
}

/**
 * Initial choice for a face: "Not sure / later" while loading or offline,
 * "Someone new" for a new number, and for a known family the single member
 * suggested for this detection, if there is exactly one.
 */
private fun defaultChoice(face: FamilyCandidateFace, roster: FamilyRosterState): FaceChoice? = when (roster) {
    FamilyRosterState.Loading -> FaceChoice.Unsure
    FamilyRosterState.NewNumber -> FaceChoice.New
    FamilyRosterState.Offline -> FaceChoice.Unsure
    is FamilyRosterState.KnownFamily -> {
        // Default to a named family member only when exactly one member is
        // suggested for this detection; otherwise leave the face undecided.
        val detectionId = face.detectionId
        // Without a detection id, there can be no suggestion.
        val suggested = if (detectionId == null) {
            emptyList()
        } else {
            roster.members.filter { it.suggestedFor.contains(detectionId) }
        }
        // For example, two members suggested for the same detection gives null, so the face stays
        // undecided and the confirm button stays disabled until the user picks.
        if (suggested.size == 1) FaceChoice.Person(suggested.single().personId) else null
    }
}

/**
 * Faces whose default is null get no key. If two faces share a faceKey, the later face's default
 * wins.
 */
fun familyDefaultChoices(
    faces: List<FamilyCandidateFace>,
    roster: FamilyRosterState,
): Map<String, FaceChoice> = buildMap {
    faces.forEach { face -> defaultChoice(face, roster)?.let { put(face.faceKey, it) } }
}

/**
 * Recomputes the defaults for the current roster. For a roster other than a
 * new number, choices the user picked are kept (except "Someone new" when the
 * family is full), and an unpicked Unsure is kept where the roster gives no
 * default.
 */
fun familyUpgradedChoices(
    current: Map<String, FaceChoice>,
    picked: Set<String>,
    faces: List<FamilyCandidateFace>,
    roster: FamilyRosterState,
): Map<String, FaceChoice> {
    // The new roster's defaults form the base, and the user's earlier state is laid on top of
    // them.
    val defaults = familyDefaultChoices(faces, roster)
    return buildMap {
        putAll(defaults)
        // For a new number, the result is the defaults alone, so every face becomes New and
        // earlier picks are dropped.
        if (roster == FamilyRosterState.NewNumber) return@buildMap
        faces.forEach { face ->
            val id = face.faceKey
            // A face with no current entry simply keeps its new default, or stays undecided if
            // there is none.
            val userChoice = current[id] ?: return@forEach
            if (id in picked) {
                // A picked New is dropped when the family is full, which leaves the default in its
                // place: a single suggested member, or no entry at all.
                if (
                    !(userChoice == FaceChoice.New &&
                        roster is FamilyRosterState.KnownFamily &&
                        roster.full)
                ) {
                    put(id, userChoice)
                }
            } else if (userChoice == FaceChoice.Unsure && id !in defaults) {
                put(id, FaceChoice.Unsure)
            }
        }
    }
}
