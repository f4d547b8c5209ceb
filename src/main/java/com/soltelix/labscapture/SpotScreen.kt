/*
 * Shows a photo full screen, lets the guest tap a point inside the photo's fitted area, dims
 * everything outside a ring at that point, and collects a destination to send the spot to. The tap
 * is kept in container pixels. On submit it is turned into photo ratios through
 * Letterbox.normalize and passed to onSpot. Only a true result clears the tap and the typed text
 * and adds a label to the spotted list. All UI state lives in remembered state inside SpotScreen,
 * and the helpers below work out the fitted photo rectangle, the ring size and the move menu
 * labels. The optional callbacks decide which of move, print and delete appear, and delete goes
 * through a confirmation dialog first.
 */
package com.soltelix.labscapture

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen where the guest taps a person on the photo and enters where to send it.
 */
@Composable
fun SpotScreen(
    image: Bitmap,
    onSpot: (destination: String, xRatio: Double, yRatio: Double) -> Boolean,
    onBack: () -> Unit,
    spotCount: Int,
    onDelete: (() -> Unit)?,
    /** Position and total, shown as "n of m". */
    position: Pair<Int, Int>?,
    /** A small notice shown at the top. Null when there is nothing to say. */
    plainNotice: String? = null,
    /** Folders this photo can be moved to. Empty hides the move button. */
    availableFolders: List<FolderDto> = emptyList(),
    /** Folder the photo is in now, used to label the menu. */
    currentFolderId: String? = null,
    /** Called with the chosen folder id, or `null` for the first menu option. */
    onMove: ((folderId: String?) -> Unit)? = null,
    /** Null hides the print button. */
    onPrint: (() -> Unit)? = null,
) {
    // Tap point in container pixels, the same space the Image and Canvas fill. Null means no
    // person has been chosen yet, which hides the destination field and the Spot button.
    var tap by remember { mutableStateOf<Offset?>(null) }
    // Size of the tap area as last measured by the gesture block. The Spot button uses it to turn
    // the stored tap into photo ratios, so it must match the size the tap was taken in.
    var containerSize by remember { mutableStateOf(Size.Zero) }
    var destination by remember { mutableStateOf("") }
    // Labels of the destinations that onSpot accepted on this screen, oldest first. The list only
    // grows while the screen stays in composition.
    var spotted by remember { mutableStateOf(listOf<String>()) }
    // Warning text. When it is non-null it replaces the tap hint in the bottom panel.
    var message by remember { mutableStateOf<String?>(null) }
    var confirmingDelete by remember { mutableStateOf(false) }
    var movePickerOpen by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current

    // Recomputed on every recomposition, so on each keystroke. A null result disables the Spot
    // button and drops the label from its text.
    val destLabel = ContactInput.any(destination)
    // Bitmap size in pixels. The fitted rectangle and the ring radius are both worked out from it.
    val imageSize = PhotoSize(image.width.toFloat(), image.height.toFloat())

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Keyed on image, so the gesture block restarts and measures again when a different bitmap
        // is passed in.
        Box(
            Modifier.fillMaxSize().pointerInput(image) {
                // Records the size as soon as the block starts, before any tap arrives.
                containerSize = Size(size.width.toFloat(), size.height.toFloat())
                detectTapGestures { tapped ->
                    val sized = Size(size.width.toFloat(), size.height.toFloat())
                    // Size is read again on each tap, so a resize since the block started is
                    // picked up.
                    containerSize = sized
                    val rect = imageRect(imageSize, sized)
                    // Only taps inside the letterboxed photo count. Taps on the black bars around
                    // it are refused.
                    if (Rect(rect.left, rect.top, rect.right, rect.bottom).contains(tapped)) {
                        tap = tapped
                        message = null
                    } else {
                        // An outside tap leaves any earlier tap and its ring in place and only
                        // shows this warning.
                        message = "That is outside the photo."
                    }
                }
            },
        ) {
            // Fit scaling letterboxes the bitmap inside the box. imageRect reproduces the same
            // placement through Letterbox.fit for hit testing and ring size.
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // Copied into a local val so the delegated state can be smart cast to non-null inside
            // the Canvas lambda.
            val here = tap
            if (here != null) {
                Canvas(Modifier.fillMaxSize()) {
                    // Radius comes from the fitted photo rather than the whole canvas, so it
                    // follows the photo's on-screen size.
                    val radius = ringRadius(imageSize, size)
                    // Dim everything except a circular window around the tap.
                    val window = Path().apply {
                        // With even-odd filling, the area covered by both the rectangle and the
                        // oval counts twice and stays unfilled, which cuts the clear window out of
                        // the dim layer.
                        fillType = PathFillType.EvenOdd
                        addRect(Rect(0f, 0f, size.width, size.height))
                        addOval(
                            Rect(
                                here.x - radius,
                                here.y - radius,
                                here.x + radius,
                                here.y + radius,
                            ),
                        )
                    }
                    // Black at 0.55 alpha over everything outside the window.
                    drawPath(window, Color.Black.copy(alpha = 0.55f))
                    // Outline of the window.
                    drawCircle(
                        color = Teal,
                        radius = radius,
                        center = here,
                        style = Stroke(width = 10f),
                    )
                }
            }
        }

        Column(
            Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // With position (3, 12) this reads "3 of 12".
            if (position != null) {
                // Translucent so it reads without blocking the photo it is describing.
                Text(
                    "${position.first} of ${position.second}",
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                        .testTagId("spot.position"),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Left out entirely when null, so no empty pill is drawn.
            if (plainNotice != null) {
                Text(
                    plainNotice,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                        .testTagId("spot.plainNotice"),
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 11.sp,
                )
            }
        }

        // imePadding lifts the panel above the soft keyboard, so the destination field stays
        // visible while typing.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .imePadding()
                .background(Color.White.copy(alpha = 0.94f))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The message takes priority. The hint shows only when there is no message and no tap,
            // and after a valid tap neither shows.
            if (message != null) {
                // message is delegated state and cannot be smart cast, hence the fallback.
                Text(message ?: "", color = Color(0xFFB26A00), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            } else if (tap == null) {
                Text(
                    if (spotted.isEmpty()) "Tap the person you want to spot" else "Tap someone else, or go back to the photos",
                    color = Color(0xFF4A5C68),
                    fontSize = 13.sp,
                )
            }
            // Newest first, at most three: with spotted a, b, c, d the rows read d, c, b.
            spotted.takeLast(3).reversed().forEach { name ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(16.dp), tint = Teal)
                    Text("  $name", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Weighted spacer that pushes the "spotted" tag to the right edge.
                    Box(Modifier.weight(1f))
                    Text("spotted", color = Color(0xFF4A5C68), fontSize = 11.sp)
                }
            }
            // The field and the button exist only once a tap inside the photo has been stored.
            if (tap != null) {
                OutlinedTextField(
                    value = destination,
                    onValueChange = { destination = it },
                    modifier = Modifier.fillMaxWidth().testTagId("spot.destination"),
                    label = { Text("Their email, or a phone number") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Done,
                    ),
                )
                // The handler returns early when there is no tap or when Letterbox.normalize gives
                // null. In either case nothing is sent.
                Button(
                    onClick = {
                        val here = tap ?: return@Button
                        val normalized = Letterbox.normalize(
                            here.x, here.y, imageSize, PhotoSize(containerSize.width, containerSize.height),
                        ) ?: return@Button
                        if (onSpot(destination, normalized.first.toDouble(), normalized.second.toDouble())) {
                            // Records the label from the composition this handler was built in,
                            // falling back to the raw text. State is cleared only when onSpot
                            // reports success, so a false result keeps the tap and the typed text
                            // for another try.
                            spotted = spotted + (destLabel ?: destination)
                            destination = ""
                            tap = null
                            message = null
                            // Closes the keyboard after a successful spot.
                            focus.clearFocus()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTagId("spot.submit"),
                    enabled = destLabel != null,
                    colors = ButtonDefaults.buttonColors(containerColor = Teal),
                ) {
                    Text(if (destLabel != null) "Spot > $destLabel" else "Spot", fontWeight = FontWeight.Bold)
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each action button clears focus first, so the keyboard is dismissed before the
                // callback or popup runs.
                OutlinedButton(
                    onClick = {
                        focus.clearFocus()
                        onBack()
                    },
                    modifier = Modifier.weight(1f).testTagId("spot.back"),
                ) {
                    Text("Back to the photos")
                }
                // The move button needs both a non-empty folder list and a handler.
                if (availableFolders.isNotEmpty() && onMove != null) {
                    Box {
                        OutlinedButton(
                            onClick = {
                                focus.clearFocus()
                                movePickerOpen = true
                            },
                            modifier = Modifier.testTagId("spot.move"),
                        ) {
                            Text("Move to another")
                        }
                        DropdownMenu(
                            expanded = movePickerOpen,
                            onDismissRequest = { movePickerOpen = false },
                        ) {
                            // The first entry passes null to onMove. moveLabel names it Main and
                            // ticks it when currentFolderId is null.
                            DropdownMenuItem(
                                text = { moveLabel(currentFolderId) },
                                onClick = {
                                    movePickerOpen = false
                                    onMove(null)
                                },
                            )
                            HorizontalDivider()
                            // Every folder is listed, the current one included, and
                            // folderItemLabel ticks that one. Each item's test tag carries the
                            // folder id.
                            availableFolders.forEach { folder ->
                                DropdownMenuItem(
                                    text = { folderItemLabel(currentFolderId, folder) },
                                    onClick = {
                                        movePickerOpen = false
                                        onMove(folder.id)
                                    },
                                    modifier = Modifier.testTagId("spot.moveTo.${folder.id}"),
                                )
                            }
                        }
                    }
                }
                if (onPrint != null) {
                    OutlinedButton(
                        onClick = {
                            focus.clearFocus()
                            onPrint()
                        },
                        modifier = Modifier.testTagId("spot.print"),
                    ) {
                        Text("Print")
                    }
                }
                // Delete only opens the confirmation dialog. onDelete runs from the dialog's
                // confirm button.
                if (onDelete != null) {
                    OutlinedButton(
                        onClick = {
                            focus.clearFocus()
                            confirmingDelete = true
                        },
                        modifier = Modifier.testTagId("spot.delete"),
                    ) {
                        Text("Delete", color = Color(0xFFB3261E))
                    }
                }
            }
        }
    }

    // Drawn outside the main Box, so it covers the whole screen. Dismissing or cancelling just
    // clears the flag.
    if (confirmingDelete) {
        // With spotCount 1 the text reads "1 spotted guest", and with 3 it reads "3 spotted
        // guests". At zero the gallery sentence is left out.
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            // Mention how many guests the photo reaches, when there are any.
            title = { Text("Delete this photo?") },
            text = {
                Text(
                    if (spotCount > 0)
                        "It goes from the dashboard too, and disappears from the gallery of $spotCount spotted ${if (spotCount == 1) "guest" else "guests"}. This cannot be undone."
                    else
                        "It goes from the dashboard too. This cannot be undone.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmingDelete = false
                    onDelete?.invoke()
                }) {
                    Text("Delete", color = Color(0xFFB3261E), fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingDelete = false }) { Text("Cancel") }
            },
        )
    }
}

/** The on-screen footprint of the photo within the container (letterbox-aware). */
private fun imageRect(imageSize: PhotoSize, container: Size): androidx.compose.ui.geometry.Rect {
    // Letterbox.fit gives the placement as x, y, width and height in container pixels. Here it
    // becomes left, top, right and bottom.
    val r = Letterbox.fit(imageSize, PhotoSize(container.width, container.height))
    return androidx.compose.ui.geometry.Rect(r.x, r.y, r.x + r.width, r.y + r.height)
}

/** Ring size scaled to the photo, floored at 90 px. */
private fun ringRadius(imageSize: PhotoSize, container: Size): Float {
    val rect = imageRect(imageSize, container)
    // 16% of the shorter side of the fitted photo, never below 90. A 1080 by 810 fit gives 129.6,
    // while a 400 by 300 fit gives 48 and is raised to 90.
    return maxOf(90f, minOf(rect.width, rect.height) * 0.16f)
}

/** The move menu's first entry: the event's main photos, ticked when the photo is there. */
@Composable
private fun moveLabel(currentFolderId: String?) = Text(if (currentFolderId == null) "✓ Main" else "Main")

/** A folder's entry in the move menu, ticked when the photo is in it. */
@Composable
private fun folderItemLabel(currentFolderId: String?, folder: FolderDto) =
    Text(if (folder.id == currentFolderId) "✓ ${folder.name}" else folder.name)
