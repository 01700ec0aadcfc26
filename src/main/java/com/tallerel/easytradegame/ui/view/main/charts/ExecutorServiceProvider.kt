/*
 * Looks up a ScheduledExecutorService in the Koin container each time it is invoked, using the
 * component's own Koin instance.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import android.content.ComponentCallbacks
import java.util.concurrent.ScheduledExecutorService
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

private class ExecutorServiceProvider(
        private val callbacks: ComponentCallbacks,
        private val name: String,
        private val scope: Scope?,
        private val parameters : ParameterDefinition
): Function0<ScheduledExecutorService> {
    /**
     * Every call builds a fresh InstanceRequest from the stored name, scope and parameters.
     * Whether the same executor comes back depends on how Koin registered it.
     */
    override fun invoke(): ScheduledExecutorService = callbacks.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, ScheduledExecutorService::class, scope, parameters))
}
