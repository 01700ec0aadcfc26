// Stand-in for Koin 1.0's ParameterList and parameter helpers (Koin 1.x is not served here): call-site values for definitions.
package org.koin.core.parameter

typealias ParameterDefinition = () -> ParameterList

class ParameterList(vararg val values: Any?) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> component1(): T = if (values.isNotEmpty()) values[0] as T else error("No parameter given at the call site")
}

fun emptyParameterDefinition(): ParameterDefinition = { ParameterList() }

fun parametersOf(vararg value: Any?) = ParameterList(*value)
