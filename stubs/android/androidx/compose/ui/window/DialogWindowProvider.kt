// Stand-in for Compose-Android's DialogWindowProvider: the window behind a dialog's view. The host
// draws dialogs inside its one scene, so no view implements it.
package androidx.compose.ui.window

import android.view.Window

interface DialogWindowProvider {
    val window: Window
}
