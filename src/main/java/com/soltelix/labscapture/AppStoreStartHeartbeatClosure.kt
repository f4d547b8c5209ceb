package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Sends a heartbeat with the current power reading every 45 seconds, ignoring failures, and with it
 * the camera recordings a finished tether session hinted ([RecordingUploader]).
 */
internal class AppStoreStartHeartbeatClosure(
    private val client: ApiClient,
    private val sid: String,
    private val store: AppStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            // runCatching keeps a failed heartbeat from ending the loop. The next one is tried 45
            // seconds later.
            runCatching { client.heartbeat(sid, null, DevicePower.read(store.app)) }
            RecordingUploader.attempt(client, store.event?.id, PtpRecorder.directory(store.app))
            // Cancelling the coroutine stops the loop here.
            delay(45_000)
        }
    }
}
