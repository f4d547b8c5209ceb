package com.soltelix.labscapture

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Deferred

/**
 * The budget-then-handoff path for a taken photo.
 *
 * The frame budget is acquired on the calling thread, before anything is posted; the handoff
 * itself runs on the main thread via [deliver]'s `postMain`. The budget is released exactly once:
 * when the save settles (then [deliver]'s `onSaved` or `onNotSaved` runs), when the handoff
 * throws, or when no handler took the photo (then `onNotTaken` runs).
 */
internal object BudgetedHandoff {
    fun deliver(
        budget: FrameBudget,
        handlerOf: () -> (() -> Deferred<Boolean>)?,
        postMain: (() -> Unit) -> Unit,
        beforeHandoff: () -> Unit,
        onSaved: () -> Unit,
        onNotSaved: () -> Unit,
        onNotTaken: () -> Unit
    ) {
        // Acquired on the caller before posting, so the budget already counts the photo while the
        // main-thread work is still queued.
        budget.acquire()
        val held = AtomicBoolean(true)
        // The compare-and-set makes release idempotent. If beforeHandoff throws, both the catch
        // and the finally call it, and the budget is still released once.
        val release = { if (held.compareAndSet(true, false)) budget.release() }
        postMain {
            var taken = false
            try {
                beforeHandoff()
                handlerOf()?.also {
                    // Set before the handler runs. If it or rememberWhenSaved throws, the catch
                    // releases the budget and onNotTaken is skipped.
                    taken = true
                    ImportedFrames.rememberWhenSaved(it(), { release(); onSaved() }, { release(); onNotSaved() })
                }
            } catch (t: Throwable) {
                release()
                // Rethrown after releasing, so the budget is never left held by a failed handoff.
                throw t
            } finally {
                if (!taken) {
                    release()
                    onNotTaken()
                }
            }
        }
    }
}
