package com.soltelix.labscapture

import android.content.Context
import android.os.Build

/**
 * Whether this install is a tester build: a debug build, or any install that did not come from
 * the Play Store (sideloads included).
 */
internal object BuildChannel {
    /** What the Play Store reports as the installing package. */
    const val PLAY_STORE = "com.android.vending"

    /** Debug builds and anything not installed by [PLAY_STORE] (including an unknown installer)
     *  are testers. */
    fun isTester(debug: Boolean, installer: String?): Boolean =
        debug || installer != PLAY_STORE

    /** Captured once at startup so the verdict does not change mid-session. Defaults to true
     *  until [init] runs. */
    @Volatile
    private var tester = true

    fun isTesterBuild(): Boolean = tester

    fun init(context: Context) {
        // Until this runs, every install counts as a tester. Any throw or unknown installer also
        // makes it a tester.
        tester = isTester(BuildConfig.DEBUG, installerOf(context))
    }

    /** The installing package name, or null when unknown or when the query throws. */
    private fun installerOf(context: Context): String? = runCatching {
        val pm = context.packageManager
        val name = context.packageName
        // getInstallSourceInfo exists from API 30 (R). Older releases use getInstallerPackageName.
        // A NameNotFoundException becomes null through runCatching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pm.getInstallSourceInfo(name).installingPackageName
        else pm.getInstallerPackageName(name)
    }.getOrNull()
}
