package com.soltelix.labscapture

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

/**
 * The app's own language choice, separate from the system locale.
 *
 * Two backends, one behaviour:
 *  - API 33 and up use the platform's per-application locales.
 *  - Below 33 the chosen tag is kept in preferences and carried on the configuration the app is
 *    given. See [overrideConfiguration].
 */
object AppLanguage {

    const val PREFS = "smplabs-language"
    private const val KEY = "choice"

    private val perAppPlatform: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /**
     * The current selection: the platform's application locales on API 33 and up, the stored
     * tag below that.
     */
    fun choice(context: Context): LanguageChoice =
        if (perAppPlatform) {
            val tags = context.getSystemService(LocaleManager::class.java)
                ?.applicationLocales
                ?.toLanguageTags()
            LanguageChoice.fromTags(tags)
        } else {
            LanguageChoice.fromTags(prefs(context).getString(KEY, null))
        }

    /**
     * Switches the app's language. Below API 33 the current activity is recreated so the change
     * shows at once.
     */
    fun choose(context: Context, choice: LanguageChoice) {
        // An unchanged choice returns here, so the activity is not recreated for nothing.
        if (choice == this.choice(context)) return
        if (perAppPlatform) {
            val manager = context.getSystemService(LocaleManager::class.java) ?: return
            // A null tag sets an empty list, which hands the choice back to the system locale.
            manager.applicationLocales = choice.tag
                ?.let { LocaleList.forLanguageTags(it) }
                ?: LocaleList.getEmptyLocaleList()
        } else {
            // commit writes before the recreate, so the new activity reads the new tag through
            // overrideConfiguration.
            prefs(context).edit().putString(KEY, choice.tag).commit()
            context.languageActivity()?.recreate()
        }
    }

    /**
     * The configuration the app runs under below API 33, or null to leave the system's alone.
     *
     * [Configuration.fontScale] is zeroed so the override leaves the font scale undefined and the
     * system's own scale still applies.
     */
    fun overrideConfiguration(base: Context): Configuration? {
        // On API 33 and up the platform applies the locale itself.
        if (perAppPlatform) return null

        // A failed preference read just leaves the system configuration in place.
        val tag = runCatching { prefs(base).getString(KEY, null) }.getOrNull()
            ?: return null
        // AUTO means follow the system, so no override is made.
        if (LanguageChoice.fromTags(tag) == LanguageChoice.AUTO) return null

        return Configuration().apply {
            setLocales(LocaleList.forLanguageTags(tag))
            fontScale = 0f
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
