package com.soltelix.labscapture

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the offline help from the server and logs how it ended, including how many pages
 * were kept and how many were fetched.
 */
internal class HelpScreenRefreshOfflineHelpClosure(
    private val store: HelpOfflineStore,
    private val serverUrl: String,
    private val appContext: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            val fetcher: HelpFetcher = HelpHttpFetcher(serverUrl)
            // The unmetered check is passed twice: once as its value now, and once as a lambda
            // that can be asked again later.
            store.refresh(
                fetcher,
                HelpAndroid.unmetered(appContext),
                true,
            ) { HelpAndroid.unmetered(appContext) }
        }.onSuccess { outcome ->
            Tlog.d(
                "help: refresh ended: ${HelpAndroid.describe(outcome)} " +
                    "(kept ${store.lastReused}, fetched ${store.lastFetched})"
            )
        }.onFailure { Tlog.w("help: refresh threw", it) }
    }
}
