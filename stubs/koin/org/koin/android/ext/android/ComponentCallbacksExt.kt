// Stand-in for Koin 1.0's koin-android extensions (Koin 1.x is not served here): startKoin (declares Context and
// Application, then the modules' definitions), getKoin and lazy inject for Android components.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.core.scope.Scope
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.module.Module
import org.koin.standalone.StandAloneContext

/**
 * Unlike Koin 1.0's Android startKoin, this stub takes no extra properties, property-file or
 * logger arguments.
 */
fun ComponentCallbacks.startKoin(androidContext: Context, modules: List<Module>): KoinContext {
    val koin = KoinContext().also { StandAloneContext.koinContext = it }
    val registry = koin.instanceRegistry
    registry.declare(BeanDefinition("", Context::class, definition = { androidContext }))
    if (androidContext is Application) registry.declare(BeanDefinition("", Application::class, definition = { androidContext }))
    modules.forEach { module -> module(koin).definitions.forEach(registry::declare) }
    registry.definitions.filter { it.isEager }.forEach { registry.instance<Any>(it, emptyParameterDefinition()) }
    return koin
}

fun ComponentCallbacks.getKoin(): KoinContext = StandAloneContext.koinContext

inline fun <reified T : Any> ComponentCallbacks.inject(
    name: String = "", scope: Scope? = null, noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy { getKoin().instanceRegistry.resolve<T>(InstanceRequest(name, T::class, scope, parameters)) }
