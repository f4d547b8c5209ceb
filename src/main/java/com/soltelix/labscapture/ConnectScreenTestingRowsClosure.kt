/*
 * Draws switches for status reporting and camera-session recording, and share and delete rows for
 * the recordings PtpRecorder finds on the phone. Both switches hand the matching AppStore update
 * method straight to the switch as its change callback. The recording list is read inside
 * remember, so it is read again only when one of its keys changes, not on every recomposition.
 */
package com.soltelix.labscapture

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Test reporting and PTP recording.
 */
internal class ConnectScreenTestingRowsClosure(
  private val store: AppStore,
  private val context: Context,
  private val showCardTest: MutableState<Boolean>,
) {

  @Composable
  operator fun invoke(scope: ColumnScope) {
    SettingsToggle(
      title = "Report status to the server",
      subtitle = "Lets a test be watched as it runs",
      checked = store.telemetryEnabled,
      onChange = remember(store) { store::updateTelemetryEnabled },
      testTag = "settings.telemetry",
    )
    SettingsDivider()
    SettingsToggle(
      title = "Record camera session",
      subtitle = "For working on a camera we do not have here",
      checked = store.ptpRecordingEnabled,
      onChange = remember(store) { store::updatePtpRecordingEnabled },
      testTag = "settings.ptpRecording",
    )

    // Only show the share/delete rows once there is something to act on. The
    // directory is re-read whenever the recording toggle or the card-test
    // sheet changes.
    val recordingToggle = store.ptpRecordingEnabled
    val sheetOpen = showCardTest.value
    // This counter is only a remember key. Bumping it after deleteAll makes the next line read the
    // directory again, and an empty result hides both rows.
    val deletions = remember { mutableStateOf(0) }
    val recordings = remember(recordingToggle, sheetOpen, deletions.value) { PtpRecorder.recordings(context) }
    if (recordings.isNotEmpty()) {
      SettingsDivider()
      // Only recordings.first() is shared, so the order PtpRecorder.recordings returns decides
      // which file counts as the last one; with three files the subtitle reads "3 kept on this
      // phone".
      SettingsAction(
        title = "Share the last recording",
        subtitle = "${recordings.size} kept on this phone",
        onClick = remember(context, recordings) { { shareExperimentFiles(context, "SMP Labs camera session recording", listOf(recordings.first()), "Share the recording") } },
        testTag = "settings.shareRecording",
      )
      SettingsDivider()
      SettingsAction(
        title = "Delete recordings",
        tint = Stranded,
        onClick = remember(context) { { PtpRecorder.deleteAll(context); deletions.value++ } },
        testTag = "settings.deleteRecordings",
      )
    }
  }
}
