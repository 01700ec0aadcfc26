// Stand-in for Koin 1.0's BeanDefinition, Kind and Definition (Koin 1.x is not served here): one registration.
package org.koin.dsl.definition

import org.koin.core.parameter.ParameterList
import kotlin.reflect.KClass

typealias Definition<T> = (ParameterList) -> T

enum class Kind { Single, Factory }

class BeanDefinition<out T>(
    val name: String = "",
    val primaryType: KClass<*>,
    val kind: Kind = Kind.Single,
    val isEager: Boolean = false,
    val allowOverride: Boolean = false,
    val definition: Definition<T>
) {
    val types = ArrayList<KClass<*>>()
    @Volatile internal var instance: Any? = null

    infix fun bind(clazz: KClass<*>): BeanDefinition<*> = apply { types.add(clazz) }
}
