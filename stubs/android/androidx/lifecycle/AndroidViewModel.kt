// Stand-in for androidx.lifecycle.AndroidViewModel (Android-only part of lifecycle-viewmodel):
// a ViewModel that holds the Application. ComponentActivity's default factory builds it.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
