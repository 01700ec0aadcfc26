/*
 * Builds a WhatRUDoingViewModel by resolving the Application from the module's instance registry
 * and passing it as the only constructor argument.
 */
package com.tallerel.easytradegame

import android.app.Application
import com.tallerel.easytradegame.ui.viewmodel.main.popups.WhatRUDoingViewModel
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class WhatRUDoingViewModelFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, WhatRUDoingViewModel> {
    override fun invoke(params: ParameterList): WhatRUDoingViewModel {
        // The params list goes unused, and a fresh lookup of the Application runs on every invoke
        // call.
        return WhatRUDoingViewModel(thisModule.koinContext.instanceRegistry.resolve<Application>(InstanceRequest("", Application::class, null, emptyParameterDefinition())))
    }
}
