// Stand-in for Koin 1.0's org.koin.standalone (Koin 1.x is not served here): the started context and lazy injection
// for any KoinComponent.
package org.koin.standalone

import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.core.scope.Scope

object StandAloneContext {
    lateinit var koinContext: KoinContext
}

interface KoinComponent

inline fun <reified T : Any> KoinComponent.inject(
    name: String = "", scope: Scope? = null, noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy { StandAloneContext.koinContext.instanceRegistry.resolve<T>(InstanceRequest(name, T::class, scope, parameters)) }
