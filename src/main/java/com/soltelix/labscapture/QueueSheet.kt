package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// ===============  QUEUE DETAILS  ===============
//
// Bottom sheet showing what is waiting to sync, the current sync status and
// the items in the queue. It only renders the store's queue snapshot.
@Composable
fun QueueSheet(store: AppStore, onDismiss: () -> Unit) {
    val q = store.queueState
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val stuck = q.headAttempts > 0

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Sync", color = Ink, fontSize = 20.sp,
                fontWeight = FontWeight.Bold)

            SheetHeading("Queue")
            LabeledValue("Waiting to send", q.pending.toString())

            // Break the count down, but only when there is something to break
            // down -- "2 uploads" reads as information, "0 spots" as noise.
            if (q.uploads > 0) LabeledValue("Photos", q.uploads.toString())
            if (q.spots > 0) LabeledValue("Spots", q.spots.toString())
            if (q.deletes > 0) LabeledValue("Deletes", q.deletes.toString())

            // One sentence about ordering, shown even when the queue is empty.
            Footnote("Items send in order, oldest first. A photo that " +
                "will not send holds up the ones behind it.")

            SheetHeading("Status")
            when {
                q.offline -> StatusLine(
                    Icons.Filled.CloudOff, "Offline. Still queued, still trying.", Amber)
                stuck -> StatusLine(Icons.Filled.Warning,
                    "Retrying the oldest item (attempt ${q.headAttempts + 1})", Stranded)
                q.draining -> StatusLine(Icons.Filled.Upload,
                    q.currentLabel?.let { "Sending $it" } ?: "Sending", Teal)
                q.pending == 0 -> StatusLine(Icons.Filled.CheckCircle, "Everything sent", Teal)
                else -> StatusLine(Icons.Filled.PauseCircle, "Waiting for a connection", Amber)
            }

            // A filling bar for the upload currently in flight.
            if (q.currentUploadId != null) {
                LinearProgressIndicator(
                    progress = { q.currentProgress.toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    color = Teal)
            }
            q.lastError?.let {
                Text(it, modifier = Modifier.padding(top = 4.dp),
                    color = Stranded, fontSize = 12.sp)
            }

            if (q.items.isNotEmpty()) {
                SheetHeading("In the queue")
                Column(
                    Modifier.fillMaxWidth().heightIn(max = 320.dp)
                        .background(Color.White, androidx.compose.foundation
                            .shape.RoundedCornerShape(10.dp)),
                ) {
                    q.items.forEachIndexed { i, it ->
                        if (i > 0) HorizontalDivider()
                        Row(
                            Modifier.fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 9.dp)
                                .testTagId("queue.item.$i"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Colour the kind.
                            Text(kindWord(it.kind),
                                modifier = Modifier
                                    .background(kindColor(it.kind),
                                        androidx.compose.foundation.shape
                                            .RoundedCornerShape(4.dp))
                                    .padding(horizontal = 5.dp, vertical = 2.dp),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold)
                            Text("  ${it.label}",
                                modifier = Modifier.weight(1f),
                                color = Ink, fontSize = 13.sp,
                                maxLines = 1)
                            // Show the retry count, or mark the head item
                            // while the queue is sending.
                            if (it.attempts > 0) {
                                Text("retry ${it.attempts}",
                                    color = Stranded, fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold)
                            } else if (i == 0 && q.draining) {
                                Text("sending", color = Teal, fontSize = 11.sp)
                            }
                        }
                    }
                }
                // Only say this if we are not already showing the whole thing.
                if (q.pending > q.items.size) {
                    Footnote("and ${q.pending - q.items.size} more behind these.")
                }
            }
        }
    }
}

private fun kindWord(kind: OpKind): String = when (kind) {
    OpKind.UPLOAD -> "PHOTO"
    OpKind.SPOT -> "SPOT"
    OpKind.DELETE -> "DELETE"
    OpKind.CREATE_EVENT -> "EVENT"
    OpKind.MOVE -> "MOVE"
    OpKind.GROUP -> "GROUP"
    OpKind.MANUAL_SHARE -> "SHARE"
}

private fun kindColor(kind: OpKind): Color = when (kind) {
    OpKind.UPLOAD -> Teal
    OpKind.SPOT -> TealDark
    OpKind.DELETE -> Stranded
    OpKind.CREATE_EVENT -> Ink
    OpKind.MOVE -> TealDark
    OpKind.GROUP -> TealDark
    OpKind.MANUAL_SHARE -> Teal
}

// ===============  SUBVIEWS  ===============

@Composable
private fun SheetHeading(text: String) {
    Text(text.uppercase(Locale.ROOT),
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
        color = Color(0xFF4A5C68), fontSize = 11.sp,
        fontWeight = FontWeight.Bold)
}

@Composable
private fun LabeledValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Ink, fontSize = 14.sp)
        Box(Modifier.weight(1f))
        Text(value, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Footnote(text: String) {
    Text(text, modifier = Modifier.padding(top = 4.dp),
        color = Color(0xFF4A5C68), fontSize = 11.sp)
}

@Composable
private fun StatusLine(icon: ImageVector, text: String, tint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        Text("  $text", color = Ink, fontSize = 14.sp)
    }
}
