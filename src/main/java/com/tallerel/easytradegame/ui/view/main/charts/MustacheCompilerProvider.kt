/*
 * Looks up a Mustache.Compiler in the Koin container each time it is invoked, through the
 * component's Koin instance.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import android.content.ComponentCallbacks
import com.samskivert.mustache.Mustache
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

private class MustacheCompilerProvider(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : Function0<Mustache.Compiler> {
    /**
     * Every call builds a new InstanceRequest from the stored name, scope and parameters. Reuse
     * depends on the Koin definition.
     */
    override fun invoke(): Mustache.Compiler = callbacks.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, Mustache.Compiler::class, scope, parameters))
}
