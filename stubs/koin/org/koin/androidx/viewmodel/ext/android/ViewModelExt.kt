// Stand-in for Koin 1.0's koin-androidx-viewmodel extensions (Koin 1.x is not served here): view models come from an
// AndroidX ViewModelProvider whose Factory resolves the class from Koin with the call-site parameters.
package org.koin.androidx.viewmodel.ext.android

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.StandAloneContext
import kotlin.reflect.KClass

typealias ViewModelStoreOwnerDefinition = () -> ViewModelStoreOwner

inline fun <reified T : ViewModel> LifecycleOwner.viewModel(
    key: String? = null, name: String? = null, noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = viewModelByClass(T::class, key, name, null, parameters)

inline fun <reified T : ViewModel> Fragment.sharedViewModel(
    key: String? = null, name: String? = null,
    noinline from: ViewModelStoreOwnerDefinition = { activity ?: error("Parent activity should not be null") },
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = viewModelByClass(T::class, key, name, from, parameters)

fun <T : ViewModel> LifecycleOwner.viewModelByClass(
    clazz: KClass<T>, key: String? = null, name: String? = null, from: ViewModelStoreOwnerDefinition? = null,
    parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy {
    val factory = object : ViewModelProvider.Factory {
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM =
            StandAloneContext.koinContext.instanceRegistry.resolve(InstanceRequest(name ?: "", modelClass.kotlin, null, parameters))
    }
    // Unlike Koin, which reports a receiver it can't get a store from with its own error, this
    // stub just casts, so a LifecycleOwner that is no ViewModelStoreOwner throws
    // ClassCastException on first access.
    val provider = ViewModelProvider(from?.invoke() ?: this as ViewModelStoreOwner, factory)
    if (key == null) provider.get(clazz.java) else provider.get(key, clazz.java)
}
