// Stand-in for Koin 1.0's ModuleDefinition (Koin 1.x is not served here): collects a module's definitions and resolves
// dependencies inside them.
package org.koin.dsl.context

import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.definition.Definition
import org.koin.dsl.definition.Kind

class ModuleDefinition(val koinContext: KoinContext) {
    val definitions = ArrayList<BeanDefinition<*>>()

    inline fun <reified T : Any> bean(name: String = "", noinline definition: Definition<T>) =
        BeanDefinition(name, T::class, Kind.Single, definition = definition).also { definitions.add(it) }

    inline fun <reified T : Any> factory(name: String = "", override: Boolean = false, noinline definition: Definition<T>) =
        BeanDefinition(name, T::class, Kind.Factory, allowOverride = override, definition = definition).also { definitions.add(it) }

    /**
     * Resolves with a null scope and no call-site parameters, while Koin's own get also takes a
     * parameters argument.
     */
    inline fun <reified T : Any> get(name: String = ""): T =
        koinContext.instanceRegistry.resolve(InstanceRequest(name, T::class, null, emptyParameterDefinition()))
}
