/*
 * Looks up the LocalizationRepository in the Koin container each time it is invoked, through the
 * Koin instance reached from the component callbacks.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import android.content.ComponentCallbacks
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

private class LocalizationRepositoryProvider(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : Function0<LocalizationRepository> {
    /**
     * Every call builds a fresh InstanceRequest from the stored name, scope and parameters.
     * Whether one instance is reused depends on its Koin definition.
     */
    override fun invoke(): LocalizationRepository = callbacks.getKoin().instanceRegistry
            .resolve(InstanceRequest(name, LocalizationRepository::class, scope, parameters))
}
