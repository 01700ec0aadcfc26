// Stand-in for Koin 1.0's InstanceRequest and InstanceRegistry (Koin 1.x is not served here): declares definitions and
// resolves them by name and class (unnamed = by class only; bound types count), caching singles.
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.definition.Kind
import kotlin.reflect.KClass

data class InstanceRequest(val name: String, val clazz: KClass<*>, val scope: Scope?, val parameters: ParameterDefinition)

class InstanceRegistry {
    val definitions = ArrayList<BeanDefinition<*>>()

    fun declare(definition: BeanDefinition<*>) {
        val same = definitions.filter { it.name == definition.name && it.primaryType == definition.primaryType }
        check(same.isEmpty() || definition.allowOverride) { "Definition '${definition.name}' ${definition.primaryType} already declared" }
        definitions.removeAll(same)
        definitions.add(definition)
    }

    fun <T : Any> resolve(request: InstanceRequest): T {
        val found = definitions.filter {
            (request.name.isEmpty() || it.name == request.name) && (it.primaryType == request.clazz || request.clazz in it.types)
        }
        // Finding no definition and finding several both fail with the IllegalStateException from
        // check, whereas Koin 1.0 throws its own NoBeanDefFoundException or
        // DependencyResolutionException.
        check(found.size == 1) { "${found.size} definitions found for '${request.name}' ${request.clazz}" }
        return instance(found[0], request.parameters)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> instance(definition: BeanDefinition<*>, parameters: ParameterDefinition): T =
        (if (definition.kind == Kind.Factory) definition.definition(parameters())
        else synchronized(definition) { definition.instance ?: definition.definition(parameters()).also { definition.instance = it } }) as T
}
