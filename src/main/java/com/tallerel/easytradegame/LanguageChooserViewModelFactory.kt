/*
 * Builds a LanguageChooserViewModel by resolving its Application and LocalizationRepository from
 * the module's instance registry and passing them in the order the constructor takes them. The
 * invoke parameters are not used.
 */
package com.tallerel.easytradegame

import android.app.Application
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.ui.viewmodel.main.popups.LanguageChooserViewModel
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

internal class LanguageChooserViewModelFactory(private val thisModule: ModuleDefinition): Function1<ParameterList, LanguageChooserViewModel> {
    override fun invoke(params: ParameterList): LanguageChooserViewModel {
        // Each argument is looked up through thisModule.koinContext only when invoke runs, so both
        // bindings must already be registered by the time this view model is requested.
        return LanguageChooserViewModel(thisModule.koinContext.instanceRegistry.resolve<Application>(InstanceRequest("", Application::class, null, emptyParameterDefinition())),
            thisModule.koinContext.instanceRegistry.resolve<LocalizationRepository>(InstanceRequest("", LocalizationRepository::class, null, emptyParameterDefinition())))
    }
}
