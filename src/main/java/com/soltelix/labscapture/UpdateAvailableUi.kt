package com.soltelix.labscapture

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

/**
 * The opt-in nudge to a newer build, shown while the store holds an update
 * offer. "Later" and dismissing snooze it; it is never forced.
 *
 * "Update now" opens the offer's target URL in the browser rather than
 * installing anything itself.
 */
@Composable
fun UpdateAvailableDialog(store: AppStore) {
    // With no offer held, nothing is composed, so no dialog shows.
    val offer = store.updateOffer ?: return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { store.snoozeUpdate() },
        title = { Text(stringResource(R.string.update_title)) },
        text = { Text(stringResource(R.string.update_message, offer.version)) },
        confirmButton = {
            TextButton(
                onClick = {
                    val target = store.updateTarget()
                    store.snoozeUpdate()
                    if (target != null) {
                        // startActivity throws when no app handles the URL. The failure is
                        // swallowed, and the offer has already been snoozed either way.
                        runCatching {
                            // FLAG_ACTIVITY_NEW_TASK lets the launch work when LocalContext is not
                            // an Activity.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(target))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    }
                },
                modifier = Modifier.thumbHeight().testTagId("update.now"),
            ) { Text(stringResource(R.string.update_now)) }
        },
        dismissButton = {
            TextButton(
                onClick = { store.snoozeUpdate() },
                modifier = Modifier.thumbHeight().testTagId("update.later"),
            ) { Text(stringResource(R.string.update_later)) }
        },
    )
}
