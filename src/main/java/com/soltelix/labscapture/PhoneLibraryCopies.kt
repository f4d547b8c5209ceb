package com.soltelix.labscapture

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Optionally copies the captured photos into the phone's own library.
 *
 * The heart of it is [offer]. A photo qualifies when [SaveToPhone.shouldSave]
 * allows it for its origin and the switch, [storedInRoll] reports the roll
 * holds it, and it was [queued]. A qualifying photo is read from the roll and
 * then written to the phone's library, on [lane].
 *
 * A copy is only ever convenience. Failure is logged and reported through
 * [onFailed], and changes nothing that was captured.
 */
class PhoneLibraryCopies(
    private val scope: CoroutineScope,
    private val saver: () -> PhotoLibrarySaver,
    private val lane: CoroutineDispatcher,
    private val mainLane: CoroutineDispatcher,
    private val onFailed: (String) -> Unit,
) {

    /**
     * Starts a copy of the photo into the phone's library, when it belongs
     * there, and returns whether a copy was started.
     *
     * When the roll could not store the photo, the roll's failure is reported
     * instead (if [stillWanted]) and no copy starts. [stillWanted] is checked
     * on [lane] before [read] runs; a null from [read] means the roll no longer
     * holds the photo and nothing is copied.
     */
    fun offer(
        origin: PhotoOrigin,
        switchOn: Boolean,
        storedInRoll: Boolean,
        queued: Boolean,
        eventName: String,
        capturedAtMillis: Long,
        read: () -> ByteArray?,
        stillWanted: () -> Boolean = { true },
    ): Boolean {
        // Checked first, so a roll failure is reported only for photos that would have been
        // copied.
        if (!SaveToPhone.shouldSave(origin, switchOn)) return false
        if (!storedInRoll) {
            // Nothing in the roll to copy; report the roll's failure instead,
            // on the lane like the copy below.
            runCatching {
                // The outer runCatching keeps a failure to launch from reaching the caller; offer
                // still returns false.
                scope.launch(lane) {
                    runCatching {
                        // Evaluated on lane when the report runs, not when offer is called.
                        if (stillWanted()) {
                            failed(ROLL_FAILED, SaveToPhone.ROLL_FAILED_NOTICE)
                        }
                    }.onFailure { rethrowIfCancelled(it, "the roll failure report itself failed") }
                }
            }.onFailure { Tlog.w("library copy: could not report a roll failure", it) }
            return false
        }
        if (!queued) return false
        // True means the copy was launched, not that it finished or succeeded.
        return runCatching {
            scope.launch(lane) {
                copy(eventName, capturedAtMillis, read, stillWanted)
            }
        }.onFailure { Tlog.w("library copy: could not start", it) }.isSuccess
    }

    private suspend fun copy(
        eventName: String,
        capturedAtMillis: Long,
        read: () -> ByteArray?,
        stillWanted: () -> Boolean,
    ) {
        runCatching {
            // Leaving here is silent: no failure notice is shown.
            if (!stillWanted()) return@runCatching
            val bytes = read()
            if (bytes == null) {
                Tlog.d("library copy: the roll no longer holds this photo, nothing to copy")
                return@runCatching
            }
            val name = SaveToPhone.displayName(eventName, capturedAtMillis)
            // saver() is called on lane for each copy, only after the bytes are read.
            when (val result = saver().save(bytes, name)) {
                is LibrarySaveResult.Saved -> Unit
                is LibrarySaveResult.Failed -> failed(result.reason)
            }
        }.onFailure { failure ->
            rethrowIfCancelled(failure, null)
            // Cancellation has already been rethrown above, so only a real fault reaches the
            // notice.
            failed(failure.toString())
        }
    }

    /**
     * A roll failure passes its own notice; every other failure uses the default one.
     */
    private suspend fun failed(reason: String, notice: String = SaveToPhone.FAILED_NOTICE) {
        Tlog.w("library copy failed: $reason")
        runCatching {
            // onFailed always runs on mainLane, whichever lane reported the failure.
            withContext(mainLane) { onFailed(notice) }
        }.onFailure { rethrowIfCancelled(it, "the failure notice itself failed") }
    }

    /**
     * Rethrows cancellation and otherwise logs [failure] with [detail]. A null
     * [detail] logs nothing, for callers that report the fault's text
     * themselves.
     */
    private fun rethrowIfCancelled(failure: Throwable, detail: String?) {
        // Without this, runCatching would swallow cancellation and the coroutine would carry on as
        // if not cancelled.
        if (failure is CancellationException) throw failure
        if (detail != null) Tlog.w("library copy: $detail", failure)
    }

    private companion object {
        const val ROLL_FAILED = "the roll could not store the photo"
    }
}
