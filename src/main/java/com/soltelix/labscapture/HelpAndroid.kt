package com.soltelix.labscapture

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream

/**
 * Android-side helpers for Help: WebView availability, the download policy, where
 * the held copy lives and the bundled seed.
 *
 * All of it is a graceful no-op: on any failure these return false instead of
 * throwing.
 */
object HelpAndroid {

    /**
     * True when the system has a WebView package to render with.
     */
    fun webViewAvailable(): Boolean = try {
        // Catching Throwable rather than Exception also turns errors from the WebView provider
        // into "unavailable".
        WebView.getCurrentWebViewPackage() != null
    } catch (_: Throwable) {
        false
    }

    /**
     * May this refresh download? True only when the active network has both the
     * INTERNET and NOT_METERED capabilities. Anything we cannot confirm counts as
     * metered.
     */
    fun unmetered(context: Context): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm?.activeNetwork
        // With no active network or no capabilities, caps is null and both checks come out false,
        // so nothing downloads.
        val caps = network?.let { cm?.getNetworkCapabilities(it) }
        mayDownload(
            hasInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            notMetered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true,
        )
    } catch (_: Throwable) {
        false
    }

    /**
     * The pure half of [unmetered]: download only with internet on an unmetered
     * link. Kept free of `Context`; the `ConnectivityManager` query is above, the
     * decision is here.
     */
    fun mayDownload(hasInternet: Boolean, notMetered: Boolean): Boolean = hasInternet && notMetered

    /** Where the held copy lives. The single source of the directory name. */
    fun storeFor(context: Context, lang: Lang = Lang.EN): HelpOfflineStore =
        HelpOfflineStore(
            File(
                context.applicationContext.filesDir,
                if (lang == Lang.EN) "help-offline"
                else "help-offline-${lang.code}",
            ),
            HelpPaths.manifestPathFor(lang),
        )

    /** Asset directories holding the bundled seed copies. */
    const val SEED_ASSETS = "help-seed"
    const val SEED_ASSETS_ES = "help-seed-es"

    /** The seed asset directory holding [lang]'s copy. */
    fun seedAssetsFor(lang: Lang): String =
        if (lang == Lang.EN) SEED_ASSETS else "$SEED_ASSETS-${lang.code}"

    /**
     * Lay the bundled seed into the store on first run, so the first open can go
     * straight to a held copy. A no-op once anything is held, so a newer download is
     * never clobbered.
     *
     * A missing asset directory, a missing manifest or a failed copy returns false.
     * Returns whether the store adopted the seed.
     */
    fun seedIfNeeded(
        context: Context,
        store: HelpOfflineStore = storeFor(context),
        lang: Lang = Lang.EN,
    ): Boolean = try {
        // Any held version, seeded or downloaded, blocks seeding.
        if (store.heldVersion() != null) false
        else {
            val appContext = context.applicationContext
            val assets = appContext.assets
            val seedDir = seedAssetsFor(lang)
            // A null listing counts as an empty seed.
            val names = assets.list(seedDir) ?: emptyArray()
            if (names.isEmpty() || "manifest.json" !in names) false
            else {
                // Stage every asset into one temp directory, then let the store
                // take it over. The seed directory is read one level deep.
                val staged = File(store.rootDir, "seed-copy").apply {
                    deleteRecursively()
                    mkdirs()
                }
                // Each name is opened as a file. A subdirectory fails to open and the catch below
                // returns false.
                for (name in names) {
                    assets.open("$seedDir/$name").use { input ->
                        FileOutputStream(File(staged, name)).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                // For another language, stage the images its manifest references
                // that its own seed lacks but the EN seed has.
                if (lang != Lang.EN) {
                    // A manifest that fails to parse stages no extra images, but the seed is still
                    // offered to the store.
                    val manifest = HelpManifest.parse(
                        File(staged, "manifest.json").readText(Charsets.UTF_8)
                    )
                    // Extra images come only from the EN seed. An image missing from both seeds
                    // stays unstaged, and EN never overwrites a file the language seed already
                    // has.
                    val enFiles = assets.list(SEED_ASSETS)?.toSet().orEmpty()
                    for (img in manifest?.images.orEmpty()) {
                        val fileName = HelpPaths.fileNameFor(img.path)
                        if (fileName in enFiles && fileName !in names) {
                            assets.open("$SEED_ASSETS/$fileName").use { input ->
                                FileOutputStream(File(staged, fileName)).use { out ->
                                    input.copyTo(out)
                                }
                            }
                        }
                    }
                }
                store.adoptSeed(staged).also {
                    Tlog.d("help: bundled copy ${if (it) "adopted" else "not used"}")
                }
            }
        }
    } catch (_: Throwable) {
        // A failure partway through the copy reports false and leaves seed-copy partly filled
        // until the next attempt clears it.
        false
    }

    /**
     * Plain words for the log, one per refresh outcome.
     */
    fun describe(r: HelpRefresh): String = when (r) {
        HelpRefresh.UpToDate -> "held copy is current"
        HelpRefresh.Updated -> "new copy installed"
        HelpRefresh.SkippedMetered -> "skipped, the connection is not unmetered"
        HelpRefresh.SkippedThrottled -> "skipped, checked recently"
        HelpRefresh.Busy -> "another refresh is already running"
        is HelpRefresh.Failed -> "failed: ${r.why}"
    }
}
