// Stand-in for androidx.activity.ComponentActivity (activity-compose is Android-only and not served):
// an android.app.Activity that is a LifecycleOwner, a ViewModelStoreOwner and the owner of the back
// dispatcher that BackHandler and Compose's sheets and dialogs register with (Back with none: finish). Its lifecycle follows the Activity's own callbacks. As the app's
// process starts here, Android's HTTP stack is matched first (HttpMethods: PATCH).
package androidx.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigationevent.DirectNavigationEventInput
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.OnBackCompletedFallback
import kotlin.reflect.KClass

open class ComponentActivity :
    Activity(), LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory, NavigationEventDispatcherOwner {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()

    /** The scene setContent composes into; the start and the tests render and touch it. */
    var composeScene: ImageComposeScene? = null
        internal set

    override val navigationEventDispatcher = NavigationEventDispatcher(OnBackCompletedFallback { finish() })
    private val backInput = DirectNavigationEventInput().also(navigationEventDispatcher::addInput)

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            val type = modelClass.java
            return if (AndroidViewModel::class.java.isAssignableFrom(type)) {
                type.getConstructor(Application::class.java).newInstance(application)
            } else {
                type.getConstructor().newInstance()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeScene?.close()
        composeScene = null
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    private companion object {
        init {
            com.android.okhttp.HttpMethods.allowPatch()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = backInput.backCompleted()
}
