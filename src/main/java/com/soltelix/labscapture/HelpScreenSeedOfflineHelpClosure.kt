package com.soltelix.labscapture

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Seeds the offline help: English always, and the selected language when it is not English. */
internal class HelpScreenSeedOfflineHelpClosure(
    private val appContext: Context,
    private val lang: Lang,
    private val store: HelpOfflineStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // English is seeded first in every case, so English help exists even when the selected
        // language fails.
        HelpAndroid.seedIfNeeded(appContext)                       // EN always
        // The selected language is seeded only when it is not English, so English is never seeded
        // twice.
        if (lang != Lang.EN) HelpAndroid.seedIfNeeded(appContext, store, lang)
    }
}
