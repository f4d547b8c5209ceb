/*
 * Hosts the app's Compose UI in one activity: before resources load, it applies any language
 * override, then onCreate installs the crash recorder and sets the App content. Root takes the
 * AppStore view model, forwards lifecycle start and stop events to the store and SessionTail, and
 * shows the capture flow once the store is configured, otherwise the connect screen.
 */
package com.soltelix.labscapture

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Done here because an override configuration has to be set before the activity's
        // resources are first used. A null result leaves the system configuration as it is.
        AppLanguage.overrideConfiguration(newBase)?.let(::applyOverrideConfiguration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tlog.installCrashRecorder(applicationContext)
        setContent { App() }
    }
}

/** Entry composable: applies the app theme and shows the root screen. */
@Composable
fun App() { SMPLabsTheme { Root() } }

/** Notifies the store whenever the app comes back to the foreground; going to the background closes the session tail. */
@Composable
private fun Root() {
    val store: AppStore = viewModel()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer below is created once per lifecycle owner. Reading the store through this state
    // lets it call the current store without being registered again.
    val latestStore by rememberUpdatedState(store)

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) latestStore.resumeAfterForeground()
            if (event == Lifecycle.Event.ON_STOP) SessionTail.onStop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or Root leaves composition keeps a stale
        // observer from firing.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Canvas)
            // Edge-to-edge: keep content clear of the status bar, camera
            // cutout, and gesture strip.
            .windowInsetsPadding(WindowInsets.safeDrawing)
            // Expose composable `testTag`s as Android resource-ids.
            .semantics { testTagsAsResourceId = true },
        contentAlignment = Alignment.TopStart,
    ) {
        // The screen is chosen each time Root composes. The connect screen shows until the store
        // reports itself configured.
        if (store.isConfigured()) CaptureFlow(store) else ConnectScreen(store)
    }
}
