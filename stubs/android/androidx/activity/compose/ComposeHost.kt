// Stand-in for activity-compose's setContent and BackHandler (Android-only, not served), and the host
// that plays the phone's screen: setContent composes into a Compose Multiplatform ImageComposeScene whose
// coroutines run on Android's main looper, so composition, effects, viewModelScope and Toasts share
// the main thread. The scene is sized from the activity's display metrics.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.backhandler.LocalCompatNavigationEventDispatcherOwner
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigationevent.NavigationEventDispatcherOwner
import kotlinx.coroutines.Dispatchers

@OptIn(androidx.compose.ui.InternalComposeUiApi::class)
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeScene?.close()
    // As a phone's ComposeView: the activity's content view, whose context is the activity.
    val view = android.view.View(this).also(::setContentView)
    val metrics = resources.displayMetrics
    composeScene = ImageComposeScene(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        density = Density(metrics.density, resources.configuration.fontScale),
        coroutineContext = Dispatchers.Main,
    ) {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalView provides view,
            LocalConfiguration provides resources.configuration,
            LocalLifecycleOwner provides this,
            LocalViewModelStoreOwner provides this,
            LocalCompatNavigationEventDispatcherOwner provides this,
            LocalSceneNavigationEventDispatcherOwner provides this,
        ) { content() }
    }
}

/**
 * Where Compose's own dialogs and sheets register their Back (an internal local the scene points at
 * a dispatcher of its own): the host points it at the activity's, so Back reaches the top one first.
 */
@Suppress("UNCHECKED_CAST")
private val LocalSceneNavigationEventDispatcherOwner =
    Class.forName("androidx.compose.ui.platform.DefaultNavigationEventDispatcherOwner_skikoKt")
        .getMethod("getLocalInternalNavigationEventDispatcherOwner")
        .invoke(null) as ProvidableCompositionLocal<NavigationEventDispatcherOwner?>

/** Back goes to the activity's dispatcher, shared with Compose's own sheets and dialogs. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) = androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
