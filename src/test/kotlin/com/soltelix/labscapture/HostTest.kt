/*
 * Composes SettingsGroupHeading with the About page title from resources and checks that the
 * screen shows it in upper case.
 */
package com.soltelix.labscapture

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.res.stringResource
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostTest {
    @Test
    fun aSettingsHeadingShowsItsTitleFromTheResources() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SMPLabsTheme { SettingsGroupHeading(stringResource(SettingsPage.ABOUT.titleRes)) } }
        val about = activity.getString(R.string.settings_page_about)
        // The heading draws its title upper-cased, so the test looks for the upper-cased resource
        // string.
        assertTrue(Phone(activity).shows(about.uppercase()))
    }
}
